package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's UnityPlayer (Unity, the engine that loads this plug-in, is not rebuilt):
 * only the members the plug-in calls. Each message to a Unity object is written with
 * android.util.Log under the tag UnitySendMessage, as "object.method(argument)".
 */
public class UnityPlayer {
    public static final String TAG = "UnitySendMessage";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String argument) {
        // Only logs; Unity calls the object's method.
        Log.i(TAG, gameObject + "." + methodName + "(" + argument + ")");
    }
}
