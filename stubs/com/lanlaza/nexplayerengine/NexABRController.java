package com.lanlaza.nexplayerengine;

import com.lanlaza.nexplayerengine.NexPlayer.NexErrorCode;
import com.lanlaza.nexplayerengine.NexPlaylist.Variant;

import java.util.List;

/**
 * Part of the engine stand-in: bandwidth control of a player's video tracks.
 */
public class NexABRController {
    public enum SegmentOption {
        DEFAULT
    }

    public enum TargetOption {
        MATCH
    }

    public interface IABREventListener {
        void onTargetBandWidthChanged(NexErrorCode error, int bandwidth, int frequency);

        void onMinMaxBandWidthChanged(NexErrorCode error, int minbw, int maxbw);
    }

    private final NexPlayer mPlayer;
    private IABREventListener mListener;
    private boolean mEnabled;

    public NexABRController(NexPlayer player) {
        mPlayer = player;
    }

    public void setIABREventListener(IABREventListener listener) {
        mListener = listener;
    }

    public void setABREnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * Switches to the track whose bandwidth is nearest to bandwidth, and reports the track's
     * bandwidth and the one asked for.
     */
    public NexErrorCode setTargetBandWidth(int bandwidth, SegmentOption segmentOption, TargetOption targetOption) {
        List<Variant> tracks = mPlayer == null ? null : mPlayer.tracks();
        if (tracks == null) {
            return NexErrorCode.INVALID_STATE;
        }
        Variant track = NexPlayer.nearest(tracks, bandwidth);
        mPlayer.selectTrack(tracks.indexOf(track));
        if (mListener != null) {
            mListener.onTargetBandWidthChanged(NexErrorCode.NONE, track.bandwidth, bandwidth);
        }
        return NexErrorCode.NONE;
    }
}
