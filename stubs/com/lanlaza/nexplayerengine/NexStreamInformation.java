package com.lanlaza.nexplayerengine;

import java.nio.charset.StandardCharsets;

/**
 * Part of the engine stand-in: one stream of the content, of type 0 audio, 1 video or 2 text.
 */
public class NexStreamInformation {
    public int mID;
    public int mType;
    public NexID3TagText mName;
    public NexID3TagText mLanguage;
    public int mTrackCount;
    public NexTrackInformation[] mArrTrackInformation = new NexTrackInformation[0];

    NexStreamInformation(int id, int type, String name, String language) {
        mID = id;
        mType = type;
        mName = text(name);
        mLanguage = text(language);
    }

    private static NexID3TagText text(String value) {
        return value == null ? null
                : new NexID3TagText(NexID3TagText.ENCODING_TYPE_UTF8, value.getBytes(StandardCharsets.UTF_8), null);
    }
}
