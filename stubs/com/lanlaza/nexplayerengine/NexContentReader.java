/*
 * Fetches content whole: HTTP(S) URIs by one request, other locations as local files. A failure of
 * either becomes an EngineException that carries an engine error code.
 */
package com.lanlaza.nexplayerengine;

import android.net.Uri;

import com.lanlaza.nexplayerengine.NexPlayer.NexErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Map;

/**
 * Stand-in for the engine's native downloader: reads content from local paths, file: URIs,
 * descriptor ranges and HTTP(S) URLs. Failures carry the engine's error code.
 */
final class NexContentReader {
    static final int DEFAULT_TIMEOUT = 30000;

    static final class EngineException extends IOException {
        final NexErrorCode code;

        EngineException(NexErrorCode code, String message) {
            super(message);
            this.code = code;
        }
    }

    static boolean isHttp(String uri) {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    static String localPath(String uri) {
        return uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri;
    }

    static byte[] read(String uri, Map<String, String> headers) throws EngineException {
        if (uri == null) {
            throw new EngineException(NexErrorCode.SOURCE_OPEN_ERROR, "no location");
        }
        if (isHttp(uri)) {
            return request("GET", uri, headers, null, DEFAULT_TIMEOUT);
        }
        try {
            return Files.readAllBytes(new File(localPath(uri)).toPath());
        } catch (IOException e) {
            throw new EngineException(NexErrorCode.SOURCE_OPEN_ERROR, uri + ": " + e);
        }
    }

    static byte[] read(FileDescriptor fd, long offset, long length) throws EngineException {
        try {
            ByteBuffer buffer = ByteBuffer.allocate((int) length);
            FileInputStream in = new FileInputStream(fd);
            // Positional reads leave the descriptor's own position alone. The loop stops when the
            // buffer is full or a read returns no bytes.
            while (buffer.hasRemaining() && in.getChannel().read(buffer, offset + buffer.position()) > 0) {
            }
            return buffer.array();
        } catch (IOException e) {
            throw new EngineException(NexErrorCode.SOURCE_OPEN_ERROR, e.toString());
        }
    }

    /**
     * A status other than 200 is a PROTOCOL error, a server that cannot be reached or does not
     * answer in time a NETWORK error.
     */
    static byte[] request(String method, String url, Map<String, String> headers, byte[] body, int timeoutMs)
            throws EngineException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setRequestMethod(method);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new EngineException(NexErrorCode.HTTP_STATUS_ERROR, url + ": HTTP " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) > 0; ) {
                    out.write(chunk, 0, n);
                }
                return out.toByteArray();
            }
        } catch (EngineException e) {
            throw e;
        } catch (IOException e) {
            throw new EngineException(NexErrorCode.NETWORK_ERROR, url + ": " + e);
        }
    }

    /**
     * Resolves a playlist's reference beside the playlist; null when the playlist has no location.
     */
    static String resolve(String base, String ref) {
        if (ref.contains("://") || ref.startsWith("/")) {
            return ref;
        }
        if (base == null) {
            return null;
        }
        if (isHttp(base)) {
            return URI.create(base).resolve(ref).toString();
        }
        // A relative reference replaces the playlist's file name: base /data/m/master.m3u8 and ref
        // low.m3u8 give /data/m/low.m3u8.
        return new File(new File(localPath(base)).getParentFile(), ref).getPath();
    }
}
