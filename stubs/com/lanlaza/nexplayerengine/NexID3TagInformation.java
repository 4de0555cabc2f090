package com.lanlaza.nexplayerengine;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

/**
 * Part of the engine stand-in: the frames of an ID3v2.3 or v2.4 tag at the start of a segment.
 * Texts come as UTF-8 (ISO-8859-1 and UTF-8 frames) or UTF-16 (both UTF-16 frame encodings).
 */
public class NexID3TagInformation {
    private NexID3TagText mTitle;
    private NexID3TagText mAlbum;
    private NexID3TagText mArtist;
    private NexID3TagText mGenre;
    private NexID3TagText mTrackNumber;
    private NexID3TagText mYear;
    private NexID3TagText mComment;
    private NexID3TagText mPrivateFrame;
    private NexID3TagText mText;
    private final ArrayList<NexID3TagText> mArrExtraData = new ArrayList<NexID3TagText>();

    public NexID3TagText getTitle() {
        return mTitle;
    }

    public NexID3TagText getAlbum() {
        return mAlbum;
    }

    public NexID3TagText getArtist() {
        return mArtist;
    }

    public NexID3TagText getGenre() {
        return mGenre;
    }

    public NexID3TagText getTrackNumber() {
        return mTrackNumber;
    }

    public NexID3TagText getYear() {
        return mYear;
    }

    public NexID3TagText getComment() {
        return mComment;
    }

    public NexID3TagText getPrivateFrame() {
        return mPrivateFrame;
    }

    public NexID3TagText getText() {
        return mText;
    }

    public ArrayList<NexID3TagText> getArrExtraData() {
        return mArrExtraData;
    }

    /**
     * Null when the data does not begin with a whole ID3v2.3 or v2.4 tag. Frames whose ids are in
     * extraIds also come as extra data.
     */
    static NexID3TagInformation parse(byte[] data, Set<String> extraIds) {
        if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3' || data[3] < 3 || data[3] > 4) {
            return null;
        }
        boolean v4 = data[3] == 4;
        int end = 10 + syncsafe(data, 6);
        if (end > data.length) {
            return null;
        }
        int pos = 10;
        if ((data[5] & 0x40) != 0) {
            pos += v4 ? syncsafe(data, pos) : 4 + int32(data, pos);
        }
        NexID3TagInformation tag = new NexID3TagInformation();
        while (pos + 10 <= end && data[pos] != 0) {
            String id = new String(data, pos, 4, StandardCharsets.ISO_8859_1);
            int size = v4 ? syncsafe(data, pos + 4) : int32(data, pos + 4);
            int body = pos + 10;
            if (size < 0 || body + size > end) {
                return null;
            }
            byte[] frame = Arrays.copyOfRange(data, body, body + size);
            pos = body + size;
            int encoding = frame.length > 0 ? frame[0] : 0;
            NexID3TagText text;
            if (id.startsWith("T") && frame.length > 0) {
                int from = id.equals("TXXX") ? terminator(frame, 1, encoding) : 1;
                text = text(frame, from, encoding, id, extraIds);
            } else if (id.equals("COMM") && frame.length >= 4) {
                text = text(frame, terminator(frame, 4, encoding), encoding, id, extraIds);
            } else if (id.equals("PRIV")) {
                text = raw(Arrays.copyOfRange(frame, terminator(frame, 0, 0), frame.length), id, extraIds);
            } else {
                text = raw(frame, id, extraIds);
            }
            switch (id) {
                case "TIT2": tag.mTitle = text; break;
                case "TALB": tag.mAlbum = text; break;
                case "TPE1": tag.mArtist = text; break;
                case "TCON": tag.mGenre = text; break;
                case "TRCK": tag.mTrackNumber = text; break;
                case "TYER":
                case "TDRC": tag.mYear = text; break;
                case "COMM": tag.mComment = text; break;
                case "PRIV": tag.mPrivateFrame = text; break;
                case "TXXX": tag.mText = text; break;
                default: break;
            }
            if (extraIds.contains(id)) {
                tag.mArrExtraData.add(text);
            }
        }
        return tag;
    }

    private static NexID3TagText text(byte[] frame, int from, int encoding, String id, Set<String> extraIds) {
        int to = frame.length;
        int unit = encoding == 1 || encoding == 2 ? 2 : 1;
        while (to - unit >= from && frame[to - 1] == 0 && frame[to - unit] == 0) {
            to -= unit;
        }
        byte[] bytes = Arrays.copyOfRange(frame, from, to);
        int type = NexID3TagText.ENCODING_TYPE_UTF8;
        if (unit == 2) {
            type = NexID3TagText.ENCODING_TYPE_UTF16;
        } else if (encoding == 0) {
            bytes = new String(bytes, StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.UTF_8);
        }
        byte[] extraId = extraIds.contains(id) ? id.getBytes(java.nio.charset.Charset.forName(NexID3TagText.charset(type))) : null;
        return new NexID3TagText(type, bytes, extraId);
    }

    private static NexID3TagText raw(byte[] bytes, String id, Set<String> extraIds) {
        return new NexID3TagText(NexID3TagText.ENCODING_TYPE_UTF8, bytes,
                extraIds.contains(id) ? id.getBytes(StandardCharsets.UTF_8) : null);
    }

    /** The index after the string that starts at from, ended by a zero of the encoding's width. */
    private static int terminator(byte[] frame, int from, int encoding) {
        int unit = encoding == 1 || encoding == 2 ? 2 : 1;
        for (int i = from; i + unit <= frame.length; i += unit) {
            if (frame[i] == 0 && frame[i + unit - 1] == 0) {
                return i + unit;
            }
        }
        return frame.length;
    }

    private static int syncsafe(byte[] data, int pos) {
        return (data[pos] & 0x7f) << 21 | (data[pos + 1] & 0x7f) << 14 | (data[pos + 2] & 0x7f) << 7 | (data[pos + 3] & 0x7f);
    }

    private static int int32(byte[] data, int pos) {
        return (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | (data[pos + 3] & 0xff);
    }
}
