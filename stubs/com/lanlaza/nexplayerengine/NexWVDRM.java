package com.lanlaza.nexplayerengine;

import com.lanlaza.nexplayerengine.NexContentReader.EngineException;
import com.lanlaza.nexplayerengine.NexPlayer.NexErrorCode;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the engine stand-in: the DRM manager. Once initialized it joins the engine, and players
 * get the licences of protected content through it: from the licence listener, or else by
 * POSTing the challenge to the key server with the optional header fields.
 */
public class NexWVDRM {
    /** The manager that has joined the engine; null when none has. */
    static volatile NexWVDRM sManager;

    private final Map<String, String> mHeaders = new HashMap<String, String>();
    private INexDRMLicenseListener mListener;
    private String mKeyServer;
    private int mTimeout = NexContentReader.DEFAULT_TIMEOUT;
    private int mPersistent;

    /**
     * Returns 0 and joins the engine when the key server is given and the cache folder can be
     * written; otherwise a DRM error code.
     */
    public int initDRMManager(String enginePath, String cachePath, String keyServer, int persistent) {
        File cache = cachePath == null ? null : new File(cachePath);
        if (keyServer == null || keyServer.isEmpty() || cache == null || !cache.isDirectory() || !cache.canWrite()) {
            return NexErrorCode.DRM_LICENSE_ERROR.getIntegerCode();
        }
        mKeyServer = keyServer;
        mPersistent = persistent;
        sManager = this;
        return 0;
    }

    public synchronized void setNexWVDrmOptionalHeaderFields(HashMap<String, String> headers) {
        mHeaders.putAll(headers);
    }

    public void setLicenseRequestTimeout(int timeoutMs) {
        mTimeout = timeoutMs;
    }

    public void setLicenseRequestListener(INexDRMLicenseListener listener) {
        mListener = listener;
    }

    public void enableWVDRMLogs(boolean enable) {
    }

    public void releaseDRMManager() {
        if (sManager == this) {
            sManager = null;
        }
    }

    /** A refusal, a time-out or an empty answer is an AUTH error. */
    byte[] acquireLicense(byte[] challenge) throws EngineException {
        if (mListener != null) {
            byte[] licence = mListener.onLicenseRequest(challenge);
            if (licence != null && licence.length > 0) {
                return licence;
            }
        }
        Map<String, String> headers;
        synchronized (this) {
            headers = new HashMap<String, String>(mHeaders);
        }
        try {
            byte[] licence = NexContentReader.request("POST", mKeyServer, headers, challenge, mTimeout);
            if (licence.length > 0) {
                return licence;
            }
        } catch (EngineException e) {
            throw new EngineException(NexErrorCode.DRM_LICENSE_ERROR, e.getMessage());
        }
        throw new EngineException(NexErrorCode.DRM_LICENSE_ERROR, "empty licence");
    }
}
