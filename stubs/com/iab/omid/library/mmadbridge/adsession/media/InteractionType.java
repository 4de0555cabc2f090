package com.iab.omid.library.mmadbridge.adsession.media;

/**
 * Stand-in for the measurement SDK's user interaction types.
 */
public enum InteractionType {
    CLICK
}
