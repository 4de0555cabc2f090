package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player class: the host sets currentActivity, and the messages the plug-in
 * sends to the game are printed, one line each; the last one is kept for the host to read.
 */
public class UnityPlayer {
    public static Activity currentActivity;
    public static String lastMessage;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
        lastMessage = message;
    }
}
