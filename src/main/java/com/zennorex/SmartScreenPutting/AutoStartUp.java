/*
 * Service that, once created, looks up the launch intent for the package in
 * m_SmartScreenPutting_PackageName and starts that activity. If the package has no launch intent,
 * it shows a long toast naming the package instead.
 */
package com.zennorex.SmartScreenPutting;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.widget.Toast;

public class AutoStartUp extends Service
{
	static String TAG = "AutoStartUp";
	public static String m_SmartScreenPutting_PackageName = "com.zennorex.SmartScreenPutting";

	@Override
	public IBinder onBind(Intent intent) 
	{
		// Returning null means this service can only be started, never bound.
		return null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startSmartScreenPutting();
	}
	
	void startSmartScreenPutting()
	{
		PackageManager packageManager = getPackageManager();

    	Intent intent = packageManager.getLaunchIntentForPackage(m_SmartScreenPutting_PackageName);
        if(intent != null)
        {
        	startActivity(intent);	
        }
        else
        {
        	String text = String.format("No Program : %s", m_SmartScreenPutting_PackageName);
    		Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
    		toast.show();
        }
	}
}
