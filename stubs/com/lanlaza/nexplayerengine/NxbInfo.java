package com.lanlaza.nexplayerengine;

import java.util.ArrayList;

/**
 * Part of the engine stand-in: a content description of a DRM type with extra values.
 */
public class NxbInfo {
    private final String mType;
    private final ArrayList<String> mExtra;

    public NxbInfo(String type, ArrayList<String> extra) {
        mType = type;
        mExtra = extra;
    }

    public String getType() {
        return mType;
    }

    public String getExtra(int index) {
        return mExtra.get(index);
    }
}
