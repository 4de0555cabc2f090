/*
 * Plays a generated master playlist through NexPlayerUnity and checks events, status, engine
 * properties and the texture matrix. Each test builds a player with setTextureFromUnity, opens
 * content with openPlayer, then pumps events with UnityHost.run, whose lambda decides when the
 * pump stops. Engine state is read from private fields. Statuses seen are 0 after shutdown, 1
 * after creation or close, 2 stopped, 3 playing and 4 paused. The checks match events on their
 * first two entries, type and val.
 */
package com.lanlaza.nexplayerunityplugin;

import static com.lanlaza.nexplayerunityplugin.UnityHost.call;
import static com.lanlaza.nexplayerunityplugin.UnityHost.field;
import static com.lanlaza.nexplayerunityplugin.UnityHost.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanlaza.nexplayerengine.NexEventReceiver;
import com.lanlaza.nexplayerengine.NexPlayer;
import com.lanlaza.nexplayerengine.NexPlayer.NexProperty;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NexPlayerUnityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private NexPlayerUnity player;
    private File master;

    @Before
    public void setUp() throws Exception {
        UnityHost.activity();
        player = new NexPlayerUnity();
        // The generated playlist has three video tracks, two audio streams, one caption stream and
        // 5500 ms of content, as the tests below show.
        master = Playlists.master(tmp.getRoot());
    }

    private static boolean is(int[] event, int type, int val) {
        return event[0] == type && event[1] == val;
    }

    private static boolean has(List<int[]> events, int type, int val) {
        for (int[] e : events) {
            if (is(e, type, val)) {
                return true;
            }
        }
        return false;
    }

    private List<int[]> open(String path) {
        call(player, "openPlayer", path);
        // An open ends on (1,1), after which streams can be listed, or on any type 6 error; the
        // 2000 ms limit bounds a hang.
        return run(player, 2000, e -> is(e, 1, 1) || e[0] == 6);
    }

    private void create(boolean autoPlay) {
        player.setAutoPlayback(autoPlay);
        // 1000x1000 is the square output that the matrix tests measure against.
        assertEquals(0, player.setTextureFromUnity(1, 1000, 1000, 0));
    }

    private Object engineProperty(NexProperty property) {
        // Properties are read from the engine's own map by id, so they show what actually reached
        // the engine; a property never set reads null.
        return ((Map<?, ?>) field(player.mNexPlayer, "mProperties")).get(property.getPropertyId());
    }

    private float[] matrix() {
        // The tests read entries 0 and 5 as the x and y scales and 12 and 13 as the offsets.
        return (float[]) field(player, "mTransMatrix");
    }

    @Test
    public void createsThePlayerOnTheUnityTexture() {
        assertEquals(0, player.setTextureFromUnity(7, 1280, 720, 0));
        // The first event after creation is type 7 with val 0.
        assertTrue(is(UnityHost.poll(player), 7, 0));
        assertEquals(1, player.getPlayerStatus());
        assertNotNull(field(player, "mSurfaceTexture"));
    }

    @Test
    public void playsContentToItsEndReportingProgress() {
        create(true);
        assertTrue(has(open(master.getPath()), 1, 1));
        List<int[]> events = run(player, 10000, e -> e[0] == 2);
        // Types 5 and 4 arrive during play. Type 4's val is the position in ms, reaching 2500 and
        // then 5500, the duration, before the end event.
        assertTrue(has(events, 5, 0) && has(events, 5, 2) && has(events, 4, 2500) && has(events, 4, 5500));
        // The end event, type 2, is the last one collected because it stops the pump.
        assertEquals(2, events.get(events.size() - 1)[0]);
    }

    @Test
    public void contentThatCannotBePlayedEndsInTheErrorEvent() throws Exception {
        create(true);
        ((NexEventReceiver) field(player, "mEventReceiver")).onError(player.mNexPlayer, null);
        // The receiver's onError, called directly with no error object, yields an error event with
        // val -1.
        assertTrue(has(run(player, 200, e -> e[0] == 6), 6, -1));
        // A missing file fails at open, with SOURCE_OPEN_ERROR as the first event.
        int[] missing = open(new File(tmp.getRoot(), "missing.m3u8").getPath()).get(0);
        assertEquals(6, missing[0]);
        assertEquals(NexPlayer.NexErrorCode.SOURCE_OPEN_ERROR.getIntegerCode(), missing[1]);
        // A file that is not a playlist ends in an error whose code falls in the CONTENT_ERROR
        // category; only the category is checked.
        List<int[]> notAPlaylist = open(UnityHost.write(tmp.getRoot(), "x.m3u8", "hello").getPath());
        assertEquals(6, notAPlaylist.get(notAPlaylist.size() - 1)[0]);
        assertEquals(NexPlayer.NexErrorCategory.CONTENT_ERROR,
                NexPlayer.NexErrorCode.fromIntegerValue(notAPlaylist.get(notAPlaylist.size() - 1)[1]).getCategory());
    }

    @Test
    public void anEmptyQueueReportsTheErrorTypeAndDefaults() {
        assertTrue((Boolean) call(player, "checkQueueIsEmpty"));
        // Polling an empty queue gives type 6 with result 0, param1 23 and val 0, so an empty poll
        // looks like an error unless checkQueueIsEmpty is asked first.
        assertEquals(6, UnityHost.poll(player)[0]);
        assertEquals(0, call(player, "getAsyncCmdResult"));
        assertEquals(23, call(player, "getAsyncCmdParam1"));
        assertEquals(0, call(player, "getAsyncCmdVal"));
    }

    @Test
    public void controlsPlayback() {
        create(false);
        open(master.getPath());
        // A pump that never stops just lets 200 ms of events pass; here it lets the paused open
        // settle.
        run(player, 200, e -> false);
        assertEquals(4, player.getPlayerStatus());
        player.resumePlayer();
        assertEquals(3, player.getPlayerStatus());
        player.seekPlayer(3000);
        // Seeking to 3000 yields (1,11) no later than the time event at 3000.
        assertTrue(has(run(player, 500, e -> is(e, 4, 3000)), 1, 11));
        player.pausePlayer();
        assertEquals(4, player.getPlayerStatus());
        player.stopPlayer();
        assertEquals(2, player.getPlayerStatus());
        // After a stop, startPlayer plays from the given position, here 1000 ms, and the status
        // goes back to 3.
        call(player, "startPlayer", 1000);
        assertTrue(has(run(player, 500, e -> is(e, 4, 1000)), 4, 1000));
        assertEquals(3, player.getPlayerStatus());
        call(player, "closePlayer");
        assertEquals(1, player.getPlayerStatus());
        call(player, "shutDownPlayer");
        assertEquals(0, player.getPlayerStatus());
    }

    @Test
    public void controlsApplyOnlyInTheirStates() {
        create(true);
        open(master.getPath());
        // The content is run to its end first.
        run(player, 10000, e -> e[0] == 2);
        player.pausePlayer();
        player.resumePlayer();
        player.seekPlayer(1000);
        player.stopPlayer();
        List<int[]> events = run(player, 200, e -> false);
        // After the end, pause, resume, seek and stop produce none of the (1,9), (1,11) or (1,8)
        // events.
        assertFalse(has(events, 1, 9) || has(events, 1, 11) || has(events, 1, 8));
        assertEquals(2, player.getPlayerStatus());
        player.setAudioStream(99);
        // 99 is not a stream id of this content, so setAudioStream reports INVALID_PARAMETER as an
        // error event.
        assertTrue(has(run(player, 200, e -> e[0] == 6), 6, NexPlayer.NexErrorCode.INVALID_PARAMETER.getIntegerCode()));
        call(player, "startPlayer", 0);
        // Once the content has ended, startPlayer leaves the status at 2.
        assertEquals(2, player.getPlayerStatus());
    }

    @Test
    public void volumeIsClampedAndMuteKeepsIt() {
        create(true);
        player.setVolume(1.5f);
        // Volume is clamped to 0..1 before it reaches the engine: 1.5 becomes 1.0 and -0.5 becomes
        // 0.0.
        assertEquals(1.0f, (Float) field(player.mNexPlayer, "mVolume"), 0);
        player.setVolume(-0.5f);
        assertEquals(0.0f, (Float) field(player.mNexPlayer, "mVolume"), 0);
        player.setVolume(0.3f);
        // Mute sets the engine's volume to 0, but the player keeps 0.3, which unmute restores.
        player.setMute(true);
        assertEquals(0.0f, (Float) field(player.mNexPlayer, "mVolume"), 0);
        player.setMute(false);
        assertEquals(0.3f, (Float) field(player.mNexPlayer, "mVolume"), 0);
    }

    @Test
    public void optionsSetBeforeCreationReachTheEngine() {
        // These three options are given before any engine exists and must be held until creation
        // applies them.
        player.setPlayerProperty(117, 3000000);
        player.setLowLatency(true, 800);
        player.setFirstFrame(true);
        create(true);
        // Log level 3 reaches the engine as 1.
        player.setLogLevel(3);
        assertEquals(1, engineProperty(NexProperty.LOG_LEVEL));
        // The low latency value, 800, becomes the initial buffering duration.
        assertEquals(800, engineProperty(NexProperty.INITIAL_BUFFERING_DURATION));
        open(master.getPath());
        // With 3000000 given to command 117, the content opens on the 2500000 bps track.
        assertEquals(2500000, player.getContentInfoInt(4));
        assertEquals(1, ((Map<?, ?>) field(player.mNexPlayer, "mProperties")).get(60));
    }

    @Test
    public void setPlayerPropertyMapsEachCommand() {
        // Commands given before creation return 0, and so does the unknown 12345, which changes
        // nothing asserted.
        assertEquals(0, player.setPlayerProperty(9, 700));
        player.setPlayerProperty(10, 900);
        player.setPlayerProperty(516, 1000000);
        player.setPlayerProperty(131, 1);
        player.setPlayerProperty(132, 40);
        player.setPlayerProperty(901, 0);
        assertEquals(0, player.setPlayerProperty(12345, 1));
        create(true);
        // After 700 for command 9 and 900 for command 10, both buffering durations read 900.
        assertEquals(900, engineProperty(NexProperty.INITIAL_BUFFERING_DURATION));
        assertEquals(900, engineProperty(NexProperty.RE_BUFFERING_DURATION));
        assertEquals(1000000, engineProperty(NexProperty.MIN_BW));
        assertEquals(1, engineProperty(NexProperty.ENABLE_TRACKDOWN));
        assertEquals(40, engineProperty(NexProperty.TRACKDOWN_VIDEO_RATIO));
        // Caption length reads 8192, with command 901 given 0.
        assertEquals(8192, engineProperty(NexProperty.MAX_CAPTION_LENGTH));

        NexPlayerUnity auto = new NexPlayerUnity();
        // With command 789 set, creation leaves initial buffering unset.
        auto.setPlayerProperty(789, 1);
        auto.setTextureFromUnity(1, 10, 10, 0);
        assertEquals(null, ((Map<?, ?>) field(auto.mNexPlayer, "mProperties")).get(
                NexProperty.INITIAL_BUFFERING_DURATION.getPropertyId()));
        // Low latency given after creation shows up only once the player is shut down and created
        // again, and then as 500 rather than the 800 passed.
        auto.setLowLatency(true, 800);
        call(auto, "shutDownPlayer");
        auto.setTextureFromUnity(1, 10, 10, 0);
        assertEquals(500, ((Map<?, ?>) field(auto.mNexPlayer, "mProperties")).get(
                NexProperty.INITIAL_BUFFERING_DURATION.getPropertyId()));
    }

    @Test
    public void listsTracksAndSwitchesBandwidth() {
        // Command 116 with 0 is what lets setTrack act; without it the request is dropped, as
        // setTrackIsDroppedWhileABRIsOn shows.
        player.setPlayerProperty(116, 0);
        create(true);
        open(master.getPath());
        assertEquals(3, player.getTrackCount());
        assertEquals(1, player.getTrackID(1));
        assertEquals(2500000, player.getTrackBitrate(1));
        assertEquals(1920, player.getTrackWidth(1));
        assertEquals(1080, player.getTrackHeight(1));
        // 900000 picks the 800000 bps track, 640 wide, and a type 3 event with val 0 confirms the
        // switch.
        player.setTrack(900000);
        assertTrue(has(run(player, 200, e -> e[0] == 3), 3, 0));
        assertEquals(640, player.getContentInfoInt(2));
        assertEquals(800000, player.getContentInfoInt(4));
        // The setting survives shutDownPlayer and re-creation, so setTrack still switches.
        call(player, "shutDownPlayer");
        create(true);
        open(master.getPath());
        player.setTrack(900000);
        assertTrue(has(run(player, 200, e -> e[0] == 3), 3, 0));
        assertEquals(640, player.getContentInfoInt(2));
    }

    @Test
    public void setTrackIsDroppedWhileABRIsOn() {
        create(true);
        open(master.getPath());
        player.setTrack(900000);
        // Still the 1920-wide track: with ABR on, setTrack changed nothing.
        assertEquals(1920, player.getContentInfoInt(2));
    }

    @Test
    public void listsAndSelectsAudioStreams() {
        create(true);
        open(master.getPath());
        assertEquals(2, player.getAudioStreamCount());
        assertEquals("Deutsch", player.getAudioStreamName(1));
        assertEquals("de", player.getAudioStreamLanguage(1));
        assertEquals("English", player.getCurrentAudioStreamName());
        player.setAudioStream(player.getAudioStreamID(1));
        // The (1,49) event confirms the selection, after which the current-stream getters report
        // the new stream.
        assertTrue(has(run(player, 200, e -> is(e, 1, 49)), 1, 49));
        assertEquals(player.getAudioStreamID(1), player.getCurrentAudioStreamID());
        assertEquals("Deutsch", player.getCurrentAudioStreamName());
        assertEquals("de", player.getCurrentAudioStreamLanguage());
    }

    @Test
    public void listsSelectsAndTurnsOffCaptionStreams() {
        create(true);
        open(master.getPath());
        assertEquals(1, player.getCaptionStreamCount());
        assertEquals("English CC", player.getCaptionStreamName(0));
        assertEquals("en", player.getCaptionStreamLanguage(0));
        int id = player.getCaptionStreamID(0);
        call(player, "OnOffSubtitle", false);
        run(player, 200, e -> is(e, 1, 49));
        // Content info 7 holds the caption stream id: -2 while subtitles are off, and the same id
        // again once they are back on.
        assertEquals(-2, player.getContentInfoInt(7));
        call(player, "OnOffSubtitle", true);
        run(player, 200, e -> is(e, 1, 49));
        assertEquals(id, player.getContentInfoInt(7));
        player.setCaptionStream(id);
        assertTrue(has(run(player, 500, e -> is(e, 1, 49)), 1, 49));
    }

    @Test
    public void streamHelperSkipsWhatCannotBeListed() throws Exception {
        // The variant without BANDWIDTH and the I-frame stream are not listed as tracks, and the
        // audio rendition has no NAME or LANGUAGE.
        File odd = Playlists.master(tmp.newFolder(), "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",DEFAULT=YES,URI=\"x.m3u8\"\n"
                + "#EXT-X-STREAM-INF:RESOLUTION=640x360\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720\nmid.m3u8\n"
                + "#EXT-X-I-FRAME-STREAM-INF:BANDWIDTH=200000,URI=\"i.m3u8\"\n");
        create(true);
        open(odd.getPath());
        assertEquals(1, player.getTrackCount());
        assertEquals(2500000, player.getTrackBitrate(0));
        // The listing and the current-stream getters use different fallbacks: unknownName and
        // unknownLanguage in the list, unnamed Audio and unnamed language for the current stream.
        assertEquals("unknownName", player.getAudioStreamName(0));
        assertEquals("unknownLanguage", player.getAudioStreamLanguage(0));
        assertEquals("unnamed Audio", player.getCurrentAudioStreamName());
        assertEquals(0, player.getCaptionStreamCount());
        // -2 selects no listed stream; afterwards the current audio id reads 0.
        player.setAudioStream(-2);
        run(player, 200, e -> is(e, 1, 49));
        assertEquals(0, player.getCurrentAudioStreamID());
        assertEquals("unnamed language", player.getCurrentAudioStreamLanguage());
    }

    @Test
    public void fitsTheVideoIntoTheUnityTexture() {
        player.setScaleMode(2);
        player.setOpenGLVersion(true);
        create(true);
        open(master.getPath());
        run(player, 200, e -> e[0] == 4);
        assertEquals(1.0f, matrix()[0], 0.001f);
        // Mode 2 fits the 1920x1080 video into the 1000x1000 texture by width: x scale 1 and y
        // scale 1080 / 1920 = 0.5625, with no offset.
        assertEquals(0.5625f, matrix()[5], 0.001f);
        assertEquals(0.0f, matrix()[13], 0.001f);
        player.updateTextureFromUnity(9, 1920, 540);
        // A 1920x540 texture, aspect 3.56 against the video's 1.78, is limited by height: y scale
        // 1 and x scale (540 * 1920 / 1080) / 1920 = 960 / 1920 = 0.5.
        assertEquals(0.5f, matrix()[0], 0.001f);
        assertEquals(1.0f, matrix()[5], 0.001f);
        // The new texture id 9 reaches the texture program, and setOpenGLVersion(true), given
        // before creation, selects OpenGL 3 there.
        assertEquals(9, field(field(player, "mTextureProgram"), "mTextureId"));
        assertTrue((Boolean) field(field(player, "mTextureProgram"), "mIsOpenGL3"));
    }

    @Test
    public void eachScaleModeHasItsMatrix() {
        create(true);
        open(master.getPath());
        run(player, 200, e -> e[0] == 4);
        // For a 1920x1080 video on 1000x1000: mode 1 scales by pixel size, 1920 / 1000 = 1.92 by
        // 1.08; modes 2 and 5 fit by width; mode 3 stretches to 1 by 1; mode 4 fills by height, x
        // 1920 / 1080 = 1.777; mode 6 gives 0.5 by 0.5. No mode shifts the picture.
        float[][] expected = {
                {1.92f, 1.08f, 0f, 0f}, {1f, 0.562f, 0f, 0f}, {1f, 1f, 0f, 0f},
                {1.777f, 1f, 0f, 0f}, {1f, 0.562f, 0f, 0f}, {0.5f, 0.5f, 0f, 0f}};
        for (int mode = 1; mode <= 6; mode++) {
            player.setScaleMode(mode);
            // The output size is given again after each mode change, before the matrix is read.
            player.setOutPlayPosition(1000, 1000);
            float[] m = matrix();
            float[] e = expected[mode - 1];
            assertEquals("mode " + mode, e[0], m[0], 0.001f);
            assertEquals("mode " + mode, e[1], m[5], 0.001f);
            assertEquals("mode " + mode, e[2], m[12], 0.002f);
            assertEquals("mode " + mode, e[3], m[13], 0.002f);
        }
    }

    @Test
    public void reportsContentInfoAndBuffer() {
        // Before creation there is no duration (-1) and no buffer (0).
        assertEquals(-1, player.getContentInfoInt(1));
        assertEquals(0, player.getBufferInfo());
        create(true);
        open(master.getPath());
        assertEquals(5500, player.getContentInfoInt(1));
        assertEquals(3, player.getContentInfoInt(0));
        // The buffer reads 100 after open and 50 after seeking to 4500 in the 5500 ms content.
        assertEquals(100, player.getBufferInfo());
        player.seekPlayer(4500);
        run(player, 100, e -> is(e, 1, 11));
        assertEquals(50, player.getBufferInfo());
    }
}
