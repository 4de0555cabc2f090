package com.lanlaza.nexplayerunityplugin;

import java.io.File;
import java.io.IOException;

/**
 * Test content: a master playlist of three variants, an I-frame track, two audio renditions and
 * one subtitle rendition, whose media playlists last 5.5 s each.
 */
final class Playlists {
    static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,URI=\"en.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Deutsch\",LANGUAGE=\"de\",URI=\"de.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",NAME=\"English CC\",LANGUAGE=\"en\",DEFAULT=YES,URI=\"cc.m3u8\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,AUDIO=\"aud\"\n"
            + "low.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720,AUDIO=\"aud\"\n"
            + "mid.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=5000000,RESOLUTION=1920x1080,AUDIO=\"aud\"\n"
            + "high.m3u8\n"
            + "#EXT-X-I-FRAME-STREAM-INF:BANDWIDTH=200000,RESOLUTION=640x360,URI=\"iframe.m3u8\"\n";

    static String media(String name) {
        return "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\n" + name + "0.ts\n#EXTINF:2.0,\n" + name
                + "1.ts\n#EXTINF:1.5,\n" + name + "2.ts\n#EXT-X-ENDLIST\n";
    }

    static File master(File dir) throws IOException {
        return master(dir, MASTER);
    }

    /** Writes the master text beside the three media playlists. */
    static File master(File dir, String text) throws IOException {
        for (String name : new String[]{"low", "mid", "high"}) {
            UnityHost.write(dir, name + ".m3u8", media(name));
        }
        return UnityHost.write(dir, "master.m3u8", text);
    }

    private Playlists() {
    }
}
