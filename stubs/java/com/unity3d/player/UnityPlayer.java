package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the class that Unity's engine supplies: only the member the plug-in uses. Unity sets
 * it to the game's activity; here the host example and the tests do. Left out of the plug-in's jar.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
