package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

import java.util.UUID;

/**
 * Stand-in for the ad service's interstitial ad; no ad is fetched. A load answers on the main
 * looper: an empty ad unit id fails, another loads an ad with a response id made for that load.
 * Showing it shows a plain full-screen placeholder that says it is an ad, and reports a paid
 * event of the stand-in's own figure: PAID_VALUE_MICROS micros of PAID_CURRENCY, precision
 * PAID_PRECISION. A click on the placeholder is an ad click, its Close button dismisses it. An ad
 * shows once.
 */
public class InterstitialAd {
    public static final long PAID_VALUE_MICROS = 1500;
    public static final String PAID_CURRENCY = "USD";
    public static final int PAID_PRECISION = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_ALREADY_SHOWN = 3;

    private final ResponseInfo mResponseInfo = new ResponseInfo(UUID.randomUUID().toString());
    private OnPaidEventListener mPaidListener;
    private FullScreenContentCallback mCallback;
    private boolean mShown;

    public static void load(Context context, final String adUnitId, AdRequest request,
                            final InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                callback.onAdFailedToLoad(new LoadAdError(ERROR_CODE_INVALID_REQUEST, "The ad unit id is empty."));
            } else {
                callback.onAdLoaded(new InterstitialAd());
            }
        });
    }

    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        mPaidListener = listener;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        mCallback = callback;
    }

    public void show(Activity activity) {
        if (mShown) {
            if (mCallback != null) {
                mCallback.onAdFailedToShowFullScreenContent(new AdError(ERROR_CODE_ALREADY_SHOWN, "The ad has already been shown."));
            }
            return;
        }
        mShown = true;
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.DKGRAY);
        TextView ad = new TextView(activity);
        ad.setId(android.R.id.message);
        ad.setText("Advertisement (test placeholder)");
        ad.setTextColor(Color.WHITE);
        ad.setTextSize(24);
        ad.setGravity(Gravity.CENTER);
        ad.setOnClickListener(v -> {
            if (mCallback != null) {
                mCallback.onAdClicked();
            }
        });
        Button close = new Button(activity);
        close.setId(android.R.id.closeButton);
        close.setText("Close");
        close.setOnClickListener(v -> dialog.dismiss());
        layout.addView(close, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(ad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        dialog.setContentView(layout);
        dialog.setOnDismissListener(d -> {
            if (mCallback != null) {
                mCallback.onAdDismissedFullScreenContent();
            }
        });
        dialog.show();
        if (mCallback != null) {
            mCallback.onAdShowedFullScreenContent();
            mCallback.onAdImpression();
        }
        if (mPaidListener != null) {
            mPaidListener.onPaidEvent(new AdValue(PAID_PRECISION, PAID_CURRENCY, PAID_VALUE_MICROS));
        }
    }
}
