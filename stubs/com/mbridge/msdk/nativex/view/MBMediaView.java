package com.mbridge.msdk.nativex.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.iab.omid.library.mmadbridge.adsession.media.MediaEvents;
import com.mbridge.msdk.foundation.tools.u;
import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.out.NativeListener;

/**
 * Stand-in for the ad SDK's media view, around the project's three handlers: MBMediaView$11 on
 * its player view's clicks, MBMediaView$4 on its call-to-action text, and MBMediaView$14 as the
 * tracking listener of its campaign's redirection. A click redirection opens the campaign's click
 * URL with ACTION_VIEW. It declares no nested or anonymous classes, so that no compiled name
 * clashes with the handlers'.
 */
public class MBMediaView extends FrameLayout {
    /** In full screen. */
    boolean h_3;
    /** A click on the playing video goes full screen. */
    boolean d_3 = true;
    /** The full-screen container; it has a parent while in full screen. */
    View E;
    /** The context redirections start from. */
    Context al;
    MediaEvents u_2 = new MediaEvents();
    MediaViewPlayerView w;
    private final TextView mCallToAction;
    private final View mLoading;
    private final NativeListener.NativeTrackingListener mTrackingListener;
    private Campaign mCampaign;

    public MBMediaView(Context context) {
        super(context);
        al = context;
        w = new MediaViewPlayerView(context);
        w.setOnClickListener(new MBMediaView$11(this));
        addView(w);
        mCallToAction = new TextView(context);
        mCallToAction.setText("Learn more");
        mCallToAction.setOnClickListener(new MBMediaView$4(this));
        addView(mCallToAction);
        mLoading = new TextView(context);
        ((TextView) mLoading).setText("Loading");
        mLoading.setVisibility(View.GONE);
        addView(mLoading);
        E = new FrameLayout(context);
        E.setVisibility(View.GONE);
        mTrackingListener = new MBMediaView$14(this);
    }

    /** Shows the campaign: its video plays when it has one. */
    public void setNativeAd(Campaign campaign) {
        mCampaign = campaign;
        w.playVideo(campaign.getVideoUrl());
    }

    /** Opens the campaign's click URL, telling the tracking listener how the redirection goes. */
    static void access$31800(MBMediaView view, Context context) {
        Campaign campaign = view.mCampaign;
        String url = campaign == null ? null : campaign.getClickUrl();
        view.mTrackingListener.onStartRedirection(campaign, url);
        Uri uri = url == null || url.isEmpty() ? null : Uri.parse(url);
        if (uri == null || uri.getScheme() == null) {
            view.mTrackingListener.onRedirectionFailed(campaign, url);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            view.mTrackingListener.onFinishRedirection(campaign, url);
        } catch (ActivityNotFoundException e) {
            view.mTrackingListener.onRedirectionFailed(campaign, url);
        }
    }

    static void access$34200(MBMediaView view) {
        u.b("MBMediaView", "click outside full screen");
    }

    /** Enters full screen: the container goes on top of the activity's content. */
    static void access$34300(MBMediaView view) {
        Activity activity = (Activity) view.al;
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view.E);
        view.h_3 = true;
    }

    /** Shows the full-screen UI. */
    static void access$34400(MBMediaView view) {
        view.E.setVisibility(View.VISIBLE);
    }

    /** Shows the loading view. */
    static void access$34500(MBMediaView view) {
        view.mLoading.setVisibility(View.VISIBLE);
    }

    static void access$34600(MBMediaView view) {
        u.b("MBMediaView", "redirection: loading shown");
    }

    static void access$34700(MBMediaView view, Campaign campaign, String url) {
        u.b("MBMediaView", "redirection started: " + url);
    }

    /** Hides the loading view. */
    static void access$34800(MBMediaView view) {
        view.mLoading.setVisibility(View.GONE);
    }

    static void access$34900(MBMediaView view) {
        u.b("MBMediaView", "redirection: loading hidden");
    }

    static void access$35000(MBMediaView view, Campaign campaign, String url) {
        u.b("MBMediaView", "redirection failed: " + url);
    }

    static void access$35100(MBMediaView view, Campaign campaign, String url) {
        u.b("MBMediaView", "redirection finished: " + url);
    }
}
