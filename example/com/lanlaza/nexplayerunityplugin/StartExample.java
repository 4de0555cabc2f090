/*
 * Drives NexPlayerUnity the way the Unity side would, then optionally exercises the ad provider.
 * Player methods are reached either directly or through UnityHost.call by method name.
 * UnityHost.run hands each polled event to the lambda as an int array of type, val, result and
 * param1, and keeps polling until the lambda returns true. The printing helpers read the player's
 * getters while the content is still open, so they run inside that loop, and the player is shut
 * down before any ad is requested.
 */
package com.lanlaza.nexplayerunityplugin;

import static com.lanlaza.nexplayerunityplugin.UnityHost.call;
import static com.lanlaza.nexplayerunityplugin.UnityHost.fromUnity;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.obvero.googleadprovider.GoogleAdProvider;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.Charset;

/**
 * The start example: does Unity's part under Robolectric. It creates NexPlayerUnity on a texture,
 * opens the content given as -Dcontent (with -Dsubtitle, a subtitle file too), polls and prints
 * every event until the content ends or fails, and prints the streams, tracks, subtitles and
 * timed metadata as they come. With -DadUnit it then requests an interstitial and, once it has
 * loaded, shows, clicks and closes it; the messages Unity gets are printed. Without -Dcontent it
 * prints its usage and ends.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() {
        // Without content there is nothing to play, so the usage line is the whole output.
        if (System.getProperty("content") == null) {
            System.out.println("usage: mvn -B -q test -Dtest=StartExample -Dcontent=/path/to/master.m3u8"
                    + " [-Dsubtitle=/path/to/subs.srt] [-DadUnit=AD_UNIT_ID]");
            return;
        }
        // The host activity is set up before the player is built, as every test in this project
        // also does.
        UnityHost.activity();
        final NexPlayerUnity player = new NexPlayerUnity();
        // With auto playback on, playback starts once the content opens. Without it the player
        // waits paused, status 4 in the tests, until resumePlayer.
        player.setAutoPlayback(true);
        // Texture id 1 at 1280x720; a result of 0 means creation succeeded, which is what the
        // tests assert.
        System.out.println("setTextureFromUnity: " + player.setTextureFromUnity(1, 1280, 720, 0));
        if (System.getProperty("subtitle") != null) {
            call(player, "setSubtitlePath", System.getProperty("subtitle"));
        }
        call(player, "openPlayer", System.getProperty("content"));
        // The timeout is 24 * 3600 * 1000 = 86,400,000 ms, one day, so in practice the loop ends
        // on the lambda's end (2) or error (6) events.
        UnityHost.run(player, 24 * 3600 * 1000L, event -> {
            System.out.println("event type " + event[0] + " val " + event[1] + " result " + event[2] + " param1 " + event[3]);
            // Streams are listed on type 1 with val 1 or 2; the tests list them after the (1,1)
            // event that ends an open.
            if (event[0] == 1 && (event[1] == 1 || event[1] == 2)) {
                printStreams(player);
            } else if (event[0] == 256) {
                // On type 256 the subtitle's start and end times in ms and its text are read from
                // the player while that event is handled.
                System.out.println("  subtitle " + call(player, "getCurrentSubtitleStartTime") + "-"
                        + call(player, "getCurrentSubtitleEndTime") + " ms: " + subtitle(player));
            } else if (event[0] == 589826) {
                printMetadata(player);
            }
            // Returning true stops the loop: type 2 is the end of content and type 6 an error, as
            // the tests treat them.
            return event[0] == 2 || event[0] == 6;
        });
        // The player is shut down once playback ends or fails, and only then is an ad requested.
        call(player, "shutDownPlayer");
        if (System.getProperty("adUnit") != null) {
            showInterstitial(System.getProperty("adUnit"));
        }
    }

    /**
     * Requests an interstitial as Unity does, from another thread; once it has loaded, shows it, then
     * clicks and closes it.
     */
    private static void showInterstitial(final String adUnit) {
        // fromUnity runs the request as Unity would, off the test's own thread; whether it loaded
        // is then read from the last message sent to Unity.
        fromUnity(() -> GoogleAdProvider.requestInterstitial(adUnit, 4.5f));
        // The request counts as loaded only if that latest message names the loaded event, quotes
        // included.
        if (!UnityPlayer.lastMessage.contains("\"OnInterstitialLoadedEvent\"")) {
            System.out.println("no interstitial shown: it did not load");
            return;
        }
        fromUnity(() -> GoogleAdProvider.showInterstitial(adUnit));
        // Robolectric records each shown dialog; the latest one is the interstitial just shown, or
        // null if none was.
        Dialog ad = ShadowDialog.getLatestDialog();
        if (ad != null && ad.isShowing()) {
            System.out.println("interstitial shown: " + ((TextView) ad.findViewById(android.R.id.message)).getText());
            // The click on the message stands for the ad click and the one on closeButton for the
            // close. Idling the main looper then delivers whatever these clicks posted, so the
            // resulting messages reach Unity before the method returns.
            ad.findViewById(android.R.id.message).performClick();
            ad.findViewById(android.R.id.closeButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Content info 1 is the duration in ms, and 2 and 3 are the video width and height, as the
     * labels say; the tests see 5500 ms and 1920 wide for their playlist.
     */
    private static void printStreams(NexPlayerUnity player) {
        System.out.println("  duration " + player.getContentInfoInt(1) + " ms, video " + player.getContentInfoInt(2) + "x"
                + player.getContentInfoInt(3));
        // Streams are addressed by index from 0 to count - 1; the id printed is the one
        // setAudioStream and setCaptionStream take.
        for (int i = 0; i < player.getAudioStreamCount(); i++) {
            System.out.println("  audio " + player.getAudioStreamID(i) + " " + player.getAudioStreamName(i) + " ("
                    + player.getAudioStreamLanguage(i) + ")");
        }
        for (int i = 0; i < player.getCaptionStreamCount(); i++) {
            System.out.println("  caption " + player.getCaptionStreamID(i) + " " + player.getCaptionStreamName(i) + " ("
                    + player.getCaptionStreamLanguage(i) + ")");
        }
        // Tracks come out as id, bitrate in bps and size; in the tests track 1 is 2500000 bps at
        // 1920x1080.
        for (int i = 0; i < player.getTrackCount(); i++) {
            System.out.println("  track " + player.getTrackID(i) + " " + player.getTrackBitrate(i) + " bps "
                    + player.getTrackWidth(i) + "x" + player.getTrackHeight(i));
        }
    }

    private static String subtitle(NexPlayerUnity player) {
        // Only this one subtitle type arrives as a Java string; every other type comes as bytes in
        // an encoding the player names.
        if ((Integer) call(player, "getCurrentSubtitleType") == 1342177281) {
            return (String) call(player, "getCurrentSubtitleString");
        }
        // getTextEncodingType turns the engine's encoding code into a charset name;
        // Charset.forName throws on a name it does not know.
        String charset = player.getTextEncodingType((Integer) call(player, "getCurrentSubtitleEncodingType"));
        return new String((byte[]) call(player, "getCurrentSubtitleByteArray"), Charset.forName(charset));
    }

    private static void printMetadata(NexPlayerUnity player) {
        // The array index is the metadata type passed to the engine, so type 2 is printed as
        // artist and type 6 as track; null slots are types this example does not read.
        String[] names = {"title", "album", "artist", null, "genre", null, "track", "year", null, "private", "comment", "text"};
        for (int type = 0; type < names.length; type++) {
            // Types with no data come back null and are not printed.
            byte[] data = names[type] == null ? null : (byte[]) call(player, "getTimedMetadata_Data", type, "");
            if (data != null) {
                String charset = player.getTextEncodingType((Integer) call(player, "getTimedMetadata_EncodingType", type, ""));
                System.out.println("  " + names[type] + ": " + new String(data, Charset.forName(charset)));
            }
        }
    }
}
