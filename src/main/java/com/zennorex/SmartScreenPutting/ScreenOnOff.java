/*
 * Forwards the screen turning on or off to the game as "screen_on" or "screen_off" on
 * ComActivity's Command; any other action is ignored.
 */
package com.zennorex.SmartScreenPutting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class ScreenOnOff extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// equals is called on the constant, so a null action falls through both branches without
		// throwing.
		if(Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
		{
			UnityPlayer.UnitySendMessage("ComActivity", "Command", "screen_on");
		}
		else if(Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
		{
			UnityPlayer.UnitySendMessage("ComActivity", "Command", "screen_off");
		}
	}
}
