/*
 * Drives NexPlayerUnity against a local HTTP server that serves the shared test playlists, a copy
 * of the low variant with key tags, and a licence endpoint. It checks playback, the request
 * headers the player sends, error categories, licence signing and offline download. setUp fills
 * the content map and starts the server. serve answers from that map and records chosen request
 * headers and the licence request body into seen and challenge, which the tests then read. Each
 * test opens a URL through open, which first hands the player a texture and then steps
 * UnityHost.run until the open result or a type-6 event arrives.
 */
package com.lanlaza.nexplayerunityplugin;

import static com.lanlaza.nexplayerunityplugin.UnityHost.call;
import static com.lanlaza.nexplayerunityplugin.UnityHost.field;
import static com.lanlaza.nexplayerunityplugin.UnityHost.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.lanlaza.nexplayerengine.NexPlayer.NexErrorCategory;
import com.lanlaza.nexplayerengine.NexPlayer.NexErrorCode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class StreamingAndDrmTest {
    /**
     * Put before every segment of drm.m3u8, so opening that playlist brings requests to the
     * licence endpoint, whose headers and body the tests then inspect.
     */
    private static final String KEY = "#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"skd://key1\",KEYID=0x0a0b0c0d\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private String base;
    /**
     * Written by setUp and by the server's handler threads, hence the concurrent maps; seen is
     * keyed "path header-name", e.g. "master.m3u8 X-Token".
     */
    private final Map<String, String> content = new ConcurrentHashMap<String, String>();
    private final Map<String, String> seen = new ConcurrentHashMap<String, String>();
    /**
     * Status that serve returns for the licence path; aRefusedLicenceEndsInTheErrorEvent sets it
     * to 403. It is volatile because the handler runs on a server thread.
     */
    private volatile int licenseStatus = 200;
    /**
     * Raw body of the latest licence request, kept so that the expected signature can be
     * recomputed from it.
     */
    private volatile byte[] challenge;
    private NexPlayerUnity player;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        content.put("master.m3u8", Playlists.MASTER);
        for (String name : new String[]{"low", "mid", "high"}) {
            content.put(name + ".m3u8", Playlists.media(name));
            for (int i = 0; i < 3; i++) {
                // Segment bodies are just their own names, e.g. "mid1", which is enough for the
                // player to fetch them.
                content.put(name + i + ".ts", name + i);
            }
        }
        // Every #EXTINF line gets KEY in front of it, so each of the three low segments is
        // preceded by the key tag.
        content.put("drm.m3u8", Playlists.media("low").replace("#EXTINF", KEY + "#EXTINF"));
        UnityHost.activity();
        player = new NexPlayerUnity();
        player.setAutoPlayback(true);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        // Drops the leading slash so paths match the content keys, e.g. "/low0.ts" becomes
        // "low0.ts".
        String path = exchange.getRequestURI().getPath().substring(1);
        for (String name : new String[]{"X-Token", "NoColon", "license-pid", "license-signature"}) {
            String value = exchange.getRequestHeaders().getFirst(name);
            if (value != null) {
                seen.put(path + " " + name, value);
            }
        }
        byte[] body;
        int status;
        // The licence path accepts any body and replies with licenseStatus and a fixed body; every
        // other path gets 200 with its content, or 404 with an empty body.
        if (path.equals("license")) {
            challenge = exchange.getRequestBody().readAllBytes();
            status = licenseStatus;
            body = "licence".getBytes(StandardCharsets.UTF_8);
        } else {
            status = content.containsKey(path) ? 200 : 404;
            body = content.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Stops run at event 1 with value 2, the result open expects on success, or at any type-6
     * event, which category reads as an error code.
     */
    private static boolean opened(int[] e) {
        return (e[0] == 1 && e[1] == 2) || e[0] == 6;
    }

    private int[] open(String url) {
        player.setTextureFromUnity(1, 100, 100, 0);
        call(player, "openPlayer", url);
        List<int[]> events = run(player, 3000, StreamingAndDrmTest::opened);
        // The last event is the one that matched, or simply the last one seen if 3000 ms passed
        // without a match.
        return events.get(events.size() - 1);
    }

    private static NexErrorCategory category(int[] event) {
        // Only type-6 events carry an error code in their value; any other type fails here.
        assertEquals(6, event[0]);
        return NexErrorCode.fromIntegerValue(event[1]).getCategory();
    }

    @Test
    public void streamsOverHttpWithTheAdditionalHeaders() {
        player.setAdditionalHttpHeader("X-Token: abc");
        // A header line without a colon; the test checks that it never reaches the server.
        player.setAdditionalHttpHeader("NoColon abc");
        int[] event = open(base + "master.m3u8");
        assertEquals(2, event[1]);
        // Segments of 2.0 + 2.0 + 1.5 s give 5500 ms, and the three tracks match the three
        // variants.
        assertEquals(5500, player.getContentInfoInt(1));
        assertEquals(3, player.getTrackCount());
        assertEquals("abc", seen.get("master.m3u8 X-Token"));
        // high.m3u8 also carries the header, so it goes with media playlist requests as well as
        // with the master.
        assertEquals("abc", seen.get("high.m3u8 X-Token"));
        assertFalse(seen.containsKey("master.m3u8 NoColon"));
        List<int[]> events = run(player, 10000, e -> e[0] == 2);
        assertEquals(2, events.get(events.size() - 1)[0]);
    }

    @Test
    public void httpErrorsAndUnreachableServersEndInTheErrorEvent() {
        // missing.m3u8 gets a 404, which is expected as a protocol error; after the server stops,
        // a fresh player cannot connect at all, which is expected as a network error.
        assertEquals(NexErrorCategory.PROTOCOL, category(open(base + "missing.m3u8")));
        server.stop(0);
        player = new NexPlayerUnity();
        assertEquals(NexErrorCategory.NETWORK, category(open(base + "master.m3u8")));
    }

    private static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lower-case hex of the SHA-1 of the UTF-8 text, two digits per byte, for comparison with
        // generateHashForAlticast.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void protectedContentGetsASignedLicenceFromTheKeyServer() throws Exception {
        call(player, "setKeyServerUri", base + "license");
        player.setPlayerProperty(12, 5);
        // Of these optional headers serve records only license-pid, so it is the only one checked.
        player.setWVDRMOptionalHeaders("license-pid,p1");
        player.setWVDRMOptionalHeaders("license-timestamp,123");
        player.setSecretValueForSignature("secret");
        player.setmUseLicenseCache(true);
        player.setExtKeyCallback(77);
        assertEquals(2, open(base + "drm.m3u8")[1]);
        assertEquals("p1", seen.get("license license-pid"));
        // The signature header must equal the hash of the captured challenge, Base64-encoded
        // without line breaks, as the player computes it.
        assertEquals(call(player, "generateHashForAlticast", Base64.encodeToString(challenge, Base64.NO_WRAP)),
                seen.get("license license-signature"));
        Object drm = field(player, "mNexWVDRM");
        // The test expects these values from the setters above: 3 for mPersistent, and 5000 for
        // mTimeout after property 12 was set to 5.
        assertEquals(3, field(drm, "mPersistent"));
        assertEquals(5000, field(drm, "mTimeout"));
        assertEquals(77, field(player.mNexPlayer, "mAESKeyCallback"));
        // A second open of the same protected content must also succeed.
        assertEquals(2, open(base + "drm.m3u8")[1]);
    }

    @Test
    public void theSignatureCoversTheHeadersSecretTimestampAndRequest() throws Exception {
        player.setSecretValueForSignature("secret");
        player.setWVDRMOptionalHeaders("license-timestamp,123");
        player.setWVDRMOptionalHeaders("license-content-type,ct");
        player.setWVDRMOptionalHeaders("license-gamecode,g");
        player.setWVDRMOptionalHeaders("license-content-id,c");
        player.setWVDRMOptionalHeaders("license-system-id,s");
        player.setWVDRMOptionalHeaders("license-pid,p");
        // Expected input order: gamecode g, pid p, system id s, content id c, content type ct,
        // then the secret, timestamp 123 and the request abc.
        assertEquals(sha1("gpscctsecret123abc"), call(player, "generateHashForAlticast", "abc"));
        player.setPlayerProperty(12, 30);
        // With property 12 at 30 the expected input drops all the headers, and the timestamp part
        // reads null.
        assertEquals(sha1("secretnullabc"), call(player, "generateHashForAlticast", "abc"));
    }

    @Test
    public void aRefusedLicenceEndsInTheErrorEvent() {
        licenseStatus = 403;
        call(player, "setKeyServerUri", base + "license");
        // The 403 from the licence endpoint is expected as an auth error; the fresh player created
        // after shutDownPlayer never calls setKeyServerUri, yet it expects the same category.
        assertEquals(NexErrorCategory.AUTH, category(open(base + "drm.m3u8")));
        call(player, "shutDownPlayer");
        player = new NexPlayerUnity();
        assertEquals(NexErrorCategory.AUTH, category(open(base + "drm.m3u8")));
    }

    @Test
    public void onlyAnExistingLicenseFileIsHandedOn() throws Exception {
        // Returns false for a path with no file, and true once the file exists.
        assertFalse(player.setmLicenseFilePath(tmp.getRoot() + "/none.lic"));
        String file = tmp.newFile("a.lic").getPath();
        assertTrue(player.setmLicenseFilePath(file));
        // Called before the field is read: the test expects mNexPlayer, holding the license path,
        // to exist after this call.
        player.setTextureFromUnity(1, 100, 100, 0);
        assertEquals(file, field(player.mNexPlayer, "mLicenseFile"));
    }

    private void download(String name) throws InterruptedException {
        player.setTextureFromUnity(1, 100, 100, 0);
        call(player, "downloadKeyServer", base + "license");
        call(player, "downloadStream", base + name);
        // Up to 1000 rounds of 10 ms real sleep, each followed by one run step that drains events
        // without stopping on any, until the download reports 100 percent.
        for (int i = 0; i < 1000 && player.getDownloadPercentage() < 100; i++) {
            Thread.sleep(10);
            run(player, 0, e -> false);
        }
        assertEquals(100, player.getDownloadPercentage());
        // With the server stopped, the offline playback that follows can reach nothing over HTTP.
        server.stop(0);
    }

    @Test
    public void downloadsAStreamAndPlaysItOffline() throws InterruptedException {
        download("master.m3u8");
        call(player, "playOffline", base + "master.m3u8");
        List<int[]> events = run(player, 10000, e -> e[0] == 2 || e[0] == 6);
        assertEquals(2, events.get(events.size() - 1)[0]);
        assertEquals(5500, player.getContentInfoInt(1));
        // After the download only one track is expected, unlike the three seen when streaming the
        // master.
        assertEquals(1, player.getTrackCount());
    }

    @Test
    public void theStoredKeyIdComesBackForOfflinePlayback() throws InterruptedException {
        download("drm.m3u8");
        // No signature header is expected on the licence request made during this download; this
        // test sets no secret value.
        assertNull(seen.get("license license-signature"));
        call(player, "playOffline", base + "drm.m3u8");
        List<int[]> events = run(player, 10000, e -> e[0] == 2 || e[0] == 6);
        assertEquals(2, events.get(events.size() - 1)[0]);
    }
}
