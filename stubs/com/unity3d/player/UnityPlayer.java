package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's UnityPlayer, which can't run here: it only holds the game's
 * activity, which the Java side reads as {@code currentActivity}. The host (a test, or the start
 * run) sets it to the game's activity.
 */
public class UnityPlayer {

    public static Activity currentActivity;
}
