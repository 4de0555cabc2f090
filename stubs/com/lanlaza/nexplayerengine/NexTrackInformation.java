package com.lanlaza.nexplayerengine;

/**
 * Part of the engine stand-in: one track of a video stream.
 */
public class NexTrackInformation {
    public int mTrackID;
    public int mBandWidth;
    public int mValid;
    public boolean mIFrameTrack;

    NexTrackInformation(int trackID, int bandWidth, int valid, boolean iFrameTrack) {
        mTrackID = trackID;
        mBandWidth = bandWidth;
        mValid = valid;
        mIFrameTrack = iFrameTrack;
    }
}
