package com.mbridge.msdk.out;

/**
 * Stand-in for the ad SDK's campaign: where a click leads and the video it plays.
 */
public class Campaign {
    private final String mClickUrl;
    private final String mVideoUrl;

    public Campaign(String clickUrl, String videoUrl) {
        mClickUrl = clickUrl;
        mVideoUrl = videoUrl;
    }

    public String getClickUrl() {
        return mClickUrl;
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }
}
