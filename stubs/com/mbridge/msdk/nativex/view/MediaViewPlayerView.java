package com.mbridge.msdk.nativex.view;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the ad SDK's video player view inside the media view. Nothing is decoded: it
 * plays while it has a video, and keeps which indicators show.
 */
public class MediaViewPlayerView extends View {
    private boolean mPlaying;
    private boolean mHalfLoading;
    private boolean mSoundIndicator;
    private boolean mProgressView;

    public MediaViewPlayerView(Context context) {
        super(context);
    }

    void playVideo(String url) {
        mPlaying = url != null && !url.isEmpty();
    }

    public void showSoundIndicator(boolean show) {
        mSoundIndicator = show;
    }

    public void showProgressView(boolean show) {
        mProgressView = show;
    }

    public boolean halfLoadingViewisVisible() {
        return mHalfLoading;
    }

    public boolean isPlaying() {
        return mPlaying;
    }
}
