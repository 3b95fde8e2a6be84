package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player class, which the game supplies at run time. It holds only
 * the member this library reads: the activity the game runs in, set by whoever hosts the library.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
