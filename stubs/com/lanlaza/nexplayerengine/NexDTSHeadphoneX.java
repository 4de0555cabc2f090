package com.lanlaza.nexplayerengine;

/**
 * Part of the engine stand-in: the headphone X effect that head tracking runs on. It does nothing
 * of its own here.
 */
public class NexDTSHeadphoneX {
    private final NexPlayer mPlayer;

    public NexDTSHeadphoneX() {
        this(null);
    }

    public NexDTSHeadphoneX(NexPlayer player) {
        mPlayer = player;
    }
}
