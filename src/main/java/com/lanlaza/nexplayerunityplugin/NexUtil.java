/*
 * Turns Unity-style jar asset URLs into paths relative to the APK's assets folder, and returns a
 * fixed marker string for any other input.
 */
package com.lanlaza.nexplayerunityplugin;

import com.lanlaza.nexplayerengine.NexLog;

public final class NexUtil {
    public static final String LOG_TAG = "NexUtil";
    public static final String INVAILD_FILE_PATH = "Invalid FILE Path";
    public static final String UNITY_FILE_PATH_HEADER = "jar:file:/";
    public static final String UNITY_FILE_PATH_SEPARATOR = "!/assets/";

    /**
     * @brief Gets Asset File Path from Unity's File Path
     * @param unityFilePath The Unity's Asset File Path
     * @return Asset File Path
     */
    public static String getAssetFilePath(String unityFilePath){
        String assetFilePath;
        if(unityFilePath.startsWith(UNITY_FILE_PATH_HEADER)) {
            int start = unityFilePath.lastIndexOf(UNITY_FILE_PATH_SEPARATOR) + UNITY_FILE_PATH_SEPARATOR.length();
            assetFilePath = unityFilePath.substring(start);
            NexLog.d(LOG_TAG, "Success" + unityFilePath);
        } else {
            assetFilePath = INVAILD_FILE_PATH;
            NexLog.d(LOG_TAG, "Invalid FILE Path" + unityFilePath);
        }

        return assetFilePath;
    }
}
