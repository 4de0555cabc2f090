/*
 * Checks NexPlayerUnity's subtitles and ID3 timed metadata against local files. These are the
 * shared master playlist in a temporary folder, SRT and WebVTT subtitles, files packed as stored
 * zips into the app's assets or expansion (OBB) files, and segments whose bytes are hand-built ID3
 * tags. setUp registers an external storage folder, creates the activity and writes the playlists.
 * play opens a path and steps UnityHost.run until a given event type or type 2. subtitle and
 * metadata read the player's current bytes and decode them with the charset name that
 * getTextEncodingType gives for the reported encoding type.
 */
package com.lanlaza.nexplayerunityplugin;

import static com.lanlaza.nexplayerunityplugin.UnityHost.call;
import static com.lanlaza.nexplayerunityplugin.UnityHost.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SubtitlesAndMetadataTest {
    /**
     * Two cues: "Hello" from 500 to 1500 ms and "World" from 3000 to 4000 ms.
     */
    private static final String SRT = "1\n00:00:00,500 --> 00:00:01,500\nHello\n\n2\n00:00:03,000 --> 00:00:04,000\nWorld\n";
    /**
     * One cue from 2000 to 2500 ms whose text keeps its <b> markup.
     */
    private static final String VTT = "WEBVTT\n\n00:02.000 --> 00:02.500\n<b>Hi</b> there\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Activity activity;
    private NexPlayerUnity player;
    private File master;

    @Before
    public void setUp() throws Exception {
        // Adds an external storage directory to the simulated environment before the activity is
        // created.
        ShadowEnvironment.addExternalDir(tmp.newFolder().getPath());
        activity = UnityHost.activity();
        player = new NexPlayerUnity();
        player.setAutoPlayback(true);
        master = Playlists.master(tmp.getRoot());
    }

    private List<int[]> play(String path, int type) {
        player.setTextureFromUnity(1, 100, 100, 0);
        call(player, "openPlayer", path);
        // Stops at the first event of the wanted type or of type 2, whichever comes first, within
        // 10000 ms.
        return run(player, 10000, e -> e[0] == type || e[0] == 2);
    }

    private String subtitle() {
        String charset = player.getTextEncodingType((Integer) call(player, "getCurrentSubtitleEncodingType"));
        return new String((byte[]) call(player, "getCurrentSubtitleByteArray"), Charset.forName(charset));
    }

    private static int count(List<int[]> events, int type) {
        int n = 0;
        for (int[] e : events) {
            n += e[0] == type ? 1 : 0;
        }
        return n;
    }

    /** A zip whose entries are stored, as expansion files and the APK's assets are. */
    private static File storedZip(File file, String name, byte[] data) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            ZipEntry entry = new ZipEntry(name);
            // STORED entries need their size and CRC set before putNextEntry or ZipOutputStream
            // rejects them; the data is then written uncompressed.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(data);
            zip.closeEntry();
        }
        return file;
    }

    private String obb(String kind, String entry, byte[] data) throws IOException {
        // Expansion file names follow kind.version.package.obb, here with version 3; the returned
        // path points into the zip with "!/" and the entry name.
        String name = kind + ".3." + activity.getPackageName() + ".obb";
        activity.getObbDir().mkdirs();
        storedZip(new File(activity.getObbDir(), name), entry, data);
        return activity.getObbDir() + "/" + name + "!/" + entry;
    }

    private void asset(String name, byte[] data) throws IOException {
        // The zip holds the file under assets/, so adding the zip as an asset path makes the file
        // reachable through the activity's AssetManager.
        activity.getAssets().addAssetPath(storedZip(tmp.newFile(), "assets/" + name, data).getPath());
    }

    @Test
    public void showsExternalSubtitlesFromAPathAndChangesThem() throws Exception {
        call(player, "setSubtitlePath", UnityHost.write(tmp.getRoot(), "a.srt", SRT).getPath());
        play(master.getPath(), 256);
        // SRT is reported as type 3; start and end follow the first cue, and the length 5 is the
        // byte count of "Hello".
        assertEquals(3, call(player, "getCurrentSubtitleType"));
        assertEquals("Hello", subtitle());
        assertEquals(500, call(player, "getCurrentSubtitleStartTime"));
        assertEquals(1500, call(player, "getCurrentSubtitleEndTime"));
        assertEquals(5, call(player, "getCurrentSubtitleDataLength"));
        call(player, "changeSubtitlePath", UnityHost.write(tmp.getRoot(), "b.vtt", VTT).getPath());
        run(player, 3000, e -> e[0] == 256);
        // After the change to the VTT file, the type, string and start time follow its cue, while
        // the byte array is still expected to hold the SRT's "Hello".
        assertEquals(1342177281, call(player, "getCurrentSubtitleType"));
        assertEquals("<b>Hi</b> there", call(player, "getCurrentSubtitleString"));
        assertEquals("Hello", subtitle());
        assertEquals(2000, call(player, "getCurrentSubtitleStartTime"));
    }

    @Test
    public void utf16SubtitlesKeepTheirEncoding() throws Exception {
        // A BOM followed by UTF-16BE bytes; "UTF-16" decodes by that BOM, so "Grüße" comes back
        // unchanged.
        byte[] srt = ("\uFEFF" + SRT.replace("Hello", "Grüße")).getBytes(StandardCharsets.UTF_16BE);
        call(player, "setSubtitlePath", UnityHost.write(tmp.getRoot(), "u.srt", srt).getPath());
        play(master.getPath(), 256);
        assertEquals("UTF-16", player.getTextEncodingType((Integer) call(player, "getCurrentSubtitleEncodingType")));
        assertEquals("Grüße", subtitle());
        // Mappings of two other encoding types to charset names, checked directly.
        assertEquals("UTF-16LE", player.getTextEncodingType(268435456));
        assertEquals("UTF-8", player.getTextEncodingType(7));
    }

    @Test
    public void subtitlesTurnedOffOrSeekedPastAreNotShown() throws Exception {
        call(player, "setSubtitlePath", UnityHost.write(tmp.getRoot(), "a.srt", SRT).getPath());
        player.setTextureFromUnity(1, 100, 100, 0);
        call(player, "openPlayer", master.getPath());
        // A short run until the first type-4 event, so playback has started before subtitles are
        // turned off.
        run(player, 200, e -> e[0] == 4);
        call(player, "OnOffSubtitle", false);
        // Runs until a type-4 event whose value is at least 2000, past the first cue's end at
        // 1500, and expects no type-256 events in that span.
        assertEquals(0, count(run(player, 2500, e -> e[0] == 4 && e[1] >= 2000), 256));
        call(player, "OnOffSubtitle", true);
        // 3500 lies after the second cue's start at 3000; no type-256 event is expected on the way
        // to type 2.
        player.seekPlayer(3500);
        List<int[]> events = run(player, 10000, e -> e[0] == 2);
        assertEquals(0, count(events, 256));
        player.seekPlayer(0);
        // Starting at 2900 skips the first cue and reaches the second, so exactly one type-256
        // event is expected, holding "World".
        call(player, "startPlayer", 2900);
        assertEquals(1, count(run(player, 10000, e -> e[0] == 2), 256));
        assertEquals("World", subtitle());
    }

    @Test
    public void aMissingSubtitleLeavesPlaybackGoing() {
        call(player, "setSubtitlePath", new File(tmp.getRoot(), "none.srt").getPath());
        // Playing until type 2 must succeed with no type-256 events, even though the subtitle file
        // does not exist.
        List<int[]> events = play(master.getPath(), 2);
        assertEquals(0, count(events, 256));
        assertEquals(2, events.get(events.size() - 1)[0]);
    }

    @Test
    public void subtitlesComeFromAssetsAndExpansionFiles() throws Exception {
        asset("s.srt", SRT.getBytes(StandardCharsets.UTF_8));
        player.setTextureFromUnity(1, 100, 100, 0);
        // The jar path names an APK that does not exist as a file; the test expects the entry
        // after "!/" to be found among the assets added above.
        call(player, "setSubtitleFD", "jar:file:/data/app/base.apk!/assets/s.srt");
        play(master.getPath(), 256);
        assertEquals("Hello", subtitle());
        call(player, "changeSubtitleFD", "jar:file:/data/app/base.apk!/assets/s.srt");
        // Seeking to 2900 should bring up the second cue after the subtitle was opened again.
        player.seekPlayer(2900);
        run(player, 3000, e -> e[0] == 256);
        assertEquals("World", subtitle());

        // A new player reads a VTT file from a patch expansion file, stored in a subfolder of the
        // zip.
        NexPlayerUnity second = new NexPlayerUnity();
        player = second;
        player.setAutoPlayback(true);
        player.setTextureFromUnity(1, 100, 100, 0);
        call(player, "setSubtitleFD", obb("patch", "subs/v.vtt", VTT.getBytes(StandardCharsets.UTF_8)));
        play(master.getPath(), 256);
        assertEquals("<b>Hi</b> there", call(player, "getCurrentSubtitleString"));
    }

    @Test
    public void opensContentFromAssetsAndExpansionFiles() throws Exception {
        asset("movie/a.m3u8", Playlists.media("a").getBytes(StandardCharsets.UTF_8));
        player.setTextureFromUnity(1, 100, 100, 0);
        call(player, "openFD", "jar:file:/data/app/base.apk!/assets/movie/a.m3u8");
        List<int[]> events = run(player, 10000, e -> e[0] == 2);
        // The second polled event is expected to be type 1 with value 1 for content opened from
        // assets; the duration is again 5500 ms, from 2.0 + 2.0 + 1.5 s.
        assertTrue(events.get(1)[0] == 1 && events.get(1)[1] == 1);
        assertEquals(5500, player.getContentInfoInt(1));

        NexPlayerUnity second = new NexPlayerUnity();
        second.setAutoPlayback(true);
        second.setTextureFromUnity(1, 100, 100, 0);
        call(second, "openFD", obb("main", "b.m3u8", Playlists.media("b").getBytes(StandardCharsets.UTF_8)));
        events = run(second, 10000, e -> e[0] == 2);
        assertEquals(2, events.get(events.size() - 1)[0]);
        // An entry missing from the assets must end in a type-6 event within 2000 ms.
        call(second, "openFD", "jar:file:/data/app/base.apk!/assets/none.m3u8");
        events = run(second, 2000, e -> e[0] == 6);
        assertEquals(6, events.get(events.size() - 1)[0]);
    }

    /** An ID3v2.4 tag of the frames given as id, encoding byte and text, then other bytes. */
    private static byte[] tag(Object... frames) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < frames.length; i += 2) {
            byte[] data = (byte[]) frames[i + 1];
            body.write(((String) frames[i]).getBytes(StandardCharsets.ISO_8859_1));
            // Frame header: the id, four size bytes holding 7 bits each, then two zero flag bytes.
            // Only the low two size bytes are filled, so sizes must stay below 16384; e.g. 200
            // bytes become 1 and 72.
            body.write(new byte[]{0, 0, (byte) (data.length >> 7), (byte) (data.length & 0x7f), 0, 0});
            body.write(data);
        }
        int size = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Tag header: "ID3", version 4.0, no flags, and the body size in the same 7-bit form.
        out.write(new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 0x7f)});
        body.writeTo(out);
        out.write(new byte[]{0x47, 0x40, 0x11});
        return out.toByteArray();
    }

    private static byte[] text(int encoding, String value, Charset charset) {
        byte[] text = value.getBytes(charset);
        byte[] frame = new byte[text.length + 1];
        // The first byte is the ID3 text encoding (0 ISO-8859-1, 1 UTF-16 with BOM, 2 UTF-16BE, 3
        // UTF-8), matching the charset each caller passes.
        frame[0] = (byte) encoding;
        System.arraycopy(text, 0, frame, 1, text.length);
        return frame;
    }

    private String metadata(int type, String tagId) {
        byte[] data = (byte[]) call(player, "getTimedMetadata_Data", type, tagId);
        String charset = player.getTextEncodingType((Integer) call(player, "getTimedMetadata_EncodingType", type, tagId));
        // The encoding type is fetched even when there is no data; null data gives null instead of
        // a decoded string.
        return data == null ? null : new String(data, Charset.forName(charset));
    }

    @Test
    public void handsOnTheTimedMetadataOfEachSegment() throws Exception {
        File dir = tmp.newFolder();
        // id0 holds a full tag; COMM, PRIV and TXXX carry a prefix ending in a zero byte, which
        // the player is expected to strip.
        UnityHost.write(dir, "id0.ts", tag(
                "TIT2", text(3, "Title ✓", StandardCharsets.UTF_8),
                "TALB", text(0, "Albüm", StandardCharsets.ISO_8859_1),
                "TPE1", text(1, "\uFEFFArtist", StandardCharsets.UTF_16LE),
                "TCON", text(2, "Genre", StandardCharsets.UTF_16BE),
                "TRCK", text(3, "7", StandardCharsets.UTF_8),
                "TDRC", text(3, "2024", StandardCharsets.UTF_8),
                "COMM", text(3, "eng\0Comment", StandardCharsets.UTF_8),
                "PRIV", "owner\0data".getBytes(StandardCharsets.ISO_8859_1),
                "TXXX", text(3, "desc\0Value", StandardCharsets.UTF_8),
                "TSSE", text(1, "\uFEFFEncoder", StandardCharsets.UTF_16LE)));
        // id1 is four bytes with no tag at all.
        UnityHost.write(dir, "id1.ts", new byte[]{0x47, 0x40, 0x11, 0x10});
        byte[] cut = tag("TIT2", text(3, "Cut", StandardCharsets.UTF_8));
        // id2 keeps the 10-byte header and only the first four bytes of the frame, its id, so the
        // frame is cut off.
        UnityHost.write(dir, "id2.ts", java.util.Arrays.copyOf(cut, 14));
        File media = UnityHost.write(dir, "id.m3u8", Playlists.media("id"));

        // Before anything has played there is no metadata.
        assertNull(call(player, "getTimedMetadata_Data", 0, ""));
        // Frames listed here are read through type 12 by their id; TIT2 is not in the list, so it
        // gives null below.
        call(player, "setTimedMetadata_CustomTags", "TSSE,PRIV");
        List<int[]> events = play(media.getPath(), 2);
        // Exactly one event of type 589826 is expected across the three segments, and only id0
        // holds a complete tag.
        assertEquals(1, count(events, 589826));
        assertEquals("Title ✓", metadata(0, ""));
        assertEquals("Albüm", metadata(1, ""));
        assertEquals("Artist", metadata(2, ""));
        assertEquals("Genre", metadata(4, ""));
        assertEquals("7", metadata(6, ""));
        assertEquals("2024", metadata(7, ""));
        assertEquals("data", metadata(9, ""));
        assertEquals("Comment", metadata(10, ""));
        assertEquals("Value", metadata(11, ""));
        assertEquals("Encoder", metadata(12, "TSSE"));
        assertEquals("data", metadata(12, "PRIV"));
        assertNull(metadata(12, "TIT2"));
        // The tag has no frame for type 3, so the result is null; type 5 has none either, yet its
        // encoding type reads 0.
        assertNull(metadata(3, ""));
        assertEquals(0, call(player, "getTimedMetadata_EncodingType", 5, ""));
        assertEquals(2, events.get(events.size() - 1)[0]);
    }
}
