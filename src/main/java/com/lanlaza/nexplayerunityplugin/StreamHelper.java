/*
 * Reads the stream table of a NexContentInformation and turns it into plain values and lists for
 * callers. The methods filter entries by mType: 0 for the audio lookups, 2 for caption streams and
 * 1 (marked video) for tracks. Each entry's ID3 name and language bytes are decoded as UTF-8.
 * Every method is static and keeps no state, so calls can come in any order, and each rereads the
 * content information it is given. When that information is null or holds no matching entry, a
 * method falls back to a fixed default string, zero or an empty list.
 */
package com.lanlaza.nexplayerunityplugin;

import com.lanlaza.nexplayerengine.NexContentInformation;
import com.lanlaza.nexplayerengine.NexID3TagText;
import com.lanlaza.nexplayerengine.NexLog;
import com.lanlaza.nexplayerengine.NexStreamInformation;
import com.lanlaza.nexplayerengine.NexTrackInformation;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class StreamHelper {
    public static final String LOG_TAG = "StreamHelper|Java";

    /**
     * Returns the current audio stream ID only after confirming that a type-0 entry carries it. If
     * contentInfo is null or no type-0 entry matches mCurrAudioStreamID, the result stays 0 even
     * when mCurrAudioStreamID holds some other value.
     */
    public static int getAudioStreamID(NexContentInformation contentInfo) {
        int result = 0;
        if (contentInfo != null) {
            NexStreamInformation[] strm = contentInfo.mArrStreamInformation;
            for (NexStreamInformation s : strm) {
                // Both the type and the ID must match, so an entry of another type that shares the
                // current audio ID is passed over.
                if ((s.mType == 0) && (contentInfo.mCurrAudioStreamID == s.mID)) {
                    NexLog.d(LOG_TAG, "getAudioStreamID :  inside");
                    result = contentInfo.mCurrAudioStreamID;
                    break;
                }
            }
        }
        NexLog.d(LOG_TAG, "helper Final ID : " + result);
        return result;
    }

    /**
     * Finds the same entry as getAudioStreamID and decodes its name. The default is returned when
     * contentInfo is null, nothing matches, or the matching entry has no name.
     */
    public static String getAudioStreamName(NexContentInformation contentInfo) {
        String result = "unnamed Audio";
        if (contentInfo != null) {
            NexStreamInformation[] strm = contentInfo.mArrStreamInformation;
            for (NexStreamInformation s : strm) {
                if ((s.mType == 0) && (contentInfo.mCurrAudioStreamID == s.mID)) {
                    NexID3TagText name = s.mName;
                    if (name != null) {
                        byte[] encodedName = name.getTextData();
                        try {
                            // UTF-8 is a charset every Java platform must support, so the catch
                            // below is not expected to run; if it did, result would keep its
                            // default.
                            result = new String(encodedName, 0, encodedName.length, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    // Stops at the first match, so with duplicate entries the earlier one wins,
                    // even if its name is null.
                    break;
                }
            }
        }

        NexLog.d(LOG_TAG, "helper Final Name : " + result);
        return result;
    }

    /**
     * Works like getAudioStreamName but reads mLanguage, with "unnamed language" as the fallback.
     */
    public static String getAudioStreamLanguage(NexContentInformation contentInfo) {
        NexLog.d(LOG_TAG, "getCurrentAudioStreamLanguage : ");
        String result = "unnamed language";
        if (contentInfo != null) {
            NexStreamInformation[] strm = contentInfo.mArrStreamInformation;
            for (NexStreamInformation s : strm) {
                if ((s.mType == 0) && (contentInfo.mCurrAudioStreamID == s.mID)) {
                    NexID3TagText languageInfo = s.mLanguage;
                    if (languageInfo != null) {
                        byte[] encodedLang = languageInfo.getTextData();
                        try {
                            result = new String(encodedLang, 0, encodedLang.length, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();

                        }
                    }
                    break;
                }
            }
        }
        NexLog.d(LOG_TAG, "helper Final Language : " + result);
        return result;
    }


    /**
     * Counts every type-0 entry, not just the current one, and null contentInfo gives 0; for
     * example, entry types {0, 1, 0, 2} give a count of 2.
     */
    public static int getAudioStreamCount(NexContentInformation contentInfo) {
        NexLog.d(LOG_TAG, "getAudioStreamCount : ");
        int cnt = 0;
        if (contentInfo != null) {
            NexStreamInformation[] strm = contentInfo.mArrStreamInformation;
            for (NexStreamInformation s : strm) {
                if (s.mType == 0) {
                    cnt++;
                }
            }
        }

        NexLog.d(LOG_TAG, "getAudioStreamCount: " + cnt);
        return cnt;
    }


    /**
     * Builds one AudioStream per type-0 entry in table order, with its ID plus decoded name and
     * language. Missing text becomes "unknownName" or "unknownLanguage", not the defaults used by
     * the single-stream getters. Null contentInfo yields an empty list, never null.
     */
    public static ArrayList<AudioStream> getAudioStreamList(NexContentInformation contentInfo) {
        NexLog.d(LOG_TAG, "getAudioStreamList call");
        ArrayList<AudioStream> list = new ArrayList<AudioStream>();

        if (contentInfo != null) {
            NexStreamInformation[] strm = contentInfo.mArrStreamInformation;
            for (NexStreamInformation s : strm) {
                if (s.mType == 0) {
                    NexID3TagText name = s.mName;
                    NexID3TagText languageInfo = s.mLanguage;

                    // The defaults are reset for each entry, so one stream's text never carries
                    // over to the next.
                    String displayName = "unknownName";
                    if (name != null) {
                        byte[] encodedName = name.getTextData();
                        try {
                            displayName = new String(encodedName, 0, encodedName.length, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    String languageType = "unknownLanguage";
                    if (languageInfo != null) {
                        byte[] encodedLang = languageInfo.getTextData();
                        try {
                            languageType = new String(encodedLang, 0, encodedLang.length, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }


                    AudioStream audioStreamHelper = new AudioStream();
                    audioStreamHelper.setId(s.mID);
                    audioStreamHelper.setName(displayName);
                    audioStreamHelper.setLanguageType(languageType);
                    list.add(audioStreamHelper);

                    NexLog.d(LOG_TAG, "stin: " + audioStreamHelper.getId());
                    NexLog.d(LOG_TAG, "stname: " + audioStreamHelper.getName());
                    NexLog.d(LOG_TAG, "stlanguage: " + audioStreamHelper.getLanguageType());
                }
            }
        }
        return list;
    }

    /**
     * Follows the same steps as getAudioStreamList but keeps type-2 entries and produces
     * CaptionStream objects.
     */
    public static ArrayList<CaptionStream> getCaptionStreamList(NexContentInformation contentInfo) {
        NexLog.d(LOG_TAG, "getCaptionStreamList call");
        ArrayList<CaptionStream> list = new ArrayList<CaptionStream>();

        if (contentInfo != null) {
            NexStreamInformation[] strm = contentInfo.mArrStreamInformation;
            for (NexStreamInformation s : strm) {
                if (s.mType == 2) {
                    NexID3TagText name = s.mName;
                    NexID3TagText languageInfo = s.mLanguage;

                    String displayName = "unknownName";
                    if (name != null) {
                        byte[] encodedName = name.getTextData();
                        try {
                            displayName = new String(encodedName, 0, encodedName.length, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    String languageType = "unknownLanguage";
                    if (languageInfo != null) {
                        byte[] encodedLang = languageInfo.getTextData();
                        try {
                            languageType = new String(encodedLang, 0, encodedLang.length, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }


                    CaptionStream captionStreamHelper = new CaptionStream();
                    captionStreamHelper.setId(s.mID);
                    captionStreamHelper.setName(displayName);
                    captionStreamHelper.setLanguageType(languageType);
                    list.add(captionStreamHelper);

                    NexLog.d(LOG_TAG, "stin: " + captionStreamHelper.getId());
                    NexLog.d(LOG_TAG, "stname: " + captionStreamHelper.getName());
                    NexLog.d(LOG_TAG, "stlanguage: " + captionStreamHelper.getLanguageType());
                }
            }
        }
        return list;
    }

    /**
     * Lists the usable tracks of the current stream: the loop walks the first mStreamNum table
     * entries, picks the one whose ID equals mCurrVideoStreamID, and goes on only if that entry is
     * type 1.
     */
    public static ArrayList<Track> getTrackList(NexContentInformation contentInfo) {
        NexLog.d(LOG_TAG, "getTrackList call");
        int videoWidth = 0;
        int videoHeight = 0;
        ArrayList<Track> list = new ArrayList<Track>();

        if (contentInfo != null) {
            for (int i = 0; i < contentInfo.mStreamNum; i++) {
                // The ID is matched before the type is checked, so if the current video ID points
                // at an entry of another type, no tracks are added from it.
                if (contentInfo.mCurrVideoStreamID == contentInfo.mArrStreamInformation[i].mID) {
                    NexStreamInformation curStreamInfo = contentInfo.mArrStreamInformation[i];
                    if (curStreamInfo.mType == 1 /* video */) {
                        // Only the first mTrackCount entries of the track array are visited.
                        for (int j = 0; j < curStreamInfo.mTrackCount; j++) {
                            NexTrackInformation curTrackInfo = curStreamInfo.mArrTrackInformation[j];
                            // A track is kept only when its bandwidth is positive, mValid is
                            // exactly 1 and it is not an I-frame track. For example, valid
                            // non-I-frame tracks with bandwidths 0, 500000 and 1200000 yield two
                            // Track objects.
                            if (0 < curTrackInfo.mBandWidth) {
                                if (1 == curTrackInfo.mValid) {
                                    if (!curTrackInfo.mIFrameTrack) {
                                        // Width and height come from the content as a whole, not
                                        // from the track, so every Track in the list gets the same
                                        // current video size.
                                        videoWidth = contentInfo.mVideoWidth;
                                        videoHeight = contentInfo.mVideoHeight;

                                        int trackID = curTrackInfo.mTrackID;
                                        int trackBandwidth = curTrackInfo.mBandWidth;

                                        Track trackHelper = new Track();
                                        trackHelper.setId(trackID);
                                        trackHelper.setBitrate(trackBandwidth);
                                        trackHelper.setWidth(videoWidth);
                                        trackHelper.setHeight(videoHeight);
                                        list.add(trackHelper);

                                        NexLog.d(LOG_TAG, "getTrackList | trackID: " + trackID);
                                        NexLog.d(LOG_TAG, "getTrackList | videoWidth: " + videoWidth);
                                        NexLog.d(LOG_TAG, "getTrackList | videoHeight: " + videoHeight);
                                        // Logs the content-level mVideoBitRate beside the track's
                                        // own bandwidth; only the track's bandwidth is stored in
                                        // the Track.
                                        NexLog.d(LOG_TAG, "getTrackList | trackBandwidh: " + contentInfo.mVideoBitRate + " curStreamInfo : " + curTrackInfo.mBandWidth);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return list;
    }
}
