package com.lanlaza.nexplayerengine;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Part of the engine stand-in: reads the store info file that the offline store writes.
 */
public class NexStoredInfoFileUtils {
    /** An empty object when the file cannot be read as JSON. */
    public static JSONObject parseJSONObject(File file) {
        try {
            return new JSONObject(new String(Files.readAllBytes(NexFileIO.file(file.getPath()).toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return new JSONObject();
        }
    }
}
