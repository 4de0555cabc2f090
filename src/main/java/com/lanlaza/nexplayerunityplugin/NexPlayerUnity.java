/*
 * Connects a Unity app to the NexPlayer engine on Android. setTextureFromUnity stores the Unity
 * texture and viewport, then calls setPlayer, which reads Unity's current Activity by reflection,
 * creates the engine, applies the stored settings and binds decoded video to a SurfaceTexture;
 * updateFrame copies each frame into the Unity texture through NexTextureProgram and a scale-mode
 * transform matrix. Engine callbacks become NexPlayerAsyncEvent objects in a queue that Unity
 * drains with getAsyncCmdType and the getAsyncCmd getters. Opening, stream changes and DRM setup
 * run on a single-thread executor or the UI thread, offline downloads go through
 * NexOfflineStoreController, and shutDownPlayer releases it all.
 */
package com.lanlaza.nexplayerunityplugin;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.opengl.Matrix;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.lanlaza.nexplayerengine.INexDRMLicenseListener;
import com.lanlaza.nexplayerengine.NexABRController;
import com.lanlaza.nexplayerengine.NexABRController.SegmentOption;
import com.lanlaza.nexplayerengine.NexABRController.TargetOption;
import com.lanlaza.nexplayerengine.NexALFactory;
import com.lanlaza.nexplayerengine.NexClosedCaption;
import com.lanlaza.nexplayerengine.NexContentInformation;
import com.lanlaza.nexplayerengine.NexDateRangeData;
import com.lanlaza.nexplayerengine.NexEventReceiver;
import com.lanlaza.nexplayerengine.NexFileIO;
import com.lanlaza.nexplayerengine.NexID3TagInformation;
import com.lanlaza.nexplayerengine.NexID3TagText;
import com.lanlaza.nexplayerengine.NexListenerObject;
import com.lanlaza.nexplayerengine.NexLog;
import com.lanlaza.nexplayerengine.NexOfflineStoreController;
import com.lanlaza.nexplayerengine.NexOfflineStoreController.NexOfflineStoreSetting;
import com.lanlaza.nexplayerengine.NexPictureTimingInfo;
import com.lanlaza.nexplayerengine.NexPlayer;
import com.lanlaza.nexplayerengine.NexPlayer.NexErrorCode;
import com.lanlaza.nexplayerengine.NexPlayer.NexProperty;
import com.lanlaza.nexplayerengine.NexPlayer.NexSDKType;
import com.lanlaza.nexplayerengine.NexSessionData;
import com.lanlaza.nexplayerengine.NexStoredInfoFileUtils;
import com.lanlaza.nexplayerengine.NexSurfaceTextureBinder;
import com.lanlaza.nexplayerengine.NexVideoRenderer;
import com.lanlaza.nexplayerengine.NexVideoViewFactory;
import com.lanlaza.nexplayerengine.NexWVDRM;
import com.lanlaza.nexplayerengine.NxbInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance drives one NexPlayer at a time. Its fields hold two kinds of state: the live engine
 * objects, and settings that outlive a player and are applied again each time setPlayer builds a
 * new one.
 */
public class NexPlayerUnity {
    /**
     * setPlayer() looks this class up by name and reads its public static currentActivity field;
     * if the class or field is missing, it returns PLAYER_ERROR_INIT.
     */
    private static final String DEFAULT_UNITY_ACTIVITY = "com.unity3d.player.UnityPlayer";

    /**
     * Set by setPlayer(Activity). The stream and transport methods post to this Activity's UI
     * thread, so calling them before a player is set up fails on the null reference.
     */
    private Activity currentActivity;
    /**
     * Result of the last setPlayer(Activity) call: PLAYER_ERROR_NONE, or the integer code of the
     * engine init error.
     */
    private int isCreated;
    public static final String LOG_TAG = "NexPlayerUnity|Java";
    /**
     * Compared with the content info's mMediaType in getBufferInfo to choose the first argument
     * passed to getBufferInfo.
     */
    private final int VIDEO_ONLY = 2;
    private NexVideoViewFactory.INexVideoView mVideoView = null;
    protected NexPlayer mNexPlayer = null;
    private NexALFactory mNexALFactory = null;
    private NexEventReceiver mEventReceiver;
    private NexWVDRM mNexWVDRM = null;
    /**
     * Filled by the engine callbacks in addEventReceiver and by setPlayer, and drained one event
     * per getAsyncCmdType call. The concurrent queue lets callbacks add events while Unity polls,
     * without holding syncObj.
     */
    private Queue<NexPlayerAsyncEvent> eventQueue = new ConcurrentLinkedQueue<NexPlayerAsyncEvent>();
    private final static int PLAYER_ERROR_NONE = 0;
    private final static int PLAYER_INIT_FAILURE = -2;
    private final static int PLAYER_MUTE = 0;
    /**
     * Held while a runnable is posted to the UI thread and around the engine reads in
     * getContentInfoInt, getBufferInfo and the forced redraw in setOutPlayPosition. It does not
     * cover the posted runnables themselves, which run later on the UI thread.
     */
    private final Object syncObj = new Object();
    /**
     * The event taken by the last getAsyncCmdType call. getAsyncCmdResult, getAsyncCmdParam1 and
     * getAsyncCmdVal read from it, so they only make sense after getAsyncCmdType.
     */
    private NexPlayerAsyncEvent polledEvent;
    private NexContentInformation mContentInfo = null;

    private NexABRController mABRController;
    private boolean isABREnabled = false;

    /**
     * getPlayerStatus returns STATE_NONE when no player exists; shutDownPlayer compares the engine
     * state with STATE_STOP. The other checks in this class compare getState() with raw numbers.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_STOP = 1;
    private static final int STATE_START = 2;
    private static final int STATE_PAUSE = 3;


    private CaptionStream mCaptionStream;
    private ArrayList<CaptionStream> mCaptionStreamList;
    private HashMap<String, String> optionalHeaders = new HashMap<String, String>();
    /**
     * Sent to the engine by setThumbnail when an open completes, so it must be set before the
     * content is opened.
     */
    private boolean mShowFirstFrame;
    private ArrayList<String> mAdditionalHttpHeaders = new ArrayList<String>();

    /**
     * for player options
     */
    private boolean mMute = false;
    /**
     * Kept across players. setVolumeSize clamps it into 0.0 to 1.0 and stores the clamped value.
     */
    private float mVolumeSize = 0.5f;
    /**
     * Read when an open completes: start is then called with a second argument of true unless
     * autoplay is on.
     */
    private boolean mAutoPlay = false;

    private NexPreferenceData mPreferenceData = new NexPreferenceData();
    private String mCustomTags = null;
    NexID3TagInformation mTimedMetadata = null;

    /**
     * The only values assigned in this class are START_PLAY (by openPlayer) and
     * BEGINNING_OF_ONERROR (by onError). onError uses it to drop repeated errors until the next
     * openPlayer, and startPlayer refuses to start while it is in either error state.
     */
    private enum PLAYER_FLOW_STATE {
        START_PLAY, BEGINNING_OF_COMPLETE, END_OF_COMPLETE, FINISH_ACTIVITY, BEGINNING_OF_ONERROR, END_OF_ONERROR;
    }

    private PLAYER_FLOW_STATE mPlayerState = PLAYER_FLOW_STATE.START_PLAY;

    /**
     * The video size reported by the video view listener. It is 0 until the first video render is
     * created, so the scale modes that divide by it only give sensible placement after that.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    /**
     * The Unity viewport size given with the texture; setTransformMatrix maps the video into it
     * and updateFrame passes it to the copy.
     */
    private int mViewPortWidth = 0;
    private int mViewPortHeight = 0;

    /**
     * Log level handed in through setTextureFromUnity. A positive value is passed to the engine
     * and turns on NexLog debugging in setPlayer; anything else means -1.
     */
    private int mLogLevel = -1;
    private AudioStream mAudioStream;
    private ArrayList<AudioStream> mAudioStreamList;
    private ArrayList<Track> mTrackList;
    private Track mTrack;
    /**
     * IDs accepted by setPlayerProperty. Most values are only stored in mPreferenceData and reach
     * the engine when setProperties runs inside the next setPlayer. FirstDisplayVideoFrame and
     * ENABLE_MEDIA_DRM are instead passed straight to setProperties as raw IDs.
     */
    private final static int PLAYER_PROPERTY_SupportABR = 116;
    private final static int PLAYER_PROPERTY_MaxBW = 117;
    private final static int PLAYER_PROPERTY_MinBW = 516;
    private final static int PLAYER_PROPERTY_InitialBufferingDuration = 9;
    private final static int PLAYER_PROPERTY_ReBufferingDuration = 10;
    private final static int PLAYER_PROPERTY_FirstDisplayVideoFrame = 60;
    private final static int PLAYER_PROPERTY_AVSyncOffset = 124;
    private final static int PLAYER_PROPERTY_PreferBandwidth = 129;
    private final static int PLAYER_PROPERTY_PreferLanguage_Audio = 531;
    private final static int PLAYER_PROPERTY_EnableTrackdown = 131;
    private final static int PLAYER_PROPERTY_TrackdownVideoRatio = 132;
    private final static int PLAYER_PROPERTY_TimestampDifferenceVDispWait = 13;
    private final static int PLAYER_PROPERTY_TimestampDifferenceVDispSkip = 14;
    private final static int PLAYER_PROPERTY_StartNearestBW = 555;
    private final static int PLAYER_PROPERTY_MaxCaptionLength = 901;
    private final static int PLAYER_PROPERTY_DRMLicenseTimeout = 12;
    private final static int NEXPLAYER_PROPERTY_ENABLE_MEDIA_DRM = 215;
    private final static int PLAYER_PROPERTY_IsAutoLowLatency = 789;


    /**
     * Filled by onTextRenderRender before it queues a TEXT_RENDER event; Unity reads them back
     * through the getCurrentSubtitle getters. Depending on the caption type, either the string or
     * the byte array is set, and the other keeps whatever the last caption left there.
     */
    private String mCurrentSubtitleString;
    private byte[] mCurrentSubtitleData;
    private int mCurrentSubtitleStartTime;
    private int mCurrentSubtitleEndTime;
    /**
     * Set from the caption start time, the same value as mCurrentSubtitleStartTime.
     */
    private int mCurrentSubtitleRemoveTime;
    private int mCurrentSubtitleEncodingType;
    private int mCurrentSubtitleType;

    /**
     * The URL or path given to the latest openPlayer call.
     */
    private String mCurrentPath = null;
    private String mSubtitlePath = null;
    /**
     * Opened by setSubtitleFD. When an open completes it takes priority over mSubtitlePath.
     */
    private AssetFileDescriptor mAssetSubtitleDescriptor = null;

    private String mDownloadSubtitlePath = null;

    private String mLicenseFilePath = null;
    private String mKeyServer = null;
    /**
     * Set by setKeyServerUri (for a non-empty server) and by playOffline; when true, openPlayer
     * and openFD call setdrm before opening.
     */
    private boolean mIsDRMContent = false;
    private String mPersistentLicenseDataPath = null;
    /**
     * Set by the SurfaceTexture frame listener and by setOutPlayPosition; updateFrame only latches
     * and copies a frame while it is true, and does not clear it.
     */
    private boolean mUpdateST = false;
    /**
     * Only used to log when updateTexImage returns a frame with the same timestamp as the last
     * one.
     */
    private long lastSurfaceTexTimestamp = 0;
    /**
     * Column-major 4x4 matrix that places the video quad inside the viewport, built by
     * setTransformMatrix; texMatrix receives the SurfaceTexture's own texture transform each
     * frame.
     */
    private float[] mTransMatrix = new float[16];
    private float[] texMatrix = new float[16];
    /**
     * 1 native size, 2 fit keeping aspect, 3 stretch to the whole viewport (the default), 4 fit
     * height, 5 fit width, 6 centred square; see setTransformMatrix.
     */
    private int mScaleMode = 3;
    private SurfaceTexture mSurfaceTexture;
    /**
     * When set, setdrm uses this listener instead of building the signature listener;
     * closeInternal clears it.
     */
    private INexDRMLicenseListener mLicenseRequestListener = null;
    private String mAlticastSecret = null;
    private boolean mUseLicenseCache = false;
    /**
     * Milliseconds. setPlayerProperty receives seconds and multiplies by 1000, so 30 becomes
     * 30000.
     */
    private int mLicenseRequestTimeout = 30000;
    /**
     * Sent to the engine as MAX_CAPTION_LENGTH in setProperties; setPlayerProperty only accepts
     * positive values.
     */
    private int mMaxCaptionLength = 8192;
    /**
     * One worker thread, so openPlayer, openFD and setCaptionStream run strictly in the order they
     * were submitted; a caption change queued after an open runs only after that open call
     * returns.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Passed to setAESKeyCallback before each open when it is non-zero.
     */
    private int mAESKeyFuncPtr = 0;

    // export config
    protected NxbInfo mNxbInfo = null;
    protected File mStoreInfoFile = null;
    /**
     * Created by downloadStream for the current player; the offline key listener writes the key ID
     * into its settings.
     */
    private NexOfflineStoreController mStoreController = null;
    /**
     * Set only when startOfflineStore returns 0, together with mStoreInfoFile, which the key
     * retrieve listener parses.
     */
    private String mStoreInfoPath = null;
    private int mOfflineStoreState = 0;
    private boolean downloaded = false;
    private String mStoreKeyServer = null;

    /**
     * The identity matrix lets frames be copied before any setTransformMatrix call, and the
     * texture program created here is the one setupGLProgram later takes the SurfaceTexture from.
     */
    public NexPlayerUnity() {
        NexLog.d(LOG_TAG, "new NexPlayerUnity");
        Matrix.setIdentityM(mTransMatrix, 0);
        mTextureProgram = new NexTextureProgram();
        mPreferenceData.getDefaultPreferenceData();
    }
    /**
     * The last value copied from mNexListenerObject by getDownloadPercentage.
     */
    public int percentageDownload = 0;
    /**
     * Computes the video rectangle in viewport pixels for mScaleMode, then turns it into scale and
     * translation in normalized device coordinates (-1 to 1). Example for mode 2 with a 1000x1000
     * viewport and 1920x1080 video: the ratios are 1000/1080 = 0.926 and 1000/1920 = 0.521, so
     * 0.521 is kept; the fit size is 1000x562, leftMargin is 0 and topMargin is (1000-562)/2 =
     * 219. Any mode not listed leaves the size at 0, which collapses the quad.
     */
    private void setTransformMatrix(int width, int height) {

        int fitVideoWidth = 0;
        int fitVideoHeight = 0;
        int leftMargin = 0;
        int topMargin = 0;

        // Native size, centred. When the video is larger than the viewport the margins go negative
        // and the quad extends past the edges.
        if (mScaleMode == 1) {
            fitVideoWidth = mVideoWidth;
            fitVideoHeight = mVideoHeight;
            leftMargin = (width - fitVideoWidth) / 2;
            topMargin = (height - fitVideoHeight) / 2;
        } else if (mScaleMode == 2) {

            float aspectRatio = 0.0f;

            // The smaller of the two scale factors is taken so that the whole video fits inside
            // the viewport, with bars on the other axis.
            float wRatio = (float) height / mVideoHeight;
            float hRatio = (float) width / mVideoWidth;

            if (wRatio < hRatio)
                aspectRatio = wRatio;
            else
                aspectRatio = hRatio;

            fitVideoWidth = (int) (mVideoWidth * aspectRatio);
            fitVideoHeight = (int) (mVideoHeight * aspectRatio);

            leftMargin = (width - fitVideoWidth) / 2;
            topMargin = (height - fitVideoHeight) / 2;
        } else if (mScaleMode == 3) {
            fitVideoWidth = width;
            fitVideoHeight = height;
            leftMargin = 0;
            topMargin = 0;
        } else if (mScaleMode == 4) {
            float aspectRatio = 0.0f;
            aspectRatio = (float) height / mVideoHeight;

            fitVideoWidth = (int) (mVideoWidth * aspectRatio);
            fitVideoHeight = height;

            leftMargin = (width - fitVideoWidth) / 2;
            topMargin = 0;
        } else if (mScaleMode == 5) {
            float aspectRatio = 0.0f;
            aspectRatio = (float) width / mVideoWidth;

            fitVideoWidth = width;
            fitVideoHeight = (int) (mVideoHeight * aspectRatio);

            leftMargin = 0;
            topMargin = (height - fitVideoHeight) / 2;
        } else if (mScaleMode == 6) {
            fitVideoWidth = height / 2;
            fitVideoHeight = fitVideoWidth;
            leftMargin = (width - fitVideoWidth) / 2;
            topMargin = (height - fitVideoHeight) / 2;
        }

        // One pixel is 2/width in normalized units, so the margins become offsets from the left
        // and top edges. The quad, scaled by xRatio, spans [-xRatio, xRatio]; shifting it by -1 +
        // xRatio + xPos puts its left edge at -1 + xPos. In the mode 2 example, yPos = 438/1000 =
        // 0.438 and yRatio = 0.562, so the y shift is 1 - 0.562 - 0.438 = 0 and the quad is
        // centred.
        float xPos = leftMargin * 2.0f / width;
        float yPos = topMargin * 2.0f / height;
        float xRatio = (float) fitVideoWidth / width;
        float yRatio = (float) fitVideoHeight / height;

        mTransMatrix[0] = xRatio; // x-axis 확대
        mTransMatrix[5] = yRatio; // y-axis 확대
        mTransMatrix[10] = 1.0f; // z-axis 확대
        mTransMatrix[12] = -1.0f + xRatio + xPos; // x-axis 이동
        mTransMatrix[13] = 1.0f - yRatio - yPos; // y-axis 이동
        mTransMatrix[15] = 1.0f; // 원근 투시
    }

    /**
     * Only stored; it takes effect at the next setTransformMatrix call, made by
     * setOutPlayPosition, the texture setters or a video size change.
     */
    public void setScaleMode(int mode) {
        mScaleMode = mode;
    }

    /**
     * Recomputes the placement for a new viewport size. When the engine reports state 4 it also
     * forces a copy of the current frame, so the new layout shows without waiting for a frame
     * callback. updateFrame returns early unless the calling thread has a current EGL context.
     */
    public void setOutPlayPosition(int width, int height) {

        this.setTransformMatrix(width, height);

        if (mNexPlayer != null) {
            if (mNexPlayer.getState() == 4) {
                synchronized (syncObj) {
                    mUpdateST = true;
                    updateFrame();
                }
            }
        }
    }

    private NexTextureProgram mTextureProgram;

    /**
     * Posted to the UI thread, so it returns before the pause happens; the pause is only issued
     * when the engine reports state 3.
     */
    public void pausePlayer() {
        NexLog.d(LOG_TAG, "pausePlayer");
        synchronized (syncObj) {
            currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    NexLog.d(LOG_TAG, "pausePlay called");
                    if (mNexPlayer != null) {
                        if (mNexPlayer.getState() == 3) {
                            mNexPlayer.pause();
                        }
                    }
                }
            });
        }

    }

    /**
     * Posted to the UI thread; resume is only issued when the engine reports state 4.
     */
    public void resumePlayer() {
        NexLog.d(LOG_TAG, "resumePlayer");
        synchronized (syncObj) {
            currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    NexLog.d(LOG_TAG, "resumePlay called");
                    if (mNexPlayer != null) {
                        if (mNexPlayer.getState() == 4) {
                            mNexPlayer.resume();
                        }

                    }
                }
            });
        }
    }
    /**
     * Has no effect after shutDownPlayer, which nulls mTextureProgram until setTextureFromUnity
     * creates a new one.
     */
    public void setOpenGLVersion(boolean version){
        if(mTextureProgram != null){
            mTextureProgram.setOpenGL3(version);
        }
    }

    /**
     * Only turns low latency on; passing false leaves earlier settings as they are. The values
     * reach the engine in setProperties, so this must come before setPlayer.
     */
    public void setLowLatency(boolean isEnable, int bufferValue) {
        if (isEnable) {
            mPreferenceData.mIsLowLatencyEnabled = isEnable;
            mPreferenceData.mLowLatencyValue = bufferValue;
        }
    }

    /**
     * Expects "key,value"; for "a,b,c" the key is a and the value b, and the rest is dropped.
     * Input without a comma makes tokens[1] throw ArrayIndexOutOfBoundsException. The map is
     * cleared by closeInternal and by setting the DRM license timeout, so headers must be set
     * after both.
     */
    public void setWVDRMOptionalHeaders(String line) {
        String tokens[] = line.split(",");
        optionalHeaders.put(tokens[0], tokens[1]);
    }

    /**
     * Lines without ':' are only logged. Stored headers are sent to the engine once, right after
     * init in setPlayer, and closeInternal clears the list; headers added after setPlayer are
     * cleared by the next openPlayer without having been sent.
     */
    public void setAdditionalHttpHeader(String line) {
        if (!TextUtils.isEmpty(line)) {
            if (line.contains(":")) {
                NexLog.d(LOG_TAG, "Additional Http Header : " + line);
                mAdditionalHttpHeaders.add(line);
            } else {
                NexLog.d(LOG_TAG, "Invalid Additional Http Header : " + line);
            }
        }
    }

    /*
     * setVolume
     */
    public void setVolume(float volume) {
        // Stored even without a player; it is applied right away only if one exists.
        mVolumeSize = volume;
        setVolumeSize();
    }

    public void setMute(boolean mute) {
        mMute = mute;
        setVolumeSize();
    }

    /**
     * Mute sends 0 but leaves mVolumeSize as it is, so unmuting brings back the previous level.
     * Out-of-range values are stored clamped: 1.7 becomes 1.0 and -0.2 becomes 0.0.
     */
    private void setVolumeSize() {
        if (mNexPlayer != null) {
            if (mMute == true) {
                mNexPlayer.setVolume(PLAYER_MUTE);
            } else {
                if (mVolumeSize > 1.0f) {
                    mVolumeSize = 1.0f;
                } else if (mVolumeSize < 0.0f) {
                    mVolumeSize = 0.0f;
                }
                mNexPlayer.setVolume(mVolumeSize);
            }
        }
    }

    /*
     * set Autoplay
     */
    public void setAutoPlayback(boolean autoPlay) {
        // Read in onAsyncCmdComplete when an open finishes.
        mAutoPlay = autoPlay;
    }
    /*
     * set show first frame
     */
    public void setFirstFrame(boolean showFirstFrame){
        mShowFirstFrame = showFirstFrame;
    }

    /**
     * Returns STATE_NONE (0) when no player exists, otherwise the engine's raw state.
     */
    public int getPlayerStatus() {
        int state = STATE_NONE;

        if (mNexPlayer != null) {
            state = mNexPlayer.getState();
        }

        return state;
    }

    // for internalClose
    private void closeInternal() {
        NexLog.d(LOG_TAG, "closePlayer called");

        if (optionalHeaders != null) {
            optionalHeaders.clear();
        }

        try {
            if (mNexPlayer != null) {
                if (mNexPlayer.getState() > 1) {

                    mNexPlayer.stop();
                    mNexPlayer.close();

                    if (mNexWVDRM != null) {
                        NexLog.d(LOG_TAG, "DRM module is released");

                        mNexWVDRM.releaseDRMManager();
                        mNexWVDRM = null;
                    }
                }
            }
        } catch (Exception e) {
            NexLog.e(LOG_TAG, "Exception occurred when player is close : " + e.getMessage());
        }

        if (eventQueue != null) {
            eventQueue.clear();
        }

        if (mAdditionalHttpHeaders != null) {
            mAdditionalHttpHeaders.clear();
        }

        if (mLicenseRequestListener != null) {
            mLicenseRequestListener = null;
        }
    }

    /**
     * Used by openPlayer to reset a player before reopening it.
     */
    private void closePlayer() {
        NexLog.d(LOG_TAG, "closePlayer");

        if(mNexPlayer != null){
            closeInternal();
        }
    }

    /**
     * Posted to the UI thread; stop is only issued when the engine state is above 2.
     */
    public void stopPlayer() {
        NexLog.d(LOG_TAG, "stopPlayer");
        synchronized (syncObj) {
            currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    NexLog.d(LOG_TAG, "stopPlay called.");
                    if (mNexPlayer != null) {
                        if (mNexPlayer.getState() > 2) {
                            mNexPlayer.stop();
                        }
                    }
                }
            });
        }
    }

    /**
     * msec is the target position in milliseconds. It is posted to the UI thread and ignored
     * unless the engine state is above 2.
     */
    public void seekPlayer(final int msec) {
        NexLog.d(LOG_TAG, "seekPlayer");
        synchronized (syncObj) {
            currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    NexLog.d(LOG_TAG, "seekPlayer called.");
                    if (mNexPlayer != null) {
                        if (mNexPlayer.getState() > 2) {
                            mNexPlayer.seek(msec);
                        }
                    }
                }
            });
        }
    }

    /**
     * Needs a live player, otherwise it does nothing. 0 goes through as 0; 1, 2, 4 and 8 go
     * through and also enable the engine debug logs; any other non-negative value is sent as 1;
     * negative values are ignored. Every accepted level, even 0, turns NexLog.Debug on.
     */
    public void setLogLevel(int level) {
        NexLog.d(LOG_TAG, "setLogLevel : " + level);
        if (level > -1) {
            if (mNexPlayer != null) {
                switch (level) {
                    case 0:
                        mNexPlayer.setProperty(NexProperty.LOG_LEVEL, 0);
                        break;
                    case 1:
                    case 2:
                    case 4:
                    case 8:
                        mNexPlayer.setProperty(NexProperty.LOG_LEVEL, level);
                        // for debug
                        if (level > 0) {
                            mNexPlayer.setDebugLogs(5, -1, 11);
                        }
                        break;
                    default:
                        mNexPlayer.setProperty(NexProperty.LOG_LEVEL, 1);
                }
                NexLog.Debug = true;
            }
        }
    }

    /**
     * Always returns PLAYER_ERROR_NONE, even for unknown IDs, which are only logged. Values land
     * in mPreferenceData or in fields and reach the engine at the next setPlayer through
     * setProperties. The DRM license timeout is the one value also pushed into an existing DRM
     * manager.
     */
    public int setPlayerProperty(int nCmd, int value) {
        NexLog.d(LOG_TAG, "setProperty : " + nCmd + " value : " + value);

        switch (nCmd) {
            case PLAYER_PROPERTY_InitialBufferingDuration:
            case PLAYER_PROPERTY_ReBufferingDuration:
                mPreferenceData.mBufferTime = value;
                break;
            // Clears the optional DRM headers as a side effect, so setWVDRMOptionalHeaders must be
            // called after this property, not before.
            case PLAYER_PROPERTY_DRMLicenseTimeout:
                if (optionalHeaders != null) {
                    optionalHeaders.clear();
                }
                mLicenseRequestTimeout = value * 1000;
                if (mNexWVDRM != null) {
                    mNexWVDRM.setLicenseRequestTimeout(mLicenseRequestTimeout);
                }
                break;
            case PLAYER_PROPERTY_TimestampDifferenceVDispWait:
                mPreferenceData.mVideoDisplayWait = value;
                break;
            case PLAYER_PROPERTY_TimestampDifferenceVDispSkip:
                mPreferenceData.mVideoDisplaySkip = value;
                break;

            // Accepted and ignored; setProperties always sends PREFER_BANDWIDTH as 100.
            case PLAYER_PROPERTY_PreferBandwidth:
                break;
            case PLAYER_PROPERTY_PreferLanguage_Audio:
                break;
            case PLAYER_PROPERTY_SupportABR:
                if (value > 0) {
                    mPreferenceData.mIsABREnabled = true;
                } else {
                    mPreferenceData.mIsABREnabled = false;
                }
                break;
            case PLAYER_PROPERTY_MaxBW:
                mPreferenceData.mMaxBandWidth = value;
                break;
            case PLAYER_PROPERTY_MinBW:
                mPreferenceData.mMinBandWidth = value;
                break;
            case PLAYER_PROPERTY_AVSyncOffset:
                mPreferenceData.mAVSyncOffset = value;
                break;
            case PLAYER_PROPERTY_EnableTrackdown:
                if (value > 0) {
                    mPreferenceData.mIsTrackdownEnabled = true;
                } else {
                    mPreferenceData.mIsTrackdownEnabled = false;
                }
                break;
            case PLAYER_PROPERTY_StartNearestBW:
                mPreferenceData.mStartNearestBW = value;
                break;
            case PLAYER_PROPERTY_IsAutoLowLatency:
                if (value > 0) {
                    mPreferenceData.mIsAutoLowLatencyEnabled = true;
                } else {
                    mPreferenceData.mIsAutoLowLatencyEnabled = false;
                }
                break;
            case PLAYER_PROPERTY_TrackdownVideoRatio:
                mPreferenceData.mTrackdownThreshold = value;
                break;
            case PLAYER_PROPERTY_MaxCaptionLength:
                if (value > 0) {
                    mMaxCaptionLength = value;
                }
                break;
            default:
                NexLog.d(LOG_TAG, "setProperty | property not found");
                break;
        }
        return PLAYER_ERROR_NONE;
    }

    /**
     * The controller is built once, for whatever mNexPlayer is at that moment, and reused until
     * shutDownPlayer drops it. Its listener only logs. isABREnabled mirrors the last call and
     * decides whether setTrack acts.
     */
    public void enableABRAPI(boolean enable) {
        NexLog.d(LOG_TAG, "enableABRAPI : " + enable);
        if (mABRController == null) {
            mABRController = new NexABRController(mNexPlayer);
            mABRController.setIABREventListener(new NexABRController.IABREventListener() {

                @Override
                public void onTargetBandWidthChanged(NexErrorCode error, int bandwidth, int frequency) {
                    NexLog.d(LOG_TAG, "onTargetBandwidthChanged (Result : " + error + ", Min : " + bandwidth + ",  Max : "
                            + frequency + ")");
                }

                @Override
                public void onMinMaxBandWidthChanged(NexErrorCode error, int minbw, int maxbw) {
                    NexLog.d(LOG_TAG, "onMinMaxBandWidthChanged (Result : " + error + ", Min : " + minbw + ",  Max : "
                            + maxbw + ")");
                }

            });
        }
        mABRController.setABREnabled(enable);
        isABREnabled = enable;
    }

    /**
     * Pins playback to the track matching bandwidth, but only while ABR is off; with ABR on, or
     * before enableABRAPI has run, the call does nothing. It runs on the UI thread and logs the
     * engine result there.
     */
    public void setTrack(final int bandwidth) {
        synchronized (syncObj) {
            currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (mABRController != null) {
                        if (!isABREnabled) {
                            NexErrorCode errorCode = mABRController.setTargetBandWidth(bandwidth, SegmentOption.DEFAULT,
                                    TargetOption.MATCH);
                            NexLog.d(LOG_TAG, "onTargetBandWidthUpdated setTargetBandWidth result : " + errorCode);
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns 0 until an open has completed and createStreamAndTrack has built the list.
     */
    public int getTrackCount() {
        int SIZE = 0;
        if (mTrackList != null && mTrackList.size() > 0)
            SIZE = mTrackList.size();
        return SIZE;
    }

    /**
     * The index is not range-checked: an index outside 0 to getTrackCount()-1 throws
     * IndexOutOfBoundsException. Returns 0 before any open. The other track, audio and caption
     * getters by index follow the same rule.
     */
    public int getTrackID(int i) {
        NexLog.d(LOG_TAG, "ID index : " + i);
        int ret = 0;
        if (mTrackList != null) {
            ret = mTrackList.get(i).getId();
        }
        NexLog.d(LOG_TAG, "java getTrackID : " + ret);
        return ret;
    }

    public int getTrackBitrate(int i) {
        NexLog.d(LOG_TAG, "ID index : " + i);
        int ret = 0;
        if (mTrackList != null) {
            ret = mTrackList.get(i).getBitrate();
        }
        NexLog.d(LOG_TAG, "java getTrackBitrate : " + ret);
        return ret;
    }

    public int getTrackWidth(int i) {
        NexLog.d(LOG_TAG, "ID index : " + i);
        int ret = 0;
        if (mTrackList != null) {
            ret = mTrackList.get(i).getWidth();
        }
        NexLog.d(LOG_TAG, "java getTrackWidth : " + ret);
        return ret;
    }

    public int getTrackHeight(int i) {
        NexLog.d(LOG_TAG, "ID index : " + i);
        int ret = 0;
        if (mTrackList != null) {
            ret = mTrackList.get(i).getHeight();
        }
        NexLog.d(LOG_TAG, "java getTrackHeight : " + ret);
        return ret;
    }

    /**
     * Refreshes the placeholder mAudioStream from the current content info on every call, so it
     * follows stream changes; returns 0 before the first open completes.
     */
    public int getCurrentAudioStreamID() {
        int ret = 0;

        if (mAudioStream != null && mContentInfo != null) {
            mAudioStream.setId(StreamHelper.getAudioStreamID(mContentInfo));
            ret = mAudioStream.getId();
        }
        NexLog.d(LOG_TAG, "java getCurrentAudioStreamID : " + ret);
        return ret;
    }

    public String getCurrentAudioStreamName() {
        String ret = "UnknownName";

        if (mAudioStream != null && mContentInfo != null) {
            mAudioStream.setName(StreamHelper.getAudioStreamName(mContentInfo));
            ret = mAudioStream.getName();
        }
        NexLog.d(LOG_TAG, "java getCurrentAudioStreamName : " + ret);
        return ret;
    }

    public String getCurrentAudioStreamLanguage() {
        String ret = "unKnownLanguage";

        if (mAudioStream != null && mContentInfo != null) {
            mAudioStream.setLanguageType(StreamHelper.getAudioStreamLanguage(mContentInfo));
            ret = mAudioStream.getLanguageType();
        }
        NexLog.d(LOG_TAG, "java getCurrentAudioStreamLanguage : " + ret);
        return ret;
    }

    public int getAudioStreamCount() {
        int SIZE = 0;
        if (mAudioStreamList != null && mAudioStreamList.size() > 0)
            SIZE = mAudioStreamList.size();
        return SIZE;
    }

    public int getAudioStreamID(int i) {
        NexLog.d(LOG_TAG, "ID index : " + i);
        int ret = 0;
        if (mAudioStreamList != null) {
            ret = mAudioStreamList.get(i).getId();
        }
        return ret;
    }

    public String getAudioStreamName(int i) {
        String ret = "UnknownName";
        if (mAudioStreamList != null) {
            ret = mAudioStreamList.get(i).getName();
        }
        NexLog.d(LOG_TAG, "java getAudioStreamName : " + ret);
        return ret;
    }

    public String getAudioStreamLanguage(int i) {
        String ret = "UnknownLanguage";
        if (mAudioStreamList != null) {
            ret = mAudioStreamList.get(i).getLanguageType();
        }
        NexLog.d(LOG_TAG, "java getAudioStreamLanguage : " + ret);
        return ret;
    }

    /**
     * Returns 0 before the first open completes.
     */
    public int getCaptionStreamCount() {
        int SIZE = 0;
        if (mCaptionStreamList != null && mCaptionStreamList.size() > 0)
            SIZE = mCaptionStreamList.size();
        return SIZE;
    }

    public int getCaptionStreamID(int i) {
        NexLog.d(LOG_TAG, "CaptionStream ID index : " + i);
        int ret = 0;
        if (mCaptionStreamList != null) {
            ret = mCaptionStreamList.get(i).getId();
        }
        return ret;
    }

    public String getCaptionStreamName(int i) {
        NexLog.d(LOG_TAG, "CaptionStream Name index : " + i);
        String ret = "UnknownName";
        if (mCaptionStreamList != null) {
            ret = mCaptionStreamList.get(i).getName();
        }
        NexLog.d(LOG_TAG, "CaptionStream Name : " + ret);
        return ret;
    }

    public String getCaptionStreamLanguage(int i) {
        NexLog.d(LOG_TAG, "CaptionStream Language index : " + i);
        String ret = "UnknownLanguage";
        if (mCaptionStreamList != null) {
            ret = mCaptionStreamList.get(i).getLanguageType();
        }
        NexLog.d(LOG_TAG, "CaptionStream Language : " + ret);
        return ret;
    }

    /**
     * Entry point from Unity. The viewport is stored and the matrix computed before setPlayer, so
     * the video size listeners registered there can recompute with the right viewport. Resetting
     * the new texture ID to 0 separates this initial texture from one later handed in by
     * updateTextureFromUnity.
     */
    public int setTextureFromUnity(int textureId, int viewWidth, int viewHeight, int logLevel) {
        if (mTextureProgram == null) {
            mTextureProgram = new NexTextureProgram();
        }
        mTextureProgram.setTextureId(textureId);
        mTextureProgram.setTextureNewId(0);
        mViewPortWidth = viewWidth;
        mViewPortHeight = viewHeight;
        mLogLevel = logLevel;
        NexLog.d(LOG_TAG, "setTextureFromUnity : " + viewWidth + "," + viewHeight);
        setTransformMatrix(mViewPortWidth, mViewPortHeight);

        return setPlayer();
    }

    /**
     * Only swaps the target texture and viewport; the player and SurfaceTexture stay.
     * mTextureProgram must exist, so this must not be called after shutDownPlayer before a new
     * setTextureFromUnity.
     */
    public void updateTextureFromUnity(int textureId, int viewWidth, int viewHeight) {
        mTextureProgram.setTextureNewId(textureId);
        mViewPortWidth = viewWidth;
        mViewPortHeight = viewHeight;

        NexLog.d(LOG_TAG, "updateTextureFromUnity : " + viewWidth + "," + viewHeight);
        setTransformMatrix(mViewPortWidth, mViewPortHeight);
    }

    /**
     * Stored here; openPlayer and openFD pass it to the engine before opening.
     */
    public void setExtKeyCallback(int AESKeyFuncPtr) {
        mAESKeyFuncPtr = AESKeyFuncPtr;
    }

    /**
     * Returns -1 when there is no player or it is not initialized; otherwise the engine's value
     * for nIndex.
     */
    public int getContentInfoInt(int nIndex) {

        NexLog.d(LOG_TAG, "getContentInfoInt. index:" + nIndex);
        int ret = -1;

        if (mNexPlayer == null || !mNexPlayer.isInitialized()) {
        } else {
            synchronized (syncObj) {
                ret = mNexPlayer.getContentInfoInt(nIndex);
                NexLog.d(LOG_TAG, "getContentInfoInt. value : " + ret);
            }
        }
        return ret;
    }

    /**
     * Returns 0 when there is no player or no content info. For video-only content the first
     * argument is 1, otherwise 0; the second is always 6.
     */
    public int getBufferInfo() {

        NexLog.d(LOG_TAG, "getBufferInfo");
        int percent = 0;

        if (mNexPlayer == null || mNexPlayer.getContentInfo() == null) {
        } else {
            synchronized (syncObj) {
                boolean isMMP = false;
                if (mNexPlayer.getContentInfo().mMediaType == VIDEO_ONLY) {
                    isMMP = true;
                }

                percent = mNexPlayer.getBufferInfo(isMMP == true ? 1 : 0, 6);

                NexLog.d(LOG_TAG, "getBufferInfo. value : " + percent);
            }
        }
        return percent;
    }


    /**
     * A non-null value makes setdrm install the listener that signs license requests with
     * generateHashForAlticast.
     */
    public void setSecretValueForSignature(String hexKey) {
        mAlticastSecret = hexKey;
    }

    /**
     * Read by setdrm: true makes it ask the DRM manager for persistent mode 3 instead of 0.
     */
    public void setmUseLicenseCache(boolean value) {
        mUseLicenseCache = value;
    }

    /**
     * Stores the path only when the file exists and reports whether it did; the engine receives it
     * in setPlayer, so this must come before setTextureFromUnity.
     */
    public boolean setmLicenseFilePath(String value) {

        File licenseFile = new File(value);

        if (licenseFile.exists()) {
            mLicenseFilePath = value;
            return true;
        } else {
            return false;
        }
    }
    /**
     * When the factory, player and SurfaceTexture already exist, it returns success without
     * rebuilding, so a second setTextureFromUnity only changes texture and viewport. Because
     * currentActivity is static, f.get ignores the object passed in. Any reflection failure is
     * mapped to PLAYER_ERROR_INIT.
     */
    public int setPlayer() {
        try {
            Class<?> c = Class.forName(DEFAULT_UNITY_ACTIVITY);
            Field f = c.getField("currentActivity");

            int result = PLAYER_ERROR_NONE;
            if (mNexALFactory !=null && mNexPlayer!=null && mSurfaceTexture !=null){
                NexLog.d(LOG_TAG, "shutdown was not called. player was created already");
                result = PLAYER_ERROR_NONE;
            }
            else {
                result = setPlayer((Activity) f.get(this));

                if (result != PLAYER_ERROR_NONE) {
                    NexLog.d(LOG_TAG, "Something wrong with initialization : " + result);
                }
            }
            return result;

        } catch (ClassNotFoundException e) {
            NexLog.d(LOG_TAG, "ClassNotFoundException");
            return NexErrorCode.PLAYER_ERROR_INIT.getIntegerCode();
        } catch (IllegalAccessException e) {
            NexLog.d(LOG_TAG, "IllegalAccessException");
            return NexErrorCode.PLAYER_ERROR_INIT.getIntegerCode();
        } catch (NoSuchFieldException e) {
            NexLog.d(LOG_TAG, "NoSuchFieldException");
            return NexErrorCode.PLAYER_ERROR_INIT.getIntegerCode();
        }
    }
    /**
     * Order: video view (created once and reused), engine and factory, event receiver, license
     * file, factory handed to the player, then init. On init failure an ERROR event is queued and
     * the code returned. On success the settings and stored HTTP headers are applied, LOADSTART is
     * queued, and the video view listener and SurfaceTexture are set up. A failed factory init is
     * only logged; the player init result decides.
     */
    private int setPlayer(final Activity activityContext) {
        NexLog.d(LOG_TAG, "setPlayer with activity ");

        currentActivity = activityContext;
        isCreated = PLAYER_ERROR_NONE;

        NexLog.Debug = false;

        if (mVideoView == null) {
            mVideoView = NexVideoViewFactory.createNexVideoView(currentActivity.getBaseContext(),
                    NexVideoViewFactory.NexVideoViewType.NEXVIEW_SURFACETEXTURE);
        }

        System.gc();

        // A new engine object is created on every call; the event receiver registered just after
        // attaches to this one, so addEventReceiver must keep following this assignment.
        mNexPlayer = new NexPlayer();
        mNexALFactory = new NexALFactory();
        // Stays -1 unless a positive level came with setTextureFromUnity; the same value goes to
        // the factory and the player init.
        int logLevel = -1;
        if (mLogLevel > 0) {
            NexLog.d(LOG_TAG, "loglevel for debugging : " + mLogLevel);
            logLevel = mLogLevel;
            NexLog.Debug = true;
        }

        if (!mNexALFactory.init(currentActivity.getBaseContext(), Build.MODEL,
                "Auto", logLevel, 1)) {
            NexLog.d(LOG_TAG, "ALFactory initialization failed");
        }

        // Register event listener
        addEventReceiver();

        if (mLicenseFilePath != null) {
            NexLog.d(LOG_TAG, "license file path : " + mLicenseFilePath);
            mNexPlayer.setLicenseFile(mLicenseFilePath);
        }

        /**
         * Set ALFactory to player
         */
        mNexPlayer.setNexALFactory(mNexALFactory);

        /**
         * Initialize player
         */
        NexErrorCode result = mNexPlayer.init(currentActivity.getBaseContext(), logLevel);


        if (result != NexErrorCode.NONE) {
            NexPlayerAsyncEvent asyncEvent = new NexPlayerAsyncEvent(NexPlayerUnityEvent.NEXUNITY_EVENT_ERROR, result.getIntegerCode(), 0, 0);
            eventQueue.add(asyncEvent);
            isCreated = result.getIntegerCode();
        } else {
            // Set player's properties
            setProperties();

            // set additional Http Header
            if (mAdditionalHttpHeaders != null) {
                // Empty entries are skipped; each result is only logged, so a rejected header does
                // not stop the others.
                for (String str : mAdditionalHttpHeaders) {
                    if (!TextUtils.isEmpty(str)) {
                        int nRet = mNexPlayer.addHTTPHeaderFields(str);
                        NexLog.d(LOG_TAG, "Add Additional Header : " + nRet);
                    }
                }
            }

            NexPlayerAsyncEvent asyncEvent = new NexPlayerAsyncEvent(NexPlayerUnityEvent.NEXUNITY_EVENT_LOADSTART, PLAYER_ERROR_NONE,
                    0, 0);
            eventQueue.add(asyncEvent);

            if (mVideoView != null) {
                mVideoView.init(mNexPlayer);
                mVideoView.setVisibility(View.VISIBLE);

                mVideoView.setListener(new NexVideoRenderer.IListener() {

                    @Override
                    public void onSizeChanged() {

                    }

                    @Override
                    public void onFirstVideoRenderCreate() {
                        // The video size first becomes known here, and the matrix is rebuilt with
                        // it; before this, modes 1, 2, 4 and 5 worked with a 0 size.
                        Point size = new Point();
                        mVideoView.getVideoSize(size);
                        mVideoWidth = size.x;
                        mVideoHeight = size.y;
                        setTransformMatrix(mViewPortWidth, mViewPortHeight);
                    }

                    @Override
                    public void onDisplayedRectChanged() {

                    }

                    @Override
                    public void onVideoSizeChanged() {

                        // Keeps the placement right when the stream switches to a track of another
                        // resolution.
                        Point size = new Point();
                        mVideoView.getVideoSize(size);
                        mVideoWidth = size.x;
                        mVideoHeight = size.y;
                        setTransformMatrix(mViewPortWidth, mViewPortHeight);

                    }
                });

                // Also passes video renderer events to the same receiver as the player events.
                mVideoView.setPostNexPlayerVideoRendererListener(mEventReceiver);

                // Setup GL texture program
                setupGLProgram();
            }
        }
        return isCreated;
    }

    /**
     * The order of calls matters: the low-latency block runs after the mBufferTime block, so its
     * buffering values win. With mBufferTime 3000 and low latency on with value 1000, both
     * durations end at 1000; with auto low latency they end at 500 whatever the value. Trackdown
     * and buffering are only sent when enabled or positive, so engine defaults stay otherwise.
     */
    private void setProperties() {
        if (mNexPlayer != null) {
            mNexPlayer.setProperty(NexProperty.PREFER_BANDWIDTH,100);
            mNexPlayer.setProperty(NexProperty.PREFER_AV,1);
            mNexPlayer.setProperty(NexProperty.MAX_BW, mPreferenceData.mMaxBandWidth);
            mNexPlayer.setProperty(NexProperty.MIN_BW, mPreferenceData.mMinBandWidth);

            mNexPlayer.setProperty(NexProperty.AV_SYNC_OFFSET, mPreferenceData.mAVSyncOffset);
            if (mPreferenceData.mIsTrackdownEnabled) {
                NexLog.d(LOG_TAG, "enable TrackDown :  " + mPreferenceData.mIsTrackdownEnabled + " threshold value : "+mPreferenceData.mTrackdownThreshold);
                mNexPlayer.setProperty(NexProperty.ENABLE_TRACKDOWN, 1);
                mNexPlayer.setProperty(NexProperty.TRACKDOWN_VIDEO_RATIO, mPreferenceData.mTrackdownThreshold);
            }
            mNexPlayer.setProperty(NexProperty.TIMESTAMP_DIFFERENCE_VDISP_WAIT, mPreferenceData.mVideoDisplayWait);
            mNexPlayer.setProperty(NexProperty.TIMESTAMP_DIFFERENCE_VDISP_SKIP, mPreferenceData.mVideoDisplaySkip);
            mNexPlayer.setProperty(NexProperty.START_NEARESTBW, mPreferenceData.mStartNearestBW);
            if (mPreferenceData.mBufferTime > 0) {
                NexLog.d(LOG_TAG, "Buffering Time : mPreferenceData.mBufferTime " + mPreferenceData.mBufferTime + " msec");
                mNexPlayer.setProperty(NexProperty.INITIAL_BUFFERING_DURATION, mPreferenceData.mBufferTime);
                mNexPlayer.setProperty(NexProperty.RE_BUFFERING_DURATION, mPreferenceData.mBufferTime);
            }
            if(mPreferenceData.mIsLowLatencyEnabled){
                NexLog.d(LOG_TAG, "set LowLatency : " + mPreferenceData.mIsLowLatencyEnabled + " value : "+mPreferenceData.mLowLatencyValue);
                mNexPlayer.setProperty(NexProperty.LIVE_VIEW_OPTION, 3);
                mNexPlayer.setProperty(NexProperty.PARTIAL_PREFETCH, 1);
                if (mPreferenceData.mIsAutoLowLatencyEnabled) {
                    NexLog.d(LOG_TAG, "set LowLatency AutoControl");
                    mNexPlayer.setProperties(75, 1);
                    mNexPlayer.setProperty(NexProperty.INITIAL_BUFFERING_DURATION, 500);
                    mNexPlayer.setProperty(NexProperty.RE_BUFFERING_DURATION, 500);
                } else {
                    mNexPlayer.setProperty(NexProperty.INITIAL_BUFFERING_DURATION, mPreferenceData.mLowLatencyValue);
                    mNexPlayer.setProperty(NexProperty.RE_BUFFERING_DURATION, mPreferenceData.mLowLatencyValue);
                }
            }
            mNexPlayer.setProperty(NexProperty.ENABLE_CEA708, 1);
            mNexPlayer.setProperty(NexProperty.IGNORE_CEA608_TEXTMODE_COMMAND, 0);
            mNexPlayer.setProperty(NexProperty.ENABLE_ID3_TTML, 1);
            mNexPlayer.setProperty(NexProperty.ENABLE_WEBVTT, 1);

            // Only non-empty tag lists are sent; they must be set by setTimedMetadata_CustomTags
            // before setPlayer.
            if (mCustomTags != null && !TextUtils.isEmpty(mCustomTags)) {
                mNexPlayer.setProperty(NexProperty.TIMED_ID3_META_KEY, mCustomTags);
            }

            // Creates the ABR controller on first use. That controller is tied to the mNexPlayer
            // current at that moment and is reused until shutDownPlayer drops it with the player.
            enableABRAPI(mPreferenceData.mIsABREnabled);

            mNexPlayer.setProperty(NexProperty.MAX_CAPTION_LENGTH, mMaxCaptionLength);

        }
    }

    /**
     * Applied in onAsyncCmdComplete after an open, and only when no asset descriptor was opened;
     * empty input keeps the previous path.
     */
    private void setSubtitlePath(String subtitlePath) {
        if (!TextUtils.isEmpty(subtitlePath)) {
            NexLog.d(LOG_TAG, "subtitle uri path : " + subtitlePath);
            mSubtitlePath = subtitlePath;

        }
    }

    /**
     * Opens a subtitle from regular assets or from an expansion file. For
     * "/…/obb/pkg/main.3.pkg.obb!/subs/en.srt", where pkg is the app's package name, splitting on
     * "pkg.obb!/" leaves "subs/en.srt" as the entry; the last path segment before it, "main.3.",
     * splits into "main" and "3", so main version 3 is used. Any prefix other than "main" is read
     * as a patch version. Failures are printed and the descriptor keeps its previous value.
     */
    private void setSubtitleFD(String subtitlePath) {
        if (!TextUtils.isEmpty(subtitlePath)) {
            NexLog.d(LOG_TAG, "subtitle asset path : " + subtitlePath);
            try {
                if (subtitlePath.contains(currentActivity.getBaseContext().getPackageName() + ".obb!")) {
                    String[] apkSplit = subtitlePath.split(currentActivity.getBaseContext().getPackageName()
                            + ".obb!/");
                    String apkPath = apkSplit[apkSplit.length - 1];

                    int mainVer = 0;
                    int patchVer = 0;

                    String[] mainSplit = apkSplit[0].split("/");
                    String mainPatch = mainSplit[mainSplit.length - 1];
                    String[] mainpatchSplit = mainPatch.split("\\.");

                    if (mainpatchSplit[0].equals("main")) {
                        mainVer = Integer.parseInt(mainpatchSplit[1]);
                    } else {
                        patchVer = Integer.parseInt(mainpatchSplit[1]);
                    }

                    ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(
                            currentActivity.getBaseContext(), mainVer, patchVer);

                    if (expansionFile != null) {
                        mAssetSubtitleDescriptor = expansionFile.getAssetFileDescriptor(apkPath);
                    }
                } else {
                    mAssetSubtitleDescriptor = currentActivity.getBaseContext().getAssets()
                            .openFd(NexUtil.getAssetFilePath(subtitlePath));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Text ID -2 turns the text stream off and -1 is passed when turning it on. Audio and video
     * get -2 only when the current content already reports -2 for them, otherwise -1. The engine
     * answers with async command 49, which refreshes mContentInfo.
     */
    private void OnOffSubtitle(boolean onoff) {
        if (mNexPlayer != null && mContentInfo != null) {
            if (onoff) {
                NexLog.d(LOG_TAG, "Turn On text stream");
                int nAudioTrack = -1;
                int nTextStream = -1;
                int nVideoStream = -1;
                int nTrackID = -1;

                nAudioTrack = mContentInfo.mCurrAudioStreamID == -2 ? -2
                        : nAudioTrack;
                nVideoStream = mContentInfo.mCurrVideoStreamID == -2 ? -2
                        : nVideoStream;

                mNexPlayer.setMediaStream(nAudioTrack, nTextStream, nVideoStream, nTrackID);

            } else {
                NexLog.d(LOG_TAG, "Turn Off text stream");
                int nAudioTrack = -1;
                int nTextStream = -2;
                int nVideoStream = -1;
                int nTrackID = -1;

                nAudioTrack = mContentInfo.mCurrAudioStreamID == -2 ? -2
                        : nAudioTrack;
                nVideoStream = mContentInfo.mCurrVideoStreamID == -2 ? -2
                        : nVideoStream;

                mNexPlayer.setMediaStream(nAudioTrack, nTextStream, nVideoStream, nTrackID);

            }
        }
    }

    /**
     * Works on a live player; empty paths are ignored.
     */
    private void changeSubtitlePath(String path) {

        if (mNexPlayer != null) {

            if (!TextUtils.isEmpty(path)) {

                mNexPlayer.changeSubtitlePath(path);

            }

        }
    }

    /**
     * Unlike setSubtitleFD it reads only regular assets, not expansion files; open failures are
     * printed.
     */
    private void changeSubtitleFD(String subtitlePath) {

        if (mNexPlayer != null) {

            if (!TextUtils.isEmpty(subtitlePath)) {
                NexLog.d(LOG_TAG, "subtitle asset path : " + subtitlePath);
                try {

                    AssetFileDescriptor asset = currentActivity.getBaseContext().getAssets()
                            .openFd(NexUtil.getAssetFilePath(subtitlePath));

                    mNexPlayer.changeSubtitleFD(asset);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sent to the engine as TIMED_ID3_META_KEY in setProperties, so it must be set before
     * setPlayer.
     */
    private void setTimedMetadata_CustomTags(String TagIds) {
        NexLog.d(LOG_TAG, "Custom Tags : " + TagIds);
        mCustomTags = TagIds;

    }

    /**
     * Reads from the latest metadata, which each TIMED_METADATA_RENDER event replaces. nType picks
     * the frame; 3, 5, 8 and any value above 12 match nothing and give 0. For 12 the extra frames
     * are searched for one whose ID, decoded with that frame's own encoding name, equals TagID.
     * Any throwable is logged, and 0 comes back unless the chosen frame has text data.
     */
    private int getTimedMetadata_EncodingType(int nType, String TagID) {
        int ret = 0;
        NexID3TagText tagdata = null;

        if (mTimedMetadata == null)
            return ret;

        NexLog.d(LOG_TAG, "getTimedMetadata_EncodingType( nType : " + nType + " TagID : " + TagID + " )");

        try {
            switch (nType) {
                case 0:
                    tagdata = mTimedMetadata.getTitle();
                    break;
                case 1:
                    tagdata = mTimedMetadata.getAlbum();
                    break;
                case 2:
                    tagdata = mTimedMetadata.getArtist();
                    break;
                case 4:
                    tagdata = mTimedMetadata.getGenre();
                    break;
                case 6:
                    tagdata = mTimedMetadata.getTrackNumber();
                    break;
                case 7:
                    tagdata = mTimedMetadata.getYear();
                    break;
                case 9:
                    tagdata = mTimedMetadata.getPrivateFrame();
                    break;
                case 10:
                    tagdata = mTimedMetadata.getComment();
                    break;
                case 12:
                    ArrayList<NexID3TagText> arrExtraData = mTimedMetadata.getArrExtraData();
                    if (arrExtraData != null) {
                        for (int i = 0; i < arrExtraData.size(); i++) {
                            NexID3TagText tagText = arrExtraData.get(i);
                            String TxID = new String(tagText.getExtraDataID(), 0, tagText.getExtraDataID().length,
                                    tagText.getEncodingTypeName());

                            NexLog.d(LOG_TAG, "Extra ID : " + TxID + " , " + TagID);
                            if (TagID.equals(TxID)) {
                                tagdata = tagText;
                                break;
                            }
                        }
                    }
                    break;

                case 11:
                    tagdata = mTimedMetadata.getText();
                    break;
            }
        } catch (Throwable e) {
            NexLog.d(LOG_TAG, "Exception - onTimedMetaRenderRender() : " + e.getMessage());
        }

        if (tagdata != null && tagdata.getTextData() != null) {
            ret = tagdata.getEncodingType();
        }
        return ret;
    }

    /**
     * Uses the same nType and TagID selection as getTimedMetadata_EncodingType and returns the
     * chosen frame's raw text bytes, or null when there is no metadata, no match or no text data.
     * The bytes are decoded with the encoding type that method reports.
     */
    private byte[] getTimedMetadata_Data(int nType, String TagID) {
        byte[] buffer = null;
        NexID3TagText tagdata = null;

        if (mTimedMetadata == null)
            return null;

        NexLog.d(LOG_TAG, "getTimedMetadata( nType : " + nType + " TagID : " + TagID + " )");

        try {
            switch (nType) {
                case 0:
                    tagdata = mTimedMetadata.getTitle();
                    break;
                case 1:
                    tagdata = mTimedMetadata.getAlbum();
                    break;
                case 2:
                    tagdata = mTimedMetadata.getArtist();
                    break;
                case 4:
                    tagdata = mTimedMetadata.getGenre();
                    break;
                case 6:
                    tagdata = mTimedMetadata.getTrackNumber();
                    break;
                case 7:
                    tagdata = mTimedMetadata.getYear();
                    break;
                case 9:
                    tagdata = mTimedMetadata.getPrivateFrame();
                    break;
                case 10:
                    tagdata = mTimedMetadata.getComment();
                    break;
                case 12:
                    ArrayList<NexID3TagText> arrExtraData = mTimedMetadata.getArrExtraData();
                    if (arrExtraData != null) {
                        for (int i = 0; i < arrExtraData.size(); i++) {
                            NexID3TagText tagText = arrExtraData.get(i);
                            String TxID = new String(tagText.getExtraDataID(), 0, tagText.getExtraDataID().length,
                                    tagText.getEncodingTypeName());
                            if (TagID.equals(TxID)) {
                                tagdata = tagText;
                                break;
                            }
                        }
                    }
                    break;

                case 11:
                    tagdata = mTimedMetadata.getText();
                    break;
            }
        } catch (Throwable e) {
            NexLog.d(LOG_TAG, "Exception - onTimedMetaRenderRender() : " + e.getMessage());
        }

        if (tagdata != null && tagdata.getTextData() != null) {
            buffer = tagdata.getTextData();
        }
        return buffer;
    }

    private byte[] getCurrentSubtitleByteArray() {
        return mCurrentSubtitleData;
    }

    /**
     * mCurrentSubtitleData is null before the first byte-array caption and after an unknown
     * caption type, and then this throws NullPointerException; check getCurrentSubtitleByteArray
     * first.
     */
    private int getCurrentSubtitleDataLength() {
        return mCurrentSubtitleData.length;
    }

    private int getCurrentSubtitleStartTime() {
        return mCurrentSubtitleStartTime;
    }

    private int getCurrentSubtitleRemoveTime() {
        return mCurrentSubtitleRemoveTime;
    }

    private int getCurrentSubtitleEndTime() {
        return mCurrentSubtitleEndTime;
    }

    private int getCurrentSubtitleEncodingType() {
        return mCurrentSubtitleEncodingType;
    }
    private String getCurrentSubtitleString() {
        if(mCurrentSubtitleString==null){
            NexLog.d(LOG_TAG, "subtitleString is null");
        }
        return mCurrentSubtitleString;
    }
    /**
     * Tells which of the string or byte-array getters holds the current caption, following the
     * switch in onTextRenderRender.
     */
    private int getCurrentSubtitleType() {
        return mCurrentSubtitleType;
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first. The do-while runs twice per
     * byte, and the second pass switches half to the low nibble. For the byte 0xAF (stored as
     * -81), the unsigned shift and mask give 0xA, then 0xF, so "af" is appended. An empty array
     * gives "".
     */
    private String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            int half = (b >>> 4) & 0x0F;
            int twoHalf = 0;
            do {
                buf.append((0 <= half) && (half <= 9) ? (char) ('0' + half)
                        : (char) ('a' + (half - 10)));
                half = b & 0x0F;
            } while (twoHalf++ < 1);
        }
        return buf.toString();
    }

    /**
     * Builds the signature text by joining the optional header values that are present, in a fixed
     * order (gamecode, pid, system-id, content-id, content-type), then the secret, the timestamp
     * header and the Base64 license data. Its SHA-1 digest comes back as 40 hex characters, or ""
     * if SHA-1 is unavailable. Java joins a missing secret or timestamp as the text "null".
     */
    private String generateHashForAlticast(String licenseData) {
        String msg = "";
        String hash = "";

        if (optionalHeaders.containsKey("license-gamecode"))
            msg = msg + optionalHeaders.get("license-gamecode");

        if (optionalHeaders.containsKey("license-pid"))
            msg = msg + optionalHeaders.get("license-pid");

        if (optionalHeaders.containsKey("license-system-id"))
            msg = msg + optionalHeaders.get("license-system-id");

        if (optionalHeaders.containsKey("license-content-id"))
            msg = msg + optionalHeaders.get("license-content-id");

        if (optionalHeaders.containsKey("license-content-type"))
            msg = msg + optionalHeaders.get("license-content-type");

        msg = msg + mAlticastSecret;
        msg = msg + optionalHeaders.get("license-timestamp");
        msg = msg + licenseData;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // getBytes() uses the platform default charset, so the digest depends on it for
            // non-ASCII header values.
            md.update(msg.getBytes(), 0, msg.getBytes().length);
            byte[] sha1hash = md.digest();
            hash = convertToHex(sha1hash);
        } catch (NoSuchAlgorithmException e) {
            NexLog.e(LOG_TAG, "SHA1 error : " + e.toString());
        }

        return hash;
    }

    /**
     * Empty input changes nothing; a non-empty one also marks the next opens as DRM content.
     */
    private void setKeyServerUri(String keyServer) {

        if (!TextUtils.isEmpty(keyServer)) {

            mKeyServer = keyServer;
            mIsDRMContent = true;
        }

    }

    /**
     * Always returns the wvcert path under the app files directory; it is created only when
     * nothing exists there, and errors are logged without stopping the caller.
     */
    private String setDRMFolder() {
        String Drmfolder = currentActivity.getFilesDir().getAbsolutePath() + "/wvcert";
        NexLog.d(LOG_TAG, "Set DRM Folder Path : " + Drmfolder);

        File f = new File(Drmfolder);
        try {
            if (!f.isDirectory() && !f.isFile()) {
                NexLog.d(LOG_TAG, "make DRM cache folder: " + Drmfolder);
                f.mkdirs();
            }
        } catch (Exception e) {
            NexLog.e(LOG_TAG, "Set DRM Folder Path : " + e.getMessage());
            e.printStackTrace();
        }
        return Drmfolder;
    }

    /**
     * Builds a fresh DRM manager for the next open, with persistent mode 3 when the license cache
     * is on and 0 otherwise. A listener supplied through mLicenseRequestListener wins; otherwise,
     * when a secret is set, a listener signs each request. Only when initDRMManager returns 0 are
     * DRM logs enabled and the player's media DRM property (215) set to 2; other results are only
     * logged.
     */
    private void setdrm() {

        NexLog.d(LOG_TAG, "DRM module is created");

        int iPersistent = 0;
        if (mUseLicenseCache) {
            iPersistent = 3;
        }

        mNexWVDRM = new NexWVDRM();
        mNexWVDRM.setLicenseRequestTimeout(mLicenseRequestTimeout);

        String srCachePath = setDRMFolder();

        // Headers are sent up front only when some exist; the signing listener sends the map again
        // with the signature added.
        if ((optionalHeaders != null) && (optionalHeaders.size() > 0)) {
            mNexWVDRM.setNexWVDrmOptionalHeaderFields(optionalHeaders);
        }

        if (mLicenseRequestListener == null) {

            if (mAlticastSecret != null) {

                mNexWVDRM.setLicenseRequestListener(new INexDRMLicenseListener() {

                    @Override
                    public byte[] onLicenseRequest(byte[] preLicenseData) {

                        // The empty array is returned after the signature header is added to the
                        // manager's headers.
                        byte[] data = new byte[0];
                        String licenseData = Base64.encodeToString(preLicenseData, Base64.NO_WRAP);

                        String hash = generateHashForAlticast(licenseData);
                        optionalHeaders.put("license-signature", hash);

                        mNexWVDRM.setNexWVDrmOptionalHeaderFields(optionalHeaders);
                        return data;
                    }
                });
            }
        } else {
            mNexWVDRM.setLicenseRequestListener(mLicenseRequestListener);
        }

        String srPath = Util.getEnginePath(currentActivity);
        int result = mNexWVDRM.initDRMManager(srPath, srCachePath, mKeyServer, iPersistent);
        NexLog.d(LOG_TAG, "init DRM result : " + result);

        if (result == 0) {
            mNexWVDRM.enableWVDRMLogs(true);
            if (mNexPlayer != null) {
                mNexPlayer.setProperties(NEXPLAYER_PROPERTY_ENABLE_MEDIA_DRM, 2);
            }

        } else {
            NexLog.d(LOG_TAG, "init DRM is fail : " + result);
        }
    }

    /**
     * Given to the offline store controller as its listener; getDownloadPercentage reads its
     * mDownloadPercentage.
     */
    public NexListenerObject mNexListenerObject = new NexListenerObject();
    public int getDownloadPercentage(){
        if(mNexListenerObject!=null){
            percentageDownload = mNexListenerObject.mDownloadPercentage;
        }
        return percentageDownload;
    }
    /**
     * Stored for downloadStart, which uses it as the DRM key server URL.
     */
    private void downloadKeyServer(String url){
        mStoreKeyServer = url;
    }
    /**
     * Needs a live player. It switches the engine to offline mode and installs the key listener
     * before the store controller exists; the listener uses mStoreController, which is assigned
     * right after, before downloadStart begins the store.
     */
    private void downloadStream(String streamingURL){
        mNexPlayer.setOfflineMode(true, true);
        mNexPlayer.setOfflineKeyListener(new NexPlayer.IOfflineKeyListener() {
            @Override
            public void onOfflineKeyStoreListener(NexPlayer nexPlayer, byte[] keyId) {
                // Key IDs are stored as Base64 text in the store settings; a null key ID is
                // ignored.
                if (keyId != null) {
                    NexLog.d(LOG_TAG, "XXXXX : NexPlayerUnity.java - onOfflineKeyStoreListener keyId : " + Base64.encodeToString(keyId, Base64.DEFAULT));
                    mStoreController.setOfflineStoreSetting(NexOfflineStoreController.NexOfflineStoreSetting.STRING_OFFLINE_KEY_ID, Base64.encodeToString(keyId, Base64.DEFAULT));
                }
            }

            @Override
            public byte[] onOfflineKeyRetrieveListener(NexPlayer player) {
                byte[] offline_key_Id = null;

                // Reads the key ID back from the info file written by the last successful store.
                // Returns null when there is no info file; a missing "Offline_Key_ID" makes
                // getString throw JSONException, which is printed, and null comes back.
                if (mStoreInfoFile != null) {
                    JSONObject jsonObject = NexStoredInfoFileUtils.parseJSONObject(mStoreInfoFile);
                    try {
                        String key_Id = jsonObject.getString("Offline_Key_ID");
                        if (key_Id != null) {
                            offline_key_Id = Base64.decode(key_Id, Base64.DEFAULT);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                return offline_key_Id;
            }

        });

        mStoreController = new NexOfflineStoreController(mNexPlayer, currentActivity.getBaseContext());
        mStoreController.setListener(mNexListenerObject);

        downloadStart(streamingURL);
    }
    /**
     * Store and info folders are fixed here for every download. mStoreTrackBW holds kbps, and bps
     * only while the store is set up: 500 is handed on as 500000 on every call.
     */
    private void downloadStart(String streamingURL){
        mPreferenceData.mCacheFolder = "/sdcard/NexPlayerCache/";
        mPreferenceData.mStoreInfoFolder = "/sdcard/NexPlayerCache/";
        // save bandwidth as bps to mPreferenceData
        mPreferenceData.mStoreTrackBW = mPreferenceData.mStoreTrackBW * 1000;

        mPreferenceData.mEnableMediaDRM = true;
        mPreferenceData.mEnableWVSWDRM = true;
        mPreferenceData.mWidevineDRMServerKey = mStoreKeyServer;
        NexLog.d(LOG_TAG , "XXXXX : NexPlayerUnity.java - downloadStart : wantedURL : " + streamingURL + ", wantedKeyServer : " + mPreferenceData.mWidevineDRMServerKey);
        // Runs the store with the value in bps, then divides it back so the stored value stays in
        // kbps for the next call.
        int errorOnDownloadStart = downloadStart(mStoreController, streamingURL, mPreferenceData);
        mPreferenceData.mStoreTrackBW = mPreferenceData.mStoreTrackBW / 1000;
        if(errorOnDownloadStart != PLAYER_ERROR_NONE){
            NexLog.d(LOG_TAG, "XXXXX : NexPlayerUnity.java - errorOnDownloadStart : " + NexErrorCode.fromIntegerValue(errorOnDownloadStart));
        }
    }
    /**
     * Sends every store setting to the controller, then starts the store. The cache folder is
     * derived from the cache root, the content title and the bandwidth. Both DRM branches read the
     * mPreferenceData field, not the preferenceData argument. drmType gets bit 1 for media DRM and
     * bit 2 for software DRM when the SDK type is DEFAULT or VM, so the call from
     * downloadStart(String) gives 3 on those SDKs and 1 otherwise.
     */
    protected int downloadStart(NexOfflineStoreController storeController, String streamingURL, NexPreferenceData preferenceData) {
        String cacheFolder = NexFileIO.getCacheFolderPath(preferenceData.mCacheFolder, NexFileIO.getContentTitle(streamingURL), preferenceData.mStoreTrackBW);
        NexLog.d(LOG_TAG, "XXXXX : NexPlayerUnity.java - cacheFolder : " + cacheFolder);

        // make offline store options
        storeController.setOfflineStoreSetting(NexOfflineStoreSetting.INTEGER_BANDWIDTH, preferenceData.mStoreTrackBW);
        storeController.setOfflineStoreSetting(NexOfflineStoreSetting.INTEGER_AUDIO_STREAM_ID, preferenceData.mStoreStreamIDAudio);
        storeController.setOfflineStoreSetting(NexOfflineStoreSetting.INTEGER_AUDIO_TRACK_ID, preferenceData.mStoreTrackIDAudio);
        storeController.setOfflineStoreSetting(NexOfflineStoreSetting.INTEGER_VIDEO_STREAM_ID, preferenceData.mStoreStreamIDVideo);
        storeController.setOfflineStoreSetting(NexOfflineStoreSetting.INTEGER_TEXT_STREAM_ID, preferenceData.mStoreStreamIDText);
        storeController.setOfflineStoreSetting(NexOfflineStoreSetting.INTEGER_CUSTOM_ATTRIBUTE_ID, preferenceData.mStoreStreamIDCustomAttr);
        storeController.setOfflineStoreSetting(NexOfflineStoreSetting.STRING_PREFER_LANGUAGE_AUDIO, preferenceData.mStorePrefLanguageAudio);
        storeController.setOfflineStoreSetting(NexOfflineStoreSetting.STRING_PREFER_LANGUAGE_TEXT, preferenceData.mStorePrefLanguageText);
        storeController.setOfflineStoreSetting(NexOfflineStoreSetting.STRING_STORE_PATH, cacheFolder);
        // set settings for DRM
        String setDRMServerKey = "";
        int drmType = 0;
        // An NxbInfo of type "mediadrm" overrides the key server with its first extra value.
        if (mPreferenceData.mEnableMediaDRM) {
            setDRMServerKey = mPreferenceData.mWidevineDRMServerKey;
            if (mNxbInfo != null) {
                if (mNxbInfo.getType().equals("mediadrm")) {
                    setDRMServerKey = mNxbInfo.getExtra(0);
                }
            }
            NexLog.d(LOG_TAG, "XXXXX : NexPlayerUnity.java - setNexMediaDrmKeyServerUri ( " + setDRMServerKey + " )");
            storeController.setOfflineStoreSetting(NexOfflineStoreSetting.STRING_MEDIA_DRM_KEY_SERVER_URL, setDRMServerKey);
            drmType = 1;
        }

        // Writes the same key-server setting again, so on DEFAULT and VM SDKs this value,
        // including an override for "wvdrm" or "mediadrm" NxbInfo, is the one that stays.
        if (mPreferenceData.mEnableWVSWDRM) {
            if ((NexSDKType.DEFAULT == NexPlayer.getSDKType()) || (NexSDKType.VM == NexPlayer.getSDKType())) {
                setDRMServerKey = mPreferenceData.mWidevineDRMServerKey;
                if (mNxbInfo != null) {
                    if (mNxbInfo.getType().equals("wvdrm") || mNxbInfo.getType().equals("mediadrm")) {
                        setDRMServerKey = mNxbInfo.getExtra(0);
                    }
                }
                NexLog.d(LOG_TAG, "XXXXX : NexPlayerUnity.java - setNexWVKeyServerUri ( " + setDRMServerKey + " )");
                storeController.setOfflineStoreSetting(NexOfflineStoreSetting.STRING_MEDIA_DRM_KEY_SERVER_URL, setDRMServerKey);
                drmType |= 2;
            }
        }
        NexLog.d(LOG_TAG, "XXXXX : NexPlayerUnity.java - OfflineStoreSettings : " + preferenceData.mStoreTrackBW + ", " + preferenceData.mStoreStreamIDAudio + ", " + preferenceData.mStoreTrackIDAudio + ", "
                + preferenceData.mStoreStreamIDVideo + ", " + preferenceData.mStoreStreamIDText + ", " + preferenceData.mStoreStreamIDCustomAttr + ", " + preferenceData.mStorePrefLanguageAudio + ", "
                + preferenceData.mStorePrefLanguageText + ", " + drmType + ", " + setDRMServerKey + ", " + cacheFolder);
        storeController.setOfflineStoreSetting(NexOfflineStoreSetting.INTEGER_DRM_TYPE, drmType);
        // make storeinfo file path
        String storeInfoFile = preferenceData.mStoreInfoFolder + NexFileIO.makeUniqueStoreInfoFileName(preferenceData.mStoreInfoFolder, streamingURL, preferenceData.mStoreTrackBW);
        // start Store!!!
        int result = storeController.startOfflineStore(streamingURL, storeInfoFile, preferenceData.mUseUDP ? 1 : 0);
        // Only a result of 0 records the info file path, so after a failed start the key retrieve
        // listener keeps reading the previous file, if any.
        if (result == 0) {
            mStoreInfoPath = storeInfoFile;
            mStoreInfoFile = new File(storeInfoFile);
        }
        NexLog.d(LOG_TAG, "XXXXX : NexPlayerUnity.java - startOfflineStore result v1 : " + result + " mStoreInfoPath : " + mStoreInfoPath);
        return result;
    }

    /**
     * Marks the content as DRM so openPlayer creates a DRM manager before opening the stored
     * stream.
     */
    private void playOffline(String streamingURL){
        mIsDRMContent = true;
        NexLog.d(LOG_TAG, "XXXXX : NexPlayerUnity.java - Starting offline playback : " + streamingURL + ", " + mIsDRMContent);
        openPlayer(streamingURL);
    }
    /**
     * Runs on the executor, so it returns at once and the open finishes later. A DRM manager is
     * created first when needed, then any previous content is closed, then the open is issued. The
     * result arrives through onAsyncCmdComplete, which fetches content info and starts playback.
     * Exceptions, including one from a missing player, become a PLAYER_ERROR_INIT error event.
     */
    private void openPlayer(final String urlPath) {
        Runnable command = new Runnable() {
            @Override
            public void run() {
                int result = 0;
                NexLog.d(LOG_TAG, "Content Uri : " + urlPath);
                try {
                    if (true == mIsDRMContent) {
                        setdrm();
                    }

                    mCurrentPath = urlPath;
                    mPlayerState = PLAYER_FLOW_STATE.START_PLAY;

                    if (mNexPlayer != null) {
                        if (mAESKeyFuncPtr != 0) {
                            mNexPlayer.setAESKeyCallback(mAESKeyFuncPtr);
                        }
                        // The manager setdrm just made belongs to the new content, so closePlayer
                        // must not release it.
                        NexWVDRM drm = mNexWVDRM;
                        // Kept aside so closePlayer does not release it; closeInternal still
                        // releases an older manager only if one is present, which is not the case
                        // here.
                        mNexWVDRM = null;
                        closePlayer();
                        mNexWVDRM = drm;
                    }

                    // Anything not starting with "http" (which also covers "https") is opened as a
                    // local path, and a non-zero result is reported at once through onError; for
                    // URLs the result is not checked here and failures arrive through the async
                    // callback.
                    if (!mCurrentPath.startsWith("http")) {
                        result = mNexPlayer.open(mCurrentPath, null, null, 0, 1);
                        if (result != 0){
                            mEventReceiver.onError(mNexPlayer, NexErrorCode.fromIntegerValue(result));
                        }
                    } else {
                        result = mNexPlayer.open(mCurrentPath, null, null, 1, 0);
                    }

                } catch (Exception e) {
                    if (mNexPlayer == null) {
                        NexLog.e(LOG_TAG, "mNexPlayer is null");
                    }

                    if (mCurrentPath.length() == 0) {
                        NexLog.e(LOG_TAG, "Media URL/path not set for playback");
                    }

                    NexLog.e(LOG_TAG, "Exception occurred when player is opend : " + e.getMessage());
                    mEventReceiver.onError(mNexPlayer, NexErrorCode.PLAYER_ERROR_INIT);
                }
            }
        };

        executorService.execute(command);
    }

    /**
     * Uses the same expansion-file path parsing as setSubtitleFD. Unlike openPlayer, it does not
     * close a previous open first. Exceptions, including a null descriptor when the expansion file
     * is missing, end in the error event, as in openPlayer.
     */
    private void openFD(final String filePath) {
        Runnable command = new Runnable() {
            @Override
            public void run() {
                NexLog.d(LOG_TAG, "AssetFile Name : " + filePath);

                // Returns without queueing any event when there is no player.
                if (mNexPlayer == null) {
                    NexLog.d(LOG_TAG, "mNexPlayer is null");
                    return;
                }
                if (true == mIsDRMContent) {
                    setdrm();
                }
                try {
                    AssetFileDescriptor fd = null;

                    if (filePath.contains(currentActivity.getBaseContext().getPackageName() + ".obb!")) {
                        String[] apkSplit = filePath.split(currentActivity.getBaseContext().getPackageName() + ".obb!/");
                        String apkPath = apkSplit[apkSplit.length - 1];

                        int mainVer = 0;
                        int patchVer = 0;

                        String[] mainSplit = apkSplit[0].split("/");
                        String mainPatch = mainSplit[mainSplit.length - 1];
                        String[] mainpatchSplit = mainPatch.split("\\.");

                        if (mainpatchSplit[0].equals("main")) {
                            mainVer = Integer.parseInt(mainpatchSplit[1]);
                        } else {
                            patchVer = Integer.parseInt(mainpatchSplit[1]);
                        }
                        ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(
                                currentActivity.getBaseContext(), mainVer, patchVer);

                        if (expansionFile != null) {
                            fd = expansionFile.getAssetFileDescriptor(apkPath);
                        }
                    } else {
                        fd = currentActivity.getBaseContext().getAssets().openFd(NexUtil.getAssetFilePath(filePath));
                    }
                    // The AES callback is set after the descriptor is resolved, just before
                    // openFD.
                    if (mNexPlayer != null && mAESKeyFuncPtr != 0) {
                        mNexPlayer.setAESKeyCallback(mAESKeyFuncPtr);

                    }

                    mNexPlayer.openFD(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } catch (Exception e) {
                    NexLog.d(LOG_TAG, "Open FD Error" + e.getMessage());
                    mEventReceiver.onError(mNexPlayer, NexErrorCode.PLAYER_ERROR_INIT);
                }
            }
        };

        executorService.execute(command);
    }

    /**
     * Issues start only in engine state 2 and outside the error states of mPlayerState. startPoint
     * is passed straight to the engine; an open's completion already calls start itself.
     */
    private void startPlayer(int startPoint) {
        NexLog.d(LOG_TAG, "StartPlay");
        if (mNexPlayer.getState() == 2
                && !(mPlayerState == PLAYER_FLOW_STATE.BEGINNING_OF_ONERROR || mPlayerState == PLAYER_FLOW_STATE.END_OF_ONERROR)) {
            NexLog.d(LOG_TAG, "StartPlay Called");
            mNexPlayer.start(startPoint);
        }
    }
    /**
     * Releases the texture program first, so setTextureFromUnity must run again before frames can
     * be drawn. The engine part only runs when a player and an Activity exist. Dropping
     * mABRController with the player makes the next setProperties build one for the new player.
     * Clearing mSurfaceTexture also makes the next setPlayer() rebuild instead of reporting that a
     * player already exists.
     */
    private void shutDownPlayer()  {
        NexLog.d(LOG_TAG, "shutDownPlayer");
        if(mTextureProgram!=null){
            mTextureProgram.destoryFBO();
            mTextureProgram = null;
        }
        mSurfaceTexture = null;
        if(mNexPlayer==null||currentActivity==null){

        }else {
            if (mNexPlayer.getState() > STATE_STOP) {
                mNexPlayer.stop();
                mNexPlayer.close();
            }
            if(mNexWVDRM!=null){
                mNexWVDRM.releaseDRMManager();
            }
            mNexPlayer.release();
            mNexPlayer = null;
            mABRController = null;
            NexLog.d(LOG_TAG, "mNexPlayer release : ");
            mVideoView.release();
            mNexALFactory.release();
            mNexALFactory = null;
            NexLog.d(LOG_TAG, "mNexALFactory release : ");
            eventQueue.clear();
        }
    }
    /**
     * Unity should check this before getAsyncCmdType, since an empty queue there also yields the
     * error type.
     */
    private boolean checkQueueIsEmpty() {
        if (eventQueue == null || eventQueue.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes one event and keeps it in polledEvent for the value getters. On an empty queue it
     * returns the error event type with polledEvent null, and the getters then return 0, 23 and 0.
     * Checking checkQueueIsEmpty first tells a real error event from an empty queue.
     */
    private int getAsyncCmdType() {
        int eventType = 0;

        if (eventQueue != null) {
            NexPlayerAsyncEvent event = eventQueue.poll();
            polledEvent = event;

            if (event != null) {
                eventType = event.type;
            } else {
                eventQueue.clear();
                eventType = NexPlayerUnityEvent.NEXUNITY_EVENT_ERROR;
            }
        }
        return eventType;
    }

    private int getAsyncCmdResult() {
        return (polledEvent != null) ? polledEvent.result : 0;
    }

    private int getAsyncCmdParam1() {
        return (polledEvent != null) ? polledEvent.param1 : 23;
    }

    private int getAsyncCmdVal() {
        return (polledEvent != null) ? polledEvent.command : 0;
    }

    /**
     * Needs the SurfaceTexture and a current EGL context on the calling thread, so it must be
     * called from Unity's render thread. updateTexImage latches the newest decoded frame, and the
     * frame is drawn into the Unity texture with the placement matrix, the SurfaceTexture's
     * texture matrix and the viewport size.
     */
    private void updateFrame() {

        if (mSurfaceTexture == null) {
            NexLog.d(LOG_TAG, "It must be set to Surface");
            return;
        }

        EGL10 tempEgl = (EGL10)EGLContext.getEGL();
        if (tempEgl.eglGetCurrentContext().equals(EGL10.EGL_NO_CONTEXT)) {
            NexLog.d(LOG_TAG, "It it not set up GL correctly");
            return;
        }

        if (mUpdateST) {
            mSurfaceTexture.updateTexImage();
            // A matching timestamp means updateTexImage brought no new frame; it is only logged
            // and the old frame is copied again.
            if (mSurfaceTexture.getTimestamp() == lastSurfaceTexTimestamp) {
                NexLog.d(LOG_TAG, "It it previus frame");
            }
            lastSurfaceTexTimestamp = mSurfaceTexture.getTimestamp();

            mSurfaceTexture.getTransformMatrix(texMatrix);
            mTextureProgram.copyFrameToTexture(mTransMatrix, texMatrix,mViewPortWidth,mViewPortHeight);

        }
    }

    /*
     * event listener
     */
    @SuppressWarnings("deprecation")
    protected void addEventReceiver() {
        // Create an NexEventReceiver object
        mEventReceiver = new NexEventReceiver() {

            // Events for the end of content, buffering, time, captions, timed metadata, content
            // info updates, successful async commands and errors become queued events; the other
            // callbacks are empty. Handlers can read mNexPlayer directly because the receiver is
            // registered on that same player.
            @Override
            public void onEndOfContent(NexPlayer mp) {
                NexPlayerAsyncEvent asyncEvent = new NexPlayerAsyncEvent(NexPlayerUnityEvent.NEXUNITY_EVENT_END_OF_CONTENT, 0, 0, 0);
                eventQueue.add(asyncEvent);
            }

            @Override
            public void onAsyncCmdComplete(NexPlayer mp, int cmd, int result, int param1, int param2) {
                NexLog.d(LOG_TAG, "onAsyncCmdComplete : mp : " + mp + " command : " + cmd + ", result : " + result);

                if (result == 0) {
                    NexPlayerAsyncEvent asyncEvent = new NexPlayerAsyncEvent(NexPlayerUnityEvent.NEXUNITY_EVENT_ASYNC_COMPLETE, cmd, result,
                            param1);
                    eventQueue.add(asyncEvent);
                }

                switch (cmd) {
                    case 1:
                    case 2:
                        NexLog.d(LOG_TAG, "onAsyncCmdComplete : OPEN");
                        // After a successful open it refreshes content info and the stream lists,
                        // applies a pending subtitle (the asset descriptor before the path), sends
                        // the first-frame setting and starts from 0. The second argument of start
                        // is true unless autoplay is on.
                        if (result == 0) {
                            mContentInfo = mNexPlayer.getContentInfo();
                            createStreamAndTrack();
                            debugArrayList();
                            if (mAssetSubtitleDescriptor != null) {
                                mNexPlayer.changeSubtitleFD(mAssetSubtitleDescriptor);
                            } else if (mSubtitlePath != null) {
                                mNexPlayer.changeSubtitlePath(mSubtitlePath);
                            }
                            setThumbnail();
                            mNexPlayer.start(0, (mAutoPlay == false));

                        } else {
                            onError(mp, NexErrorCode.fromIntegerValue(result));
                        }

                        break;

                    case 9:
                        NexLog.d(LOG_TAG, "onAsyncCmdComplete : PAUSE");
                        break;

                    case 8:
                        NexLog.d(LOG_TAG, "onAsyncCmdComplete : Stop");
                        break;

                    case 11:
                        NexLog.d(LOG_TAG, "onAsyncCmdComplete : SEEK");
                        break;

                    case 15:
                        NexLog.d(LOG_TAG, "onAsynCmdComplete : Set ExtSubtitle");
                        break;

                    case 49:
                        NexLog.d(LOG_TAG, "onAsyncCmdComplete : SET_MEDIA_STREAM");
                        // Reloads content info so the current stream IDs read by the stream
                        // setters follow the change.
                        if (result == 0) {
                            mContentInfo = mNexPlayer.getContentInfo();
                        } else {
                            onError(mp, NexErrorCode.fromIntegerValue(result));
                        }
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onBufferingBegin(NexPlayer mp) {
                // The three buffering callbacks share one event type and differ in their first two
                // values: 0 and 0 at the beginning, 1 and the percent while buffering, 2 and 100
                // at the end.
                NexPlayerAsyncEvent asyncEvent = new NexPlayerAsyncEvent(NexPlayerUnityEvent.NEXUNITY_EVENT_BUFFERING, 0, 0, 0);
                eventQueue.add(asyncEvent);

            }

            @Override
            public void onBufferingEnd(NexPlayer mp) {

                NexPlayerAsyncEvent asyncEvent = new NexPlayerAsyncEvent(NexPlayerUnityEvent.NEXUNITY_EVENT_BUFFERING, 2, 100, 0);
                eventQueue.add(asyncEvent);

            }

            @Override
            public void onBuffering(NexPlayer mp, int nPercent) {
                NexPlayerAsyncEvent asyncEvent = new NexPlayerAsyncEvent(NexPlayerUnityEvent.NEXUNITY_EVENT_BUFFERING, 1, nPercent, 0);
                eventQueue.add(asyncEvent);

            }

            @Override
            public void onAudioRenderCreate(NexPlayer mp, int sampleRate, int channels) {

            }

            @Override
            public void onAudioRenderDelete(NexPlayer mp) {

            }

            @Override
            public void onAudioRenderPrepared(NexPlayer mp) {

            }

            @Override
            public void onDataInactivityTimeOut(NexPlayer mp) {

            }

            @Override
            public void onDateRangeData(NexPlayer mp, NexDateRangeData[] data) {

            }

            @Override
            public void onDownloaderAsyncCmdComplete(NexPlayer mp, int cmd, int result, int percentage) {

            }

            @Override
            public void onDownloaderError(NexPlayer mp, int errorCode, int param) {

            }

            @Override
            public void onDownloaderEventBegin(NexPlayer mp, int downloaderPriority, int eventState) {

            }

            @Override
            public void onDownloaderEventComplete(NexPlayer mp, int downloaderPriority) {

            }

            @Override
            public void onDownloaderEventProgress(NexPlayer mp, int downloaderPriority, int flog,
                                                  long acumulatedDataSize, long totalDataSize) {

            }

            @Override
            public void onDownloaderEventState(NexPlayer mp, int downloaderPriority, int eventState) {

            }

            @Override
            public void onError(NexPlayer mp, NexErrorCode errCode) {
                NexLog.e(LOG_TAG, "onError: " + errCode);
                if (mPlayerState == PLAYER_FLOW_STATE.BEGINNING_OF_ONERROR) {
                    return;
                } else {
                    mPlayerState = PLAYER_FLOW_STATE.BEGINNING_OF_ONERROR;
                }

                // A code that maps to no constant arrives as null and is queued as -1.
                NexPlayerAsyncEvent asyncEvent = new NexPlayerAsyncEvent(NexPlayerUnityEvent.NEXUNITY_EVENT_ERROR,
                        errCode == null ? -1 : errCode.getIntegerCode(), 0, 0);
                eventQueue.add(asyncEvent);

                if (errCode == null) {
                    NexLog.d(LOG_TAG, "onError : Unknown Error Occured with Invalid errorcode object");
                    return;
                }

                switch (errCode.getCategory()) {
                    case API:
                    case BASE:
                    case NO_ERROR:
                    case INTERNAL:
                        NexLog.d(LOG_TAG,
                                "An internal error occurred while attempting to open the media: " + errCode.name());
                        break;

                    case AUTH:
                        NexLog.d(
                                LOG_TAG,
                                "You are not authorized to view this content, or it was not possible to verify your authorization, for the following reason:\n\n"
                                        + errCode.getDesc());
                        break;

                    case CONTENT_ERROR:
                        NexLog.d(LOG_TAG,
                                "The content cannot be played back, probably because of an error in the format of the content (0x"
                                        + Integer.toHexString(errCode.getIntegerCode()) + ": " + errCode.name() + ").");
                        break;

                    case NETWORK:
                        NexLog.d(
                                LOG_TAG,
                                "The content cannot be played back because of a problem with the network.  This may be temporary, and trying again later may resolve the problem.\n\n("
                                        + errCode.getDesc() + ")");
                        break;

                    case NOT_SUPPORT:
                        NexLog.d(LOG_TAG,
                                "The content cannot be played back because it uses a feature which is not supported by NexPlayer.\n\n("
                                        + errCode.getDesc() + ")");
                        break;

                    case GENERAL:
                        NexLog.d(LOG_TAG, "The content cannot be played back for the following reason:\n\n"
                                + errCode.getDesc());
                        break;

                    case PROTOCOL:
                        NexLog.d(LOG_TAG,
                                "The content cannot be played back because of a protocol error.  This may be due to a problem with the network or a problem with the server you are trying to access.  Trying again later may resolve the problem.\n\n("
                                        + errCode.name() + ")");
                        break;

                    case DOWNLOADER:
                        NexLog.d(LOG_TAG, "Download has the problem\n\n(" + errCode.name() + ")");
                        break;

                    case SYSTEM:
                        NexLog.d(LOG_TAG, "SYSTEM has the problem\n\n(" + errCode.name() + ")");
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onHTTPRequest(NexPlayer mp, String request) {
            }

            @Override
            public void onHTTPResponse(NexPlayer mp, String response) {
            }

            @Override
            public String onModifyHttpRequest(NexPlayer mp, int type, Object data) {
                return null;
            }

            @Override
            public void onPauseSupervisionTimeOut(NexPlayer mp) {

            }

            @Override
            public void onPictureTimingInfo(NexPlayer mp, NexPictureTimingInfo[] pictureTiming) {

            }

            @Override
            public void onProgramTime(NexPlayer mp, String value, long timestamp) {

            }

            @Override
            public void onRTSPCommandTimeOut(NexPlayer mp) {

            }

            @Override
            public void onRecording(NexPlayer mp, int id, int nState) {

            }

            @Override
            public void onRecordingEnd(NexPlayer mp, int id) {
            }

            @Override
            public void onRecordingErr(NexPlayer mp, int id) {

            }

            @Override
            public void onSessionData(NexPlayer mp, NexSessionData[] data) {

            }

            @Override
            public void onSignalStatusChanged(NexPlayer mp, int err, int percent) {

            }

            @Override
            public void onStartAudioTask(NexPlayer mp) {

            }

            @Override
            public void onStartVideoTask(NexPlayer mp) {

            }

            @Override
            public void onStateChanged(NexPlayer mp, int nPreState, int nCurState) {
            }

            @Override
            public void onTextRenderInit(NexPlayer mp, int TextMedia) {
            }

            // Times come from the caption's time array: start from the first entry, end from the
            // second, and remove time again from the first. The caption type decides whether the
            // byte array or the string is filled, and an unknown type clears both. An exception is
            // printed and no TEXT_RENDER event is queued for that caption.
            @Override
            public void onTextRenderRender(NexPlayer mp, int TextID, NexClosedCaption pData) {

                try {
                    mCurrentSubtitleStartTime = pData.getCaptionTime()[0];
                    mCurrentSubtitleEndTime = pData.getCaptionTime()[1];
                    mCurrentSubtitleRemoveTime = pData.getCaptionTime()[0];
                    mCurrentSubtitleEncodingType = pData.getEncodingType();
                    mCurrentSubtitleType = pData.getCaptionType();

                    switch(mCurrentSubtitleType){
                        case 2:
                        case 3:
                        case 4:
                            mCurrentSubtitleData = pData.getTextData();
                            break;
                        // This type is read through getTextStringForWebVTT, so Unity takes it from
                        // getCurrentSubtitleString while the byte array keeps the previous
                        // caption's data.
                        case 1342177281:
                            mCurrentSubtitleString = pData.getTextStringForWebVTT();
                            break;

                        case 1342177282:
                            mCurrentSubtitleData = pData.getTextDataforTTML();
                            break;

                        case 1342177280:
                            mCurrentSubtitleData = pData.getTextDataFor3GPPTT();
                            break;

                        case 1342177296:
                        case 1342177297:
                        case 1342177298:
                            mCurrentSubtitleString = pData.getString();
                            break;

                        default:
                            mCurrentSubtitleData = null;
                            mCurrentSubtitleString = null;
                            break;
                    }
                    NexPlayerAsyncEvent asyncEvent = new NexPlayerAsyncEvent(NexPlayerUnityEvent.NEXUNITY_EVENT_TEXT_RENDER, 0, 0, 0);
                    eventQueue.add(asyncEvent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onStatusReport(NexPlayer mp, int statusCode, int reserved) {
                // Only status 9 is handled: the content info is reloaded and Unity is told through
                // UPDATE_CONTENT_INFO.
                switch (statusCode) {
                    case 9:
                        mContentInfo = mNexPlayer.getContentInfo();

                        NexPlayerAsyncEvent asyncEvent = new NexPlayerAsyncEvent(NexPlayerUnityEvent.NEXUNITY_EVENT_UPDATE_CONTENT_INFO, 0, 0,
                                0);
                        eventQueue.add(asyncEvent);
                        break;
                }
            }

            @Override
            public void onTime(NexPlayer mp, int currentTime) {

                // One TIME event per engine tick carries the current position in its first value.
                NexPlayerAsyncEvent asyncEvent = new NexPlayerAsyncEvent(NexPlayerUnityEvent.NEXUNITY_EVENT_TIME, currentTime, 0, 0);
                eventQueue.add(asyncEvent);
            }

            @Override
            public void onTimedMetaRenderRender(NexPlayer mp, NexID3TagInformation metadata) {
                // Only the latest metadata is kept; Unity should read it with the getTimedMetadata
                // methods when the event arrives, before the next one replaces it.
                mTimedMetadata = metadata;
                NexPlayerAsyncEvent asyncEvent = new NexPlayerAsyncEvent(NexPlayerUnityEvent.NEXUNITY_EVENT_TIMED_METADATA_RENDER, 0, 0, 0);
                eventQueue.add(asyncEvent);
            }

            @Override
            public void onTimeshift(NexPlayer mp, int currentTime, int totalTime) {

            }

            @Override
            public void onTimeshiftErr(NexPlayer mp, int errorCode) {

            }

            @Override
            public void onVideoRenderCapture(NexPlayer mp, int width, int height, int bufferType, Object data) {

            }

            @Override
            public void onVideoRenderCreate(NexPlayer mp, int videoWidth, int videoHeight, Object layerInfo) {
            }

            @Override
            public void onVideoRenderDelete(NexPlayer mp) {

            }

            @Override
            public void onVideoRenderPrepared(NexPlayer mp) {

            }
            @Override
            public void onVideoRenderRender(NexPlayer mp) {

            }
        };
        // Registers on the current mNexPlayer, so this must run after the player is created.
        mNexPlayer.addEventReceiver(mEventReceiver);
    }

    /**
     * Maps the two engine encoding codes checked here to UTF-16 and UTF-16LE; every other value,
     * including unknown ones, is treated as UTF-8.
     */
    public String getTextEncodingType(int nEncoding) {

        String strEncodingType;
        if (nEncoding == 268435488) {
            strEncodingType = "UTF-16";
        } else if (nEncoding == 268435456) {
            strEncodingType = "UTF-16LE";
        } else {
            strEncodingType = "UTF-8";
        }

        return strEncodingType;
    }

    /**
     * Logs the ID, name and language of each caption stream after an open, for debugging.
     */
    private void debugArrayList() {

        if (mCaptionStreamList != null) {
            NexLog.d(LOG_TAG, "mCaptionStreamList size : " + mCaptionStreamList.size());
            final int SIZE = mCaptionStreamList.size();
            for (int i = 0; i < SIZE; i++) {
                NexLog.d(LOG_TAG, "mCaptionStreamList id : " + mCaptionStreamList.get(i).getId());
                NexLog.d(LOG_TAG, "mCaptionStreamList name : " + mCaptionStreamList.get(i).getName());
                NexLog.d(LOG_TAG, "mCaptionStreamList language : " + mCaptionStreamList.get(i).getLanguageType());
            }
        }
    }


    /**
     * Runs on the UI thread and reads mContentInfo without a check, so it must come after an open
     * has completed. A text stream that is off (-2) stays off, and video keeps -2 the same way;
     * the engine's answer comes back as async command 49.
     */
    public void setAudioStream(final int id) {
        synchronized (syncObj) {
            currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (mNexPlayer != null) {
                        int nAudioTrack = -1;
                        int nTextStream = -1;
                        int nVideoStream = -1;
                        int nTrackID = -1;

                        nAudioTrack = id;
                        nTextStream = mContentInfo.mCurrTextStreamID == -2 ? -2
                                : nTextStream;
                        nVideoStream = mContentInfo.mCurrVideoStreamID == -2 ? -2
                                : nVideoStream;

                        mNexPlayer.setMediaStream(nAudioTrack, nTextStream, nVideoStream, nTrackID);
                    }
                }
            });
        }
    }

    /**
     * Runs on the executor, so it is ordered after any pending openPlayer. It needs mContentInfo
     * from a completed open; audio and video keep -2 when the content reports -2.
     */
    public void setCaptionStream(final int id) {
        NexLog.d(LOG_TAG, "setCaptionStream set id : " + id);
        Runnable command = new Runnable() {
            @Override
            public void run() {
                if (mNexPlayer != null) {
                    int nAudioTrack = -1;
                    int nTextStream = -1;
                    int nVideoStream = -1;
                    int nTrackID = -1;

                    nAudioTrack = mContentInfo.mCurrAudioStreamID == -2 ? -2 : nAudioTrack;
                    nTextStream = id;
                    nVideoStream = mContentInfo.mCurrVideoStreamID == -2 ? -2 : nVideoStream;

                    mNexPlayer.setMediaStream(nAudioTrack, nTextStream, nVideoStream, nTrackID);

                }
            }
        };
        executorService.execute(command);

    }

    /**
     * Sends the first-frame flag as the raw engine property 60: 1 when mShowFirstFrame is set, 0
     * otherwise.
     */
    private void setThumbnail() {
        mNexPlayer.setProperties(PLAYER_PROPERTY_FirstDisplayVideoFrame, mShowFirstFrame == true ? 1 : 0);
    }

    /**
     * The lists are rebuilt from the current content info after each open; the single stream,
     * track and caption objects are fresh placeholders that the current-stream getters fill on
     * demand.
     */
    private void createStreamAndTrack() {
        mAudioStreamList = StreamHelper.getAudioStreamList(mContentInfo);
        mTrackList = StreamHelper.getTrackList(mContentInfo);
        mCaptionStreamList = StreamHelper.getCaptionStreamList(mContentInfo);
        mAudioStream = new AudioStream();
        mTrack = new Track();
        mCaptionStream = new CaptionStream();
    }


    /**
     * The SurfaceTexture comes from the texture program, so the program must exist when setPlayer
     * runs. The cast relies on the view having been created as the SURFACETEXTURE type. Each frame
     * callback only sets mUpdateST; the copy itself happens in updateFrame on the GL thread.
     */
    private void setupGLProgram() {
        if (mVideoView != null) {
            mSurfaceTexture = mTextureProgram.getSurfaceTexture();
            ((NexSurfaceTextureBinder)mVideoView).setSurfaceTexture(mSurfaceTexture);
            mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    mUpdateST = true;
                }
            });
        }
    }
}
