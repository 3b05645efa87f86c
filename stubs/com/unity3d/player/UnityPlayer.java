// Stand-in for the Unity engine's class, to build and run the plug-in here; a Unity game brings its own.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /**
     * Null until assigned; in Unity the player sets the running activity.
     */
    public static Activity currentActivity;
}
