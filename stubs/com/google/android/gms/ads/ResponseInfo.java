package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's response information: the id of one load's answer.
 */
public class ResponseInfo {
    private final String mResponseId;

    public ResponseInfo(String responseId) {
        mResponseId = responseId;
    }

    public String getResponseId() {
        return mResponseId;
    }
}
