/*
 * Stand-in for Unity's player class, which is not to be had outside Unity. It holds only the two
 * members that PluginBase reaches by reflection: the activity the plug-in works in, and the call
 * that carries a message to a game object, here handed on as one log line tagged "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Unity delivers it on a later frame; this stub logs at once.
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
