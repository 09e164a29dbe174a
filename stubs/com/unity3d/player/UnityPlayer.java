// Stand-in for the Unity engine's UnityPlayer: the engine is not rebuilt here. UnitySendMessage
// writes each message meant for the game to the log, so a run can see what reached the game.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
    static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        // Only logs, unlike Unity, which calls the named method on the game object.
        Log.i(TAG, gameObject + "." + methodName + ": " + message);
    }
}
