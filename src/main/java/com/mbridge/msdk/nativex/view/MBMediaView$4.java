/*
 * Anonymous subclass of a whose a(View) passes the view's context to the outer MBMediaView's
 * access$31800. If u_2 is set, it then reports a CLICK interaction, and any exception is handed to
 * u.d.
 */
package com.mbridge.msdk.nativex.view;

import android.view.View;

import com.iab.omid.library.mmadbridge.adsession.media.InteractionType;
import com.mbridge.msdk.foundation.tools.u;
import com.mbridge.msdk.widget.a;

final class MBMediaView$4 extends a {
    final /* synthetic */ MBMediaView this$0;

    MBMediaView$4(MBMediaView mBMediaView) {
        this.this$0 = mBMediaView;
    }

    protected final void a(View view) {
        try {
            MBMediaView.access$31800(this.this$0, view.getContext());
            if (this.this$0.u_2 != null) {
                this.this$0.u_2.adUserInteraction(InteractionType.CLICK);
            }
        } catch (Exception e) {
            u.d("MBMediaView", e.getMessage());
        }
    }
}
