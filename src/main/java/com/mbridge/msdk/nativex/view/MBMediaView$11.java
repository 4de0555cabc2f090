/*
 * Anonymous subclass of a bound to an outer MBMediaView. Its a(View) calls showSoundIndicator and
 * showProgressView on w, then picks one of three outer actions from h_3, d_3 and whether E has a
 * parent.
 */
package com.mbridge.msdk.nativex.view;

import android.view.View;

import com.iab.omid.library.mmadbridge.adsession.media.InteractionType;
import com.mbridge.msdk.foundation.tools.u;
import com.mbridge.msdk.widget.a;

final class MBMediaView$11 extends a {
    final /* synthetic */ MBMediaView this$0;

    MBMediaView$11(MBMediaView mBMediaView) {
        this.this$0 = mBMediaView;
    }

    protected final void a(View view) {
        try {
            if (!this.this$0.h_3) {
                MBMediaView.access$34200(this.this$0);
            }
            this.this$0.w.showSoundIndicator(true);
            this.this$0.w.showProgressView(true);
            // The else branch needs d_3 true, h_3 false, and E either null or without a parent.
            // Any other mix lands here, where h_3 picks access$34400 over access$31800.
            if (!this.this$0.d_3 || this.this$0.h_3 || (this.this$0.E != null && this.this$0.E.getParent() != null)) {
                if (this.this$0.h_3) {
                    u.b("MBMediaView", "fullScreenShowUI");
                    MBMediaView.access$34400(this.this$0);
                } else {
                    // Prefers al as the context and falls back to the passed view's context.
                    if (this.this$0.al != null) {
                        MBMediaView.access$31800(this.this$0, this.this$0.al);
                    } else {
                        MBMediaView.access$31800(this.this$0, view.getContext());
                    }
                    if (this.this$0.u_2 != null) {
                        this.this$0.u_2.adUserInteraction(InteractionType.CLICK);
                    }
                }
            } else if (this.this$0.w.halfLoadingViewisVisible() || !this.this$0.w.isPlaying()) {
                // access$34300 is skipped while w shows its half loading view or is not playing.
                u.b("MBMediaView", "is loading or no playing return;");
            } else {
                MBMediaView.access$34300(this.this$0);
            }
        } catch (Throwable th) {
            // Catching Throwable keeps even errors from leaving a().
            u.a("MBMediaView", th.getMessage(), th);
        }
    }
}
