/*
 * Broadcast receiver with two paths: a MOUSE_MOVE action stops the player through MainActivity
 * with an amount of 0, and every other action starts AutoStartUp.
 */
package com.zennorex.SmartScreenPutting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class BootComplete extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if(intent.getAction().equalsIgnoreCase("android.intent.action.MOUSE_MOVE"))
		{
			// The static is null while no MainActivity exists, so the event is then ignored.
			if(MainActivity.m_MainActivity != null)
			{
				Toast.makeText(context, "MOUSE_MOVE(Stop Player)", Toast.LENGTH_SHORT).show();
				MainActivity.m_MainActivity.PlayerStopWithThread(0);
			}
			
		}
		else
		{
			Intent serviceIntent = new Intent(context, AutoStartUp.class);
			context.startService(serviceIntent);
		}
	}
}
