package com.lanlaza.nexplayerengine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanlaza.nexplayerengine.NexContentReader.EngineException;
import com.lanlaza.nexplayerengine.NexPlayer.NexErrorCode;
import com.lanlaza.nexplayerengine.NexPlaylist.Variant;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.Map;

/**
 * Part of the engine stand-in: stores HLS content for playback with no network. It copies the
 * playlist, one variant and its segments into STRING_STORE_PATH, gets the licence of protected
 * content from STRING_MEDIA_DRM_KEY_SERVER_URL and hands its key id to the player's offline key
 * listener, and writes the store info file as a JSON object of its settings. The player then
 * plays the copy in offline mode. The listener hears of it on the main looper; the percentage
 * reaches 100 once the copy can be played.
 */
public class NexOfflineStoreController {
    public enum NexOfflineStoreSetting {
        INTEGER_BANDWIDTH, INTEGER_AUDIO_STREAM_ID, INTEGER_AUDIO_TRACK_ID, INTEGER_VIDEO_STREAM_ID,
        INTEGER_TEXT_STREAM_ID, INTEGER_CUSTOM_ATTRIBUTE_ID, STRING_PREFER_LANGUAGE_AUDIO, STRING_PREFER_LANGUAGE_TEXT,
        STRING_STORE_PATH, STRING_MEDIA_DRM_KEY_SERVER_URL, INTEGER_DRM_TYPE, STRING_OFFLINE_KEY_ID
    }

    /**
     * The controller here never calls onContentInfoReady, offlineStoreStopped, offlineStorePaused
     * or offlineStoreResumed, and it has no call to stop, pause or resume a store once it has
     * started.
     */
    public interface IOfflineStoreListener {
        boolean onContentInfoReady();

        void offlineStoreStarted();

        void offlineStoreStopped();

        void offlineStoreResumed();

        void offlineStorePaused();

        void onDownloadBegin();

        void onDownloading(int percentage);

        void onDownloadEnd(boolean completed);

        void onError(NexErrorCode errorCode);
    }

    private final NexPlayer mPlayer;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<NexOfflineStoreSetting, Object> mSettings =
            new EnumMap<NexOfflineStoreSetting, Object>(NexOfflineStoreSetting.class);
    private IOfflineStoreListener mListener;

    public NexOfflineStoreController(NexPlayer player, Context context) {
        mPlayer = player;
    }

    public void setListener(IOfflineStoreListener listener) {
        mListener = listener;
    }

    public synchronized void setOfflineStoreSetting(NexOfflineStoreSetting setting, int value) {
        mSettings.put(setting, value);
    }

    public synchronized void setOfflineStoreSetting(NexOfflineStoreSetting setting, String value) {
        mSettings.put(setting, value);
    }

    private synchronized Object setting(NexOfflineStoreSetting setting) {
        return mSettings.get(setting);
    }

    /** Returns 0 and stores in the background, or an error code when there is nothing to store. */
    public int startOfflineStore(final String url, final String storeInfoFile, int udp) {
        if (url == null || url.isEmpty() || setting(NexOfflineStoreSetting.STRING_STORE_PATH) == null) {
            return NexErrorCode.INVALID_PARAMETER.getIntegerCode();
        }
        Thread store = new Thread(() -> {
            try {
                store(url, storeInfoFile);
            } catch (EngineException e) {
                notify(l -> l.onError(e.code));
                notify(l -> l.onDownloadEnd(false));
            }
        }, "NexOfflineStore");
        store.setDaemon(true);
        store.start();
        return 0;
    }

    private interface Call {
        void on(IOfflineStoreListener listener);
    }

    private void notify(final Call call) {
        final IOfflineStoreListener listener = mListener;
        if (listener != null) {
            mHandler.post(() -> call.on(listener));
        }
    }

    private void store(String url, String storeInfoFile) throws EngineException {
        notify(IOfflineStoreListener::offlineStoreStarted);
        Map<String, String> headers = mPlayer.headers();
        File folder = NexFileIO.file(String.valueOf(setting(NexOfflineStoreSetting.STRING_STORE_PATH)));
        folder.mkdirs();
        NexPlaylist top = NexPlaylist.parse(NexContentReader.read(url, headers));
        NexPlaylist media = top;
        String mediaUri = url;
        String local = "media.m3u8";
        if (top.master) {
            // Only the store path, the bandwidth and the key server URL steer what is copied here.
            // The stream, track, language, custom attribute and DRM type settings are only written
            // into the store info file, so just one variant is stored, and none of the playlist's
            // separate audio or subtitle renditions.
            Object bandwidth = setting(NexOfflineStoreSetting.INTEGER_BANDWIDTH);
            Variant v = bandwidth instanceof Integer && (Integer) bandwidth > 0
                    ? NexPlayer.nearest(top.variants, (Integer) bandwidth) : mPlayer.startTrack(top.variants);
            mediaUri = NexContentReader.resolve(url, v.uri);
            media = NexPlaylist.parse(NexContentReader.read(mediaUri, headers));
            write(new File(folder, "index.m3u8"), "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=" + v.bandwidth
                    + (v.width > 0 ? ",RESOLUTION=" + v.width + "x" + v.height : "")
                    + (v.codecs != null ? ",CODECS=\"" + v.codecs + "\"" : "") + "\n" + local + "\n");
            local = "index.m3u8";
        }
        Map<String, String> key = top.key != null ? top.key : media.key;
        if (key != null) {
            try {
                // The licence server's answer is dropped here, and no licence is kept. What
                // remains is the key id handed to the offline key listener, which the player
                // compares against in offline mode.
                NexContentReader.request("POST", String.valueOf(setting(NexOfflineStoreSetting.STRING_MEDIA_DRM_KEY_SERVER_URL)),
                        null, NexPlayer.challenge(key), NexContentReader.DEFAULT_TIMEOUT);
            } catch (EngineException e) {
                throw new EngineException(NexErrorCode.DRM_LICENSE_ERROR, e.getMessage());
            }
            if (mPlayer.mOfflineKeyListener != null) {
                mPlayer.mOfflineKeyListener.onOfflineKeyStoreListener(mPlayer, NexPlayer.keyId(key));
            }
        }
        notify(IOfflineStoreListener::onDownloadBegin);
        StringBuilder playlist = new StringBuilder();
        int segment = 0;
        for (String line : media.text.split("\r?\n")) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                String name = "segment" + segment + trimmed.replaceAll("^.*?(\\.[A-Za-z0-9]+)?(\\?.*)?$", "$1");
                byte[] data = NexContentReader.read(NexContentReader.resolve(mediaUri, trimmed), headers);
                write(new File(folder, name), data);
                final int percent = ++segment * 99 / media.segments.size();
                notify(l -> l.onDownloading(percent));
                line = name;
            }
            playlist.append(line).append('\n');
        }
        write(new File(folder, "media.m3u8"), playlist.toString());
        JSONObject info = new JSONObject();
        try {
            synchronized (this) {
                for (Map.Entry<NexOfflineStoreSetting, Object> s : mSettings.entrySet()) {
                    info.put(s.getKey().name(), s.getValue());
                }
            }
            info.put("URL", url);
            Object keyId = setting(NexOfflineStoreSetting.STRING_OFFLINE_KEY_ID);
            if (keyId != null) {
                info.put("Offline_Key_ID", keyId);
            }
        } catch (org.json.JSONException e) {
            throw new EngineException(NexErrorCode.OFFLINE_STORE_ERROR, e.toString());
        }
        write(NexFileIO.file(storeInfoFile), info.toString());
        mPlayer.mOfflineCopies.put(url, new File(folder, local).getPath());
        notify(l -> l.onDownloading(100));
        notify(l -> l.onDownloadEnd(true));
    }

    private static void write(File file, String text) throws EngineException {
        write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void write(File file, byte[] data) throws EngineException {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
        } catch (IOException e) {
            throw new EngineException(NexErrorCode.OFFLINE_STORE_ERROR, file + ": " + e);
        }
    }
}
