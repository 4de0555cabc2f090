package com.mbridge.msdk.out;

/**
 * Stand-in for the ad SDK's native-ad listeners.
 */
public interface NativeListener {
    interface NativeTrackingListener {
        void onStartRedirection(Campaign campaign, String url);

        void onFinishRedirection(Campaign campaign, String url);

        void onRedirectionFailed(Campaign campaign, String url);
    }
}
