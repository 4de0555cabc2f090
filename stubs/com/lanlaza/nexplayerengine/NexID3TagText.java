package com.lanlaza.nexplayerengine;

/**
 * Part of the engine stand-in: a text and its encoding, with the frame id it came from when it is
 * extra data. The id is encoded like the text.
 */
public class NexID3TagText {
    public static final int ENCODING_TYPE_UTF16_LE = 268435456;
    public static final int ENCODING_TYPE_UTF8 = 268435472;
    public static final int ENCODING_TYPE_UTF16 = 268435488;

    private final int mEncodingType;
    private final byte[] mTextData;
    private final byte[] mExtraDataID;

    NexID3TagText(int encodingType, byte[] textData, byte[] extraDataID) {
        mEncodingType = encodingType;
        mTextData = textData;
        mExtraDataID = extraDataID;
    }

    public int getEncodingType() {
        return mEncodingType;
    }

    public byte[] getTextData() {
        return mTextData;
    }

    public byte[] getExtraDataID() {
        return mExtraDataID;
    }

    public String getEncodingTypeName() {
        return charset(mEncodingType);
    }

    static String charset(int encodingType) {
        return encodingType == ENCODING_TYPE_UTF16 ? "UTF-16" : encodingType == ENCODING_TYPE_UTF16_LE ? "UTF-16LE" : "UTF-8";
    }
}
