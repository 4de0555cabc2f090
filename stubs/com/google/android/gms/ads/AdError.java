package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's error: a code and why.
 */
public class AdError {
    private final int mCode;
    private final String mMessage;

    public AdError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "{ \"Code\": " + mCode + ", \"Message\": \"" + mMessage + "\" }";
    }
}
