package com.lanlaza.nexplayerengine;

import android.content.Context;

/**
 * Part of the engine stand-in: the codec factory a player needs before init. It holds no codecs.
 */
public class NexALFactory {
    private boolean mInitialized;

    public boolean init(Context context, String model, String strRenderMode, int logLevel, int colorDepth) {
        mInitialized = context != null;
        return mInitialized;
    }

    boolean isInitialized() {
        return mInitialized;
    }

    public void release() {
        mInitialized = false;
    }
}
