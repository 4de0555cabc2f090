/*
 * Builds the absolute path of the native engine library, using the VM file name for the VM SDK
 * type. It prefers the app's native library directory over a path derived from the files
 * directory.
 */
package com.lanlaza.nexplayerunityplugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.lanlaza.nexplayerengine.NexPlayer;

import java.lang.reflect.Field;

public class Util {
    private final static String LOG_TAG = "Util";

    private final static String engine = "libnexplayerengine.so";

    public static String getEnginePath(final Context context) {
        String engine = Util.engine;
        if (NexPlayer.getSDKType() == NexPlayer.NexSDKType.VM) {
            engine = "libnexplayerengine_vm.so";
        }

        Context baseContext = context.getApplicationContext();
        String filesPath = baseContext.getFilesDir().getAbsolutePath();
        // Fallback: the files path is cut just after the package name, so
        // "/data/data/com.example.app/files" becomes "/data/data/com.example.app/".
        String enginePath = filesPath.substring(0, filesPath.indexOf(baseContext.getPackageName()) + baseContext.getPackageName().length()) + "/";
        ApplicationInfo ai = context.getApplicationInfo();
        try {
            // Any reflection failure is ignored and leaves the fallback path.
            Field f = ApplicationInfo.class.getField("nativeLibraryDir");
            enginePath = (String) f.get(ai) + "/";
        } catch (Exception e) {
        }
        enginePath += engine;
        return enginePath;
    }
}
