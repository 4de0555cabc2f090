package com.lanlaza.nexplayerengine;

import com.lanlaza.nexplayerengine.NexContentReader.EngineException;
import com.lanlaza.nexplayerengine.NexPlayer.NexErrorCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the engine stand-in: one HLS playlist, master or media, as the stand-in plays it.
 */
final class NexPlaylist {
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    static final class Variant {
        String uri;
        int bandwidth;
        int width;
        int height;
        boolean iFrame;
        String codecs;
    }

    static final class Segment {
        String uri;
        int startMs;
        int durationMs;
    }

    final String text;
    boolean master;
    final List<Variant> variants = new ArrayList<Variant>();
    final List<Map<String, String>> media = new ArrayList<Map<String, String>>();
    final List<Segment> segments = new ArrayList<Segment>();
    /** The attributes of the first #EXT-X-KEY whose METHOD is not NONE; null when there is none. */
    Map<String, String> key;
    int durationMs;

    private NexPlaylist(String text) {
        this.text = text;
    }

    static NexPlaylist parse(byte[] data) throws EngineException {
        String text = new String(data, java.nio.charset.StandardCharsets.UTF_8);
        String[] lines = text.split("\r?\n");
        if (!lines[0].trim().startsWith("#EXTM3U")) {
            throw new EngineException(NexErrorCode.INVALID_MEDIA, "not a playlist");
        }
        NexPlaylist playlist = new NexPlaylist(text);
        Variant pending = null;
        int pendingDuration = -1;
        try {
            for (String raw : lines) {
                String line = raw.trim();
                if (line.startsWith("#EXT-X-STREAM-INF:")) {
                    pending = variant(attributes(line));
                } else if (line.startsWith("#EXT-X-I-FRAME-STREAM-INF:")) {
                    Map<String, String> attributes = attributes(line);
                    Variant v = variant(attributes);
                    v.iFrame = true;
                    v.uri = attributes.get("URI");
                    playlist.variants.add(v);
                } else if (line.startsWith("#EXT-X-MEDIA:")) {
                    playlist.media.add(attributes(line));
                } else if (line.startsWith("#EXT-X-KEY:")) {
                    Map<String, String> attributes = attributes(line);
                    if (playlist.key == null && !"NONE".equals(attributes.get("METHOD"))) {
                        playlist.key = attributes;
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    String value = line.substring(8).split(",", 2)[0];
                    pendingDuration = (int) Math.round(Double.parseDouble(value) * 1000);
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    if (pending != null) {
                        pending.uri = line;
                        playlist.variants.add(pending);
                        pending = null;
                    } else if (pendingDuration >= 0) {
                        Segment segment = new Segment();
                        segment.uri = line;
                        segment.startMs = playlist.durationMs;
                        segment.durationMs = pendingDuration;
                        playlist.segments.add(segment);
                        playlist.durationMs += pendingDuration;
                        pendingDuration = -1;
                    }
                }
            }
        } catch (RuntimeException e) {
            throw new EngineException(NexErrorCode.INVALID_MEDIA, "bad playlist line: " + e);
        }
        playlist.master = !playlist.variants.isEmpty();
        return playlist;
    }

    private static Variant variant(Map<String, String> attributes) {
        Variant v = new Variant();
        v.bandwidth = Integer.parseInt(attributes.getOrDefault("BANDWIDTH", "0"));
        String resolution = attributes.get("RESOLUTION");
        if (resolution != null) {
            String[] size = resolution.split("x");
            v.width = Integer.parseInt(size[0]);
            v.height = Integer.parseInt(size[1]);
        }
        v.codecs = attributes.get("CODECS");
        return v;
    }

    static Map<String, String> attributes(String line) {
        Map<String, String> attributes = new HashMap<String, String>();
        Matcher m = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (m.find()) {
            attributes.put(m.group(1), m.group(2).replace("\"", ""));
        }
        return attributes;
    }
}
