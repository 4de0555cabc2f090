package com.iab.omid.library.mmadbridge.adsession.media;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the measurement SDK's media events: it records each user interaction it is told
 * of, in order.
 */
public class MediaEvents {
    private final List<InteractionType> mInteractions = new ArrayList<InteractionType>();

    public void adUserInteraction(InteractionType type) {
        mInteractions.add(type);
    }

    public List<InteractionType> getInteractions() {
        return mInteractions;
    }
}
