/*
 * Builds one ZipResourceFile from whichever of the app's main and patch expansion files exist. The
 * main file is added first, so patch entries override main ones of the same name.
 */
package com.lanlaza.nexplayerunityplugin;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Finds the app's expansion files, main.<version>.<package>.obb and patch.<version>.<package>.obb,
 * in its OBB folder. A version of 0 or below is not looked for.
 */
public class APKExpansionSupport {
    /**
     * Returns null when neither file exists as a regular file, and passes on any IOException from
     * reading either zip.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion)
            throws IOException {
        ArrayList<File> files = new ArrayList<File>();
        if (mainVersion > 0) {
            files.add(new File(context.getObbDir(), "main." + mainVersion + "." + context.getPackageName() + ".obb"));
        }
        if (patchVersion > 0) {
            files.add(new File(context.getObbDir(), "patch." + patchVersion + "." + context.getPackageName() + ".obb"));
        }
        ZipResourceFile zip = null;
        for (File file : files) {
            if (file.isFile()) {
                // The zip is created only once a file is found, so a null result means neither
                // was.
                if (zip == null) {
                    zip = new ZipResourceFile();
                }
                zip.addPatchFile(file);
            }
        }
        return zip;
    }
}
