package com.google.ads.mediation.admob;

/**
 * Stand-in for the ad service's mediation adapter: only its class names the network extras.
 */
public final class AdMobAdapter {
}
