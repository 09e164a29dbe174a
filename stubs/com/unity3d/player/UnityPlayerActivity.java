// Stand-in for the Unity engine's UnityPlayerActivity: the engine is not rebuilt here. It is a
// plain Activity, so the app's MainActivity can be created and run without the game.
package com.unity3d.player;

import android.app.Activity;

/**
 * Unity's version creates the player view in onCreate; this one adds nothing.
 */
public class UnityPlayerActivity extends Activity
{
}
