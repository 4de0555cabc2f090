/*
 * Bridges Google Mobile Ads interstitials to a Unity game. requestInterstitial loads an ad on the
 * UI thread, showInterstitial displays the stored one, and outcomes go back through sendAction as
 * a hand-built JSON string sent to a Unity GameObject. Two static fields are shared by all calls:
 * the last loaded ad and its response id, which the paid, click, dismiss and display-failure
 * callbacks read. A load must succeed before show can display anything. Each successful load
 * replaces both fields, so callbacks of an earlier ad then report the newer creative id.
 */
package com.obvero.googleadprovider;

import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.unity3d.player.UnityPlayer;

public class GoogleAdProvider {
    private static final String TAG = "Unity";

    /**
     * Response id of the most recently loaded ad. It is written in onAdLoaded and read by the
     * event callbacks.
     */
    private static String creativeId;

    /**
     * Builds the JSON by plain concatenation. extraAttributes is inserted as is before
     * network_name, so it must be empty or a key-value pair ending in a comma and space, as the
     * paid-event handler passes.
     */
    public static void sendAction(String action, String adUnitId, String creativeId, String extraAttributes)
    {
        UnityPlayer.UnitySendMessage("ObveroGoogleAdProviderCallbacks", "MessageFromNative",
                "{" +
                " \"action\": \"" + action + "\"," +
                " \"adunit_id\": \"" + adUnitId + "\"," +
                " \"creative_id\": \"" + creativeId + "\"," +
                " " + extraAttributes +
                " \"network_name\": \"Google AdMob\"" +
                " }");
    }


    /**
     * Holds only the latest successfully loaded ad. A failed load leaves an earlier ad in place.
     */
    private static InterstitialAd interstitialAd;

    public static void requestInterstitial(final String adUnitId, final float unityRatingsUserScore) {

        Log.i(TAG, "[TDSSDK][Ads][GoogleAdProvider] RequestInterstitial \"" + adUnitId + "\" " + unityRatingsUserScore);

        // The load starts later on the activity's UI thread and its callback arrives after that,
        // so this method returns before any event is sent.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Create the extra parameters bundle.
                Bundle extras = new Bundle();

                // Scales the score to a whole percentage with a truncating cast: 0.875 becomes
                // 87.5, then 87. It is sent as the string "87" under rusd in the AdMob adapter
                // extras.
                int rusd = (int)(unityRatingsUserScore * 100);
                extras.putString("rusd", Integer.toString(rusd));

                AdRequest adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();

                InterstitialAd.load(
                        UnityPlayer.currentActivity,
                        adUnitId,
                        adRequest,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(InterstitialAd receivedInterstitialAd) {
                                Log.i(TAG, "[TDSSDK][Ads][GoogleAdProvider] Interstitial loaded");

                                GoogleAdProvider.interstitialAd = receivedInterstitialAd;

                                // Set before the callbacks below are registered, so their events
                                // carry this ad's response id unless a later load replaces it.
                                GoogleAdProvider.creativeId = receivedInterstitialAd.getResponseInfo().getResponseId();

                                receivedInterstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
                                    @Override
                                    public void onPaidEvent(AdValue adValue) {
                                        Log.i(TAG, "[TDSSDK][Ads][GoogleAdProvider] Paid " + adValue.getValueMicros() + " currencyCode " + adValue.getCurrencyCode() + " precision " + adValue.getPrecisionType());
                                        // Converts micros to currency units, e.g. 2500000 micros
                                        // gives 2.5. The trailing comma and space in the extra
                                        // string let network_name follow as the next key.
                                        float revenue = adValue.getValueMicros() / 1000000.0f;
                                        sendAction("OnInterstitialAdRevenuePaidEvent", adUnitId, GoogleAdProvider.creativeId, " \"revenue\": " + revenue + ", ");
                                    }
                                });

                                receivedInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdClicked() {
                                        Log.i(TAG, "[TDSSDK][Ads][GoogleAdProvider] Ad click");
                                        sendAction("OnInterstitialAdClickedEvent", adUnitId, GoogleAdProvider.creativeId, "");
                                    }

                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        Log.i(TAG, "[TDSSDK][Ads][GoogleAdProvider] Ad closed");
                                        // Dismissal is reported as a hidden event. The showed and
                                        // impression callbacks below send nothing.
                                        sendAction("OnInterstitialAdHiddenEvent", adUnitId, GoogleAdProvider.creativeId, "");
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError e) {
                                        Log.i(TAG, "[TDSSDK][Ads][GoogleAdProvider] Ad failed to display");
                                        sendAction("OnInterstitialAdDisplayFailedEvent", adUnitId, GoogleAdProvider.creativeId, "");
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {

                                    }

                                    @Override
                                    public void onAdImpression() {

                                    }
                                });

                                // Reads the same response id again, so the loaded event carries
                                // the creative id just stored.
                                String unityCreativeId = receivedInterstitialAd.getResponseInfo().getResponseId();
                                sendAction("OnInterstitialLoadedEvent", adUnitId, unityCreativeId, "");
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                Log.w(TAG, "[TDSSDK][Ads][GoogleAdProvider] Interstitial failed to load");
                                Log.w(TAG, loadAdError.toString());

                                // A failed load sends an empty creative id and leaves the stored
                                // ad and creativeId unchanged.
                                sendAction("OnInterstitialLoadFailedEvent", adUnitId, "", "");
                            }
                        });
            }
        });
    }

    public static void showInterstitial(String adUnitId) {

        Log.i(TAG, "[TDSSDK][Ads][GoogleAdProvider] ShowInterstitial \"" + adUnitId + "\"");

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows whichever ad loaded last, whatever adUnitId was passed here. Before any
                // load has succeeded there is none, and the display fails with an empty creative id.
                if (interstitialAd == null) {
                    sendAction("OnInterstitialAdDisplayFailedEvent", adUnitId, "", "");
                    return;
                }
                // Uses the activity that is current at show time. Later clicks, dismissal or
                // display failure arrive through the callbacks set in onAdLoaded.
                interstitialAd.show(UnityPlayer.currentActivity);
            }
        });
    }
}
