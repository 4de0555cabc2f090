/*
 * Checks GoogleAdProvider's interstitial flow by capturing System.out and matching the JSON text
 * printed after "MessageFromNative: ". Calls go through UnityHost.fromUnity, which runs each one
 * on a separate thread, waits for it and then idles the main looper. The first test follows the
 * order request, show, click, close, show again, and checks which action each step reports.
 */
package com.obvero.googleadprovider;

import static org.junit.Assert.assertEquals;
import static com.lanlaza.nexplayerunityplugin.UnityHost.fromUnity;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.lanlaza.nexplayerunityplugin.UnityHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class GoogleAdProviderTest {
    private final ByteArrayOutputStream messages = new ByteArrayOutputStream();
    private PrintStream out;

    @Before
    public void setUp() {
        out = System.out;
        // Autoflush puts each printed line into messages before it is searched; tearDown restores
        // the original stream.
        System.setOut(new PrintStream(messages, true));
        UnityHost.activity();
    }

    @After
    public void tearDown() {
        System.setOut(out);
    }

    private String message(String action) {
        // Finds the first message with the given action anywhere in the captured output, from its
        // opening brace to the last closing brace on that line; if none exists, the assertion
        // fails and shows the whole output.
        Matcher m = Pattern.compile("MessageFromNative: (\\{ \"action\": \"" + action + "\".*\\})").matcher(messages.toString());
        assertTrue(action + " in " + messages, m.find());
        return m.group(1);
    }

    @Test
    public void loadsShowsAndReportsAnInterstitial() throws Exception {
        fromUnity(() -> GoogleAdProvider.requestInterstitial("unit-1", 4.567f));
        String loaded = message("OnInterstitialLoadedEvent");
        assertTrue(loaded.startsWith("{ \"action\": \"OnInterstitialLoadedEvent\", \"adunit_id\": \"unit-1\", \"creative_id\": \""));
        assertTrue(loaded.endsWith("\",  \"network_name\": \"Google AdMob\" }"));
        // Pulls out the creative id so that later events can be checked against the same ad.
        String creative = loaded.replaceAll(".*\"creative_id\": \"([^\"]*)\".*", "$1");
        assertTrue(!creative.isEmpty());

        fromUnity(() -> GoogleAdProvider.showInterstitial("unit-1"));
        // Showing the ad reports revenue 0.0015 together with its creative id.
        assertTrue(message("OnInterstitialAdRevenuePaidEvent").contains(
                "\"creative_id\": \"" + creative + "\",  \"revenue\": 0.0015,  \"network_name\""));
        Dialog ad = ShadowDialog.getLatestDialog();
        // A click on the dialog's message view reports a click; the close button reports a hidden
        // event once the looper has run the pending work.
        ad.findViewById(android.R.id.message).performClick();
        assertTrue(message("OnInterstitialAdClickedEvent").contains(creative));
        ad.findViewById(android.R.id.closeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(message("OnInterstitialAdHiddenEvent").contains("unit-1"));

        // A second show of the same unit is expected to fail, still naming the creative id.
        fromUnity(() -> GoogleAdProvider.showInterstitial("unit-1"));
        assertTrue(message("OnInterstitialAdDisplayFailedEvent").contains(creative));
    }

    @Test
    public void anEmptyAdUnitIdFailsToLoadAndThenToDisplay() throws Exception {
        // As at the app's start, whichever test ran first: no interstitial has loaded yet.
        Field loaded = GoogleAdProvider.class.getDeclaredField("interstitialAd");
        loaded.setAccessible(true);
        // A null target sets the static field.
        loaded.set(null, null);
        fromUnity(() -> GoogleAdProvider.requestInterstitial("", 1f));
        // With an empty unit id the load fails and the creative id is empty; the message keeps the
        // double spaces after commas that the loaded event also has.
        assertEquals("{ \"action\": \"OnInterstitialLoadFailedEvent\", \"adunit_id\": \"\", \"creative_id\": \"\",  "
                + "\"network_name\": \"Google AdMob\" }", message("OnInterstitialLoadFailedEvent"));
        fromUnity(() -> GoogleAdProvider.showInterstitial(""));
        assertEquals("{ \"action\": \"OnInterstitialAdDisplayFailedEvent\", \"adunit_id\": \"\", \"creative_id\": \"\",  "
                + "\"network_name\": \"Google AdMob\" }", message("OnInterstitialAdDisplayFailedEvent"));
    }
}
