package com.lanlaza.nexplayerengine;

import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Part of the engine stand-in: names and folders of stored content. Paths under /sdcard/ are the
 * device's external storage, as the /sdcard link makes them on a device.
 */
public class NexFileIO {
    private static final String SDCARD = "/sdcard/";

    static File file(String path) {
        if (path.startsWith(SDCARD)) {
            return new File(Environment.getExternalStorageDirectory(), path.substring(SDCARD.length()));
        }
        return new File(path);
    }

    /** The URL's last path segment without its extension. */
    public static String getContentTitle(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null) {
            return "content";
        }
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static String getCacheFolderPath(String cacheFolder, String title, int bandwidth) {
        return cacheFolder + title + "_" + bandwidth + "/";
    }

    /** title_bandwidth.store, or title_bandwidth_N.store with the first N not taken in the folder. */
    public static String makeUniqueStoreInfoFileName(String folder, String url, int bandwidth) {
        String base = getContentTitle(url) + "_" + bandwidth;
        String name = base + ".store";
        for (int n = 1; file(folder + name).exists(); n++) {
            name = base + "_" + n + ".store";
        }
        return name;
    }
}
