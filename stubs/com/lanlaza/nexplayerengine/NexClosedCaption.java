/*
 * Splits subtitle text into blocks at blank lines and makes one cue from each block's first timing
 * line and the lines after it; a block with no timing line gives no cue. The getters then hand
 * back the text as bytes or as a string, by cue type.
 */
package com.lanlaza.nexplayerengine;

import com.lanlaza.nexplayerengine.NexContentReader.EngineException;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the engine stand-in: one subtitle cue of an external SRT or WebVTT file. An SRT cue is
 * text data in the file's encoding (UTF-16 or UTF-16LE by its byte-order mark, else UTF-8); a
 * WebVTT cue is a string.
 */
public class NexClosedCaption {
    public static final int TEXT_TYPE_SRT = 3;
    public static final int TEXT_TYPE_WEBVTT = 1342177281;

    private static final Pattern TIMING = Pattern.compile(
            "((?:\\d+:)?\\d+:\\d+[,.]\\d+)\\s*-->\\s*((?:\\d+:)?\\d+:\\d+[,.]\\d+)");

    private final int mType;
    private final int mStart;
    private final int mEnd;
    private final int mEncodingType;
    private final String mText;

    private NexClosedCaption(int type, int start, int end, int encodingType, String text) {
        mType = type;
        mStart = start;
        mEnd = end;
        mEncodingType = encodingType;
        mText = text;
    }

    public int getCaptionType() {
        return mType;
    }

    public int[] getCaptionTime() {
        return new int[]{mStart, mEnd};
    }

    public int getEncodingType() {
        return mEncodingType;
    }

    public byte[] getTextData() {
        return mType == TEXT_TYPE_SRT ? mText.getBytes(Charset.forName(NexID3TagText.charset(mEncodingType))) : null;
    }

    public String getTextStringForWebVTT() {
        return mType == TEXT_TYPE_WEBVTT ? mText : null;
    }

    public byte[] getTextDataforTTML() {
        return null;
    }

    public byte[] getTextDataFor3GPPTT() {
        return null;
    }

    public String getString() {
        return null;
    }

    /**
     * Reads the cues in file order. A file that starts with WEBVTT or is named .vtt is WebVTT;
     * another is SRT. A file with no cue is a content error.
     */
    static List<NexClosedCaption> parse(byte[] data, String name) throws EngineException {
        int encoding = NexID3TagText.ENCODING_TYPE_UTF8;
        int skip = 0;
        if (data.length >= 2 && (data[0] & 0xff) == 0xfe && (data[1] & 0xff) == 0xff) {
            encoding = NexID3TagText.ENCODING_TYPE_UTF16;
        } else if (data.length >= 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xfe) {
            encoding = NexID3TagText.ENCODING_TYPE_UTF16_LE;
            skip = 2;
        } else if (data.length >= 3 && (data[0] & 0xff) == 0xef && (data[1] & 0xff) == 0xbb && (data[2] & 0xff) == 0xbf) {
            skip = 3;
        }
        String text = new String(data, skip, data.length - skip, Charset.forName(NexID3TagText.charset(encoding)));
        boolean vtt = text.startsWith("WEBVTT") || name.toLowerCase().endsWith(".vtt");
        List<NexClosedCaption> cues = new ArrayList<NexClosedCaption>();
        for (String block : text.split("\r?\n\\s*\r?\n")) {
            String[] lines = block.trim().split("\r?\n");
            for (int i = 0; i < lines.length; i++) {
                Matcher m = TIMING.matcher(lines[i]);
                if (m.find()) {
                    StringBuilder cue = new StringBuilder();
                    for (int j = i + 1; j < lines.length; j++) {
                        cue.append(j > i + 1 ? "\n" : "").append(lines[j]);
                    }
                    cues.add(new NexClosedCaption(vtt ? TEXT_TYPE_WEBVTT : TEXT_TYPE_SRT, millis(m.group(1)),
                            millis(m.group(2)), encoding, cue.toString()));
                    break;
                }
            }
        }
        if (cues.isEmpty()) {
            throw new EngineException(NexPlayer.NexErrorCode.INVALID_MEDIA, "no subtitle cue");
        }
        return cues;
    }

    /**
     * Folds each colon-separated part into seconds: "01:02,500" gives 1*60+2.5 = 62.5 s, so 62500
     * ms.
     */
    private static int millis(String time) {
        String[] parts = time.replace(',', '.').split(":");
        double ms = 0;
        for (String part : parts) {
            ms = ms * 60 + Double.parseDouble(part);
        }
        return (int) Math.round(ms * 1000);
    }
}
