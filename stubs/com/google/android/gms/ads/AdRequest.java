package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ad service's request: the extras it is built with.
 */
public class AdRequest {
    private final Map<Class<?>, Bundle> mNetworkExtras;

    private AdRequest(Map<Class<?>, Bundle> networkExtras) {
        mNetworkExtras = networkExtras;
    }

    public static class Builder {
        private final Map<Class<?>, Bundle> mNetworkExtras = new HashMap<Class<?>, Bundle>();

        /**
         * Takes any class; the SDK accepts only mediation extras receiver classes.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
            mNetworkExtras.put(adapter, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new HashMap<Class<?>, Bundle>(mNetworkExtras));
        }
    }
}
