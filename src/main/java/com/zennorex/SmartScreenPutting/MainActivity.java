/*
 * Unity-hosted activity that turns text commands sent from Unity through Command into Android
 * actions. These actions launch or stop the player app, register screen receivers, lock the
 * device, wake the screen and install an update APK from USB storage. It publishes itself in the
 * static m_MainActivity so BootComplete can reach PlayerStopWithThread, and clears it in
 * onDestroy. Device mode frames go through the static SerialJava calls, which do nothing unless
 * that class holds an open port. On creation it also builds a wake lock and opens its own coin
 * serial port at 9600 baud.
 */
package com.zennorex.SmartScreenPutting;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends UnityPlayerActivity {
	
    static final String TAG = "MainActivity";
    public static String m_ZennoRexPlayer_PackageName = "com.zennorex.paronplayer";
	public static String PLAY_STOP = "android.intent.action.play_stop";
   	/**
   	 * Set in onCreate and cleared in onDestroy, so readers must check for null.
   	 */
   	public static MainActivity m_MainActivity = null;

    BroadcastReceiver m_screenOnOffReceiver = null;
    PowerManager.WakeLock mWakeLock = null;
    Context mContext = null;
    serialForCoin mSerial = null;
    /**
     * Amount handed from PlayerStopWithThread to PlayerStopThread; reset to 0 once the thread has
     * reported it.
     */
    int mMoney = 0;

    @Override
    protected void onCreate(Bundle bundle)
    {
    	super.onCreate(bundle);
       	m_MainActivity = this;

    	mContext = getApplicationContext();    	
        PowerManager manager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK with ON_AFTER_RELEASE is what reset_sleep relies on: acquiring turns the
        // screen on, and releasing pokes the user activity timer.
        mWakeLock = manager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "sp");
        serialOpen("/dev/ttyAMA2", 9600, 0);
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		// Every key event is reported as handled, and none is passed to the superclass.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
 		{
			return true;
 		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
	protected void onDestroy()
    {
		super.onDestroy();    		
       	m_MainActivity = null;
       	serialClose();
		if(m_screenOnOffReceiver != null)
			unregisterReceiver(m_screenOnOffReceiver);
	}
    
    public int serialOpen( String portName, int baudrate, int flags )
    {
    	if(mSerial == null)
    	{
    		mSerial = new serialForCoin();
    	}
    	
    	// A result of 1 means the port opened; on 0 the instance is closed and dropped so the next
    	// call builds a new one.
    	int nResult = mSerial.serialOpen(portName, baudrate, flags);
    	if( nResult == 0 )
    	{
    		serialClose();
    	}

    	return nResult;
    }
    
    public int serialClose()
    {
    	if(mSerial != null)
    		mSerial.serialClose();
    	
    	mSerial = null;
    	
    	return 1;
    }

    /**
     * Entry point for strings sent from Unity; matching ignores case, and an unknown string does
     * nothing.
     */
    public void Command(String str)
    {
    	Log.e("=== Command From Unity ===", str);

    	if(str.equalsIgnoreCase("test"))
    	{
    		UnityPlayer.UnitySendMessage("ComActivity", "Command", "test");
    	}
    	else if(str.equalsIgnoreCase("reg_screen"))
    	{
    		// The guard stops a repeated reg_screen from registering a second ScreenOnOff
    		// receiver.
    		if(m_screenOnOffReceiver == null)
    		{
	    		IntentFilter screenStateFilter = new IntentFilter();
	    		screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
	    		screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
	    		
	    		m_screenOnOffReceiver = new ScreenOnOff();
	            registerReceiver(m_screenOnOffReceiver, screenStateFilter);
    		}
    	}
    	else if(str.equalsIgnoreCase("unreg_screen"))
    	{
    		if(m_screenOnOffReceiver != null)
    			unregisterReceiver(m_screenOnOffReceiver);

    		m_screenOnOffReceiver = null;
    	}
    	else if(str.equalsIgnoreCase("go_sleep"))
    	{
    		// The sleep-mode frame goes out before lockNow turns the screen off; lockNow needs
    		// this app to be an active device admin.
    		SerialJava.SendChangeSleepMode();

    		DevicePolicyManager policyManager = (DevicePolicyManager) getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            policyManager.lockNow();
    	}
    	else if(str.equalsIgnoreCase("reset_sleep"))
    	{
            if(mWakeLock != null)
            {
                mWakeLock.acquire();
                mWakeLock.release();
            }
    	}
    	else if(str.equalsIgnoreCase("go_update"))
    	{
    		// getUpdateFile may return a file that doesn't exist; checkVersion returns false for
    		// it, so nothing is launched.
    		File file = getUpdateFile();
    		if(checkVersion(file) == true)
    		{
              Intent intent = new Intent(Intent.ACTION_VIEW);
              intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
              startActivity(intent);
    		}
    	}
    	else if(str.equalsIgnoreCase("play_start"))
    	{
    		PlayerStart();
    		SerialJava.SendChangeSleepMode();
    	}
    	else if(str.equalsIgnoreCase("play_stop"))
    	{
    		PlayerStop();
    		SerialJava.SendChangeNormalMode();
    	}
    	else if(str.equalsIgnoreCase("go_launcher"))
    	{
    		Intent intent = mContext.getPackageManager().getLaunchIntentForPackage("com.android.settings");
            if (intent != null)
            {
                mContext.startActivity(intent);
            }
    	}
    }

    /**
     * Launches the player package, or shows a long toast naming it when the package has no launch
     * intent.
     */
    void PlayerStart()
    {
        PackageManager packageManager = getPackageManager();
    	Intent intent = packageManager.getLaunchIntentForPackage(m_ZennoRexPlayer_PackageName);
    	if(intent != null)
    	{
    		startActivity(intent);	
    	}
    	else
    	{
    		String text = String.format("No Program : %s", m_ZennoRexPlayer_PackageName);
			Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
			toast.show();
    	}	
    }
    
	void PlayerStop()
    {
		// An implicit broadcast that reaches any receiver registered for the PLAY_STOP action.
		Intent intent = new Intent();
		intent.setAction(PLAY_STOP);
		sendBroadcast(intent);
    }

    void PlayerStopWithThread(int money)
    {
    	mMoney = money;
    	PlayerStopThread playerStopThread = new PlayerStopThread();
    	playerStopThread.start();
    }
    
    /**
     * Runs off the UI thread so the one-second wait doesn't block it. The order is: stop
     * broadcast, wait, normal-mode frame, then the coin message to Unity.
     */
    private class PlayerStopThread extends Thread 
    {
		@Override
		public void run()
		{
			super.run();

			PlayerStop();

			try
			{
				Thread.sleep(1000);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}

			SerialJava.SendChangeNormalMode();

			// Only 1000, 5000 and 10000 map to a Unity message; any other amount, such as the 0
			// sent by BootComplete, sends nothing.
			switch(mMoney)
			{
			case 1000:
				UnityPlayer.UnitySendMessage("ComActivity", "Command", "coin_1000");
				break;
			case 5000:
				UnityPlayer.UnitySendMessage("ComActivity", "Command", "coin_5000");
				break;
			case 10000:
				UnityPlayer.UnitySendMessage("ComActivity", "Command", "coin_10000");
				break;
			}

			mMoney = 0;
		}
    };

    public boolean isRunningProcess(String strPackageName)
    {
    	boolean isRun = false;

    	ActivityManager actMng = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
    	// Each running process name is compared exactly against the package name, and the loop
    	// stops at the first match; no match gives false.
    	List<ActivityManager.RunningAppProcessInfo> list = actMng.getRunningAppProcesses();
    	Iterator<ActivityManager.RunningAppProcessInfo> itr = list.iterator();
    	while(itr.hasNext())
    	{
    		ActivityManager.RunningAppProcessInfo rap = itr.next();
    		if( rap.processName.equals( strPackageName ) )
    		{
    			isRun = true;
    			break;
    		}
    	}

    	return isRun;
    }
    
    public boolean checkUpdate()
    {
		File file = getUpdateFile();
		return checkVersion(file);
    }
    
    File getUpdateFile()
    {
        String addStr = "/SmartScreenPutting-install.apk";
		File file = null;

        // Tries usbdisk1 to usbdisk4 and stops at the first existing install APK; if none exists,
        // the usbdisk4 path is returned anyway.
        for(int k = 1; k < 5; k++)
        {
            String str = "/storage/usbdisk";
            str += k;
            str += addStr;

    		file = new File(str);
    		if(file.exists() == true)
    			break;
        }

		return file;
    }

	boolean checkVersion(File file)
	{
		boolean isNewVersion = false;

	    if (file != null)
	    {
	        try
	        {
	    		if (file.exists())
	    		{
	                PackageManager packageManager = mContext.getPackageManager();
	                PackageInfo packageInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), 0);
                    String packageName = packageInfo.packageName;

                   	// Only an archive of this same package is compared; any other archive counts
                   	// as not newer.
                   	if("com.zennorex.SmartScreenPutting".equals(packageName)) 
                   	{
                   		int newVersionCode = packageInfo.versionCode;
   		                packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
   		                // The test is strictly greater: archive versionCode 5 against installed 4
   		                // gives true, while 4 against 4 gives false.
   		                isNewVersion = newVersionCode > packageInfo.versionCode;
                   	}
	    		}
	        }
	        catch (Exception e)
	        {
	            // Any failure while reading package info, including a null archive info, leaves
	            // the result false.
	            e.printStackTrace();
	        }
	    }
		
		return isNewVersion;
	} 
}
