/*
 * Implements NativeListener.NativeTrackingListener for an outer MBMediaView. The three redirection
 * callbacks forward to access methods on that view, and the loading and download callbacks do
 * nothing. Finish and failure make the same first two calls and differ only in the third, which
 * also receives the campaign and string.
 */
package com.mbridge.msdk.nativex.view;

import com.mbridge.msdk.foundation.tools.u;
import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.out.NativeListener;

final class MBMediaView$14 implements NativeListener.NativeTrackingListener {
    final /* synthetic */ MBMediaView this$0;

    MBMediaView$14(MBMediaView mBMediaView) {
        this.this$0 = mBMediaView;
    }

    public final void onDismissLoading(Campaign campaign) {
    }

    public final boolean onInterceptDefaultLoadingDialog() {
        return true;
    }

    public final void onShowLoading(Campaign campaign) {
    }

    /**
     * Each redirection callback catches Exception and passes only its message to u.d, so a
     * throwing call skips the calls after it in that callback.
     */
    public final void onStartRedirection(Campaign campaign, String str) {
        try {
            MBMediaView.access$34500(this.this$0);
            MBMediaView.access$34600(this.this$0);
            // Runs only after access$34500 and access$34600 have returned without throwing.
            MBMediaView.access$34700(this.this$0, campaign, str);
        } catch (Exception e) {
            u.d("MBMediaView", e.getMessage());
        }
    }

    public final void onFinishRedirection(Campaign campaign, String str) {
        try {
            MBMediaView.access$34800(this.this$0);
            MBMediaView.access$34900(this.this$0);
            MBMediaView.access$35100(this.this$0, campaign, str);
        } catch (Exception e) {
            u.d("MBMediaView", e.getMessage());
        }
    }

    public final void onRedirectionFailed(Campaign campaign, String str) {
        try {
            MBMediaView.access$34800(this.this$0);
            MBMediaView.access$34900(this.this$0);
            MBMediaView.access$35000(this.this$0, campaign, str);
        } catch (Exception e) {
            u.d("MBMediaView", e.getMessage());
        }
    }

    public final void onDownloadProgress(int i) {
    }

    public final void onDownloadFinish(Campaign campaign) {
    }

    public final void onDownloadStart(Campaign campaign) {
    }
}
