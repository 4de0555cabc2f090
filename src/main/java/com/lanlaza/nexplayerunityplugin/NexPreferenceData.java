package com.lanlaza.nexplayerunityplugin;

/**
 * Player and offline-store options, as NexPlayerUnity collects them before handing them to the
 * engine. Bandwidths are in bps, except mStoreTrackBW, which holds kbps, and bps only while
 * downloadStart sets up the store. Stream and track ids of -1 leave the choice to the engine.
 */
public class NexPreferenceData {
    public boolean mIsLowLatencyEnabled;
    public int mLowLatencyValue;
    public boolean mIsAutoLowLatencyEnabled;
    public int mBufferTime;
    public int mVideoDisplayWait;
    public int mVideoDisplaySkip;
    public boolean mIsABREnabled;
    public int mMaxBandWidth;
    public int mMinBandWidth;
    public int mAVSyncOffset;
    public boolean mIsTrackdownEnabled;
    public int mTrackdownThreshold;
    public int mStartNearestBW;

    public String mCacheFolder;
    public String mStoreInfoFolder;
    public int mStoreTrackBW;
    public int mStoreStreamIDAudio;
    public int mStoreTrackIDAudio;
    public int mStoreStreamIDVideo;
    public int mStoreStreamIDText;
    public int mStoreStreamIDCustomAttr;
    public String mStorePrefLanguageAudio;
    public String mStorePrefLanguageText;
    public boolean mUseUDP;
    public boolean mEnableMediaDRM;
    public boolean mEnableWVSWDRM;
    public String mWidevineDRMServerKey;

    /**
     * No buffering override, no bandwidth bounds (0), no low latency or trackdown, ABR on, and
     * the engine's choice of every stream and track.
     */
    public void getDefaultPreferenceData() {
        mIsLowLatencyEnabled = false;
        mLowLatencyValue = 0;
        mIsAutoLowLatencyEnabled = false;
        mBufferTime = 0;
        mVideoDisplayWait = 0;
        mVideoDisplaySkip = 0;
        mIsABREnabled = true;
        mMaxBandWidth = 0;
        mMinBandWidth = 0;
        mAVSyncOffset = 0;
        mIsTrackdownEnabled = false;
        mTrackdownThreshold = 0;
        mStartNearestBW = 0;

        mCacheFolder = null;
        mStoreInfoFolder = null;
        mStoreTrackBW = 0;
        mStoreStreamIDAudio = -1;
        mStoreTrackIDAudio = -1;
        mStoreStreamIDVideo = -1;
        mStoreStreamIDText = -1;
        mStoreStreamIDCustomAttr = -1;
        mStorePrefLanguageAudio = "";
        mStorePrefLanguageText = "";
        mUseUDP = false;
        mEnableMediaDRM = false;
        mEnableWVSWDRM = false;
        mWidevineDRMServerKey = null;
    }
}
