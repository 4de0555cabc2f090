package com.lanlaza.nexplayerengine;

/**
 * Part of the engine stand-in: what a player tells of the content it opened.
 */
public class NexContentInformation {
    /** 1 audio only, 2 video only, 3 both. */
    public int mMediaType;
    public int mMediaDuration;
    public int mVideoWidth;
    public int mVideoHeight;
    public int mVideoBitRate;
    public int mCurrAudioStreamID;
    public int mCurrVideoStreamID;
    public int mCurrTextStreamID;
    public int mCurrVideoTrackID;
    public int mStreamNum;
    public NexStreamInformation[] mArrStreamInformation;
}
