/*
 * Checks how MBMediaView handles clicks in a Robolectric activity. A click on w with a video set
 * enters the state seen in h_3 and E, unless d_3 is false, in which case it opens the landing URL.
 * Redirects are read as the next started activity's intent, and recorded interactions come from
 * u_2.getInteractions.
 */
package com.mbridge.msdk.nativex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.iab.omid.library.mmadbridge.adsession.media.InteractionType;
import com.mbridge.msdk.out.Campaign;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MBMediaViewTest {
    private Activity activity;
    private MBMediaView view;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new MBMediaView(activity);
    }

    private Intent redirection() {
        // Takes the next started intent off the shadow's queue, so each call sees at most one
        // intent, and null when none was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aClickOnThePlayingVideoGoesFullScreenThenShowsItsUI() {
        // The first argument becomes the redirect intent's data and the second is the video URL; a
        // null video gives the not-playing case below.
        view.setNativeAd(new Campaign("https://ads.test/landing", "https://ads.test/v.mp4"));
        view.w.performClick();
        assertTrue(view.h_3);
        assertNotNull(view.E.getParent());
        // The second click shows E instead of redirecting, and no interaction is recorded.
        view.w.performClick();
        assertEquals(View.VISIBLE, view.E.getVisibility());
        assertNull(redirection());
        assertEquals(Collections.emptyList(), view.u_2.getInteractions());
    }

    @Test
    public void aClickOnAVideoThatIsNotPlayingDoesNothing() {
        view.setNativeAd(new Campaign("https://ads.test/landing", null));
        view.w.performClick();
        assertFalse(view.h_3);
        assertNull(redirection());
    }

    @Test
    public void clicksThatDoNotGoFullScreenRedirectAndAreRecorded() {
        view.setNativeAd(new Campaign("https://ads.test/landing", "https://ads.test/v.mp4"));
        // With d_3 false, a click on w no longer sets h_3; it opens the landing URL with
        // ACTION_VIEW instead.
        view.d_3 = false;
        view.w.performClick();
        Intent intent = redirection();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://ads.test/landing", intent.getDataString());
        // Child 1 redirects as well; both clicks are recorded as CLICK, and child 2 stays hidden.
        view.getChildAt(1).performClick();
        assertEquals("https://ads.test/landing", redirection().getDataString());
        assertFalse(view.h_3);
        assertEquals(Arrays.asList(InteractionType.CLICK, InteractionType.CLICK), view.u_2.getInteractions());
        assertEquals(View.GONE, view.getChildAt(2).getVisibility());
    }

    @Test
    public void aCampaignWithoutAClickUrlFailsToRedirect() {
        view.setNativeAd(new Campaign("", null));
        // With an empty click URL no activity is started, yet the click is still recorded.
        view.getChildAt(1).performClick();
        assertNull(redirection());
        assertEquals(View.GONE, view.getChildAt(2).getVisibility());
        assertEquals(Collections.singletonList(InteractionType.CLICK), view.u_2.getInteractions());
    }
}
