/*
 * Drives MainActivity's Command entry point with the command words the game sends, and checks the
 * side effects Robolectric records: messages to the game, bytes on a pseudo-terminal sensor,
 * started activities, broadcasts, toasts, wake locks and keyguard state. Each test gets a freshly
 * set-up activity, and the sensor port opened through SerialJava is closed after every test. Some
 * tests run socat and aapt, so both tools must be installed.
 */
package com.zennorex.SmartScreenPutting;

import static com.zennorex.SmartScreenPutting.SerialDevice.gameMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The game's commands and the activity's own behaviour, as Android runs MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Holds the socat links for the sensor and is removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Application app;
    MainActivity activity;

    @Before
    public void start()
    {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void closeSensor()
    {
        // SerialJava is used through static calls, so its port outlives the activity and would
        // carry over into the next test unless closed here.
        SerialJava.serialClose();
    }

    /** Gives the device a launchable app of the given package. */
    void installLaunchable(String packageName)
    {
        // Robolectric's package manager knows no other apps, so the test registers the activity
        // and its MAIN/LAUNCHER filter itself so launch lookups can find it.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, launcher);
    }

    @Test
    public void appStartsWithoutCoinPort()
    {
        // Setting up the activity publishes it in the static m_MainActivity and takes a wake lock
        // tagged "sp".
        assertSame(activity, MainActivity.m_MainActivity);
        assertEquals("sp", shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag());
        assertNull(activity.mSerial);    // /dev/ttyAMA2 is absent: serialOpen gave 0
        // A missing coin port must not make the activity finish.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void testCommandAnswersGame()
    {
        activity.Command("test");
        assertEquals(List.of("test"), gameMessages());
    }

    @Test
    public void screenEventsReachGameOnlyWhileRegistered()
    {
        activity.Command("reg_screen");
        // Both broadcasts wait until the main looper is idled, and the game gets them in the order
        // they were sent.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("screen_off", "screen_on"), gameMessages());

        activity.Command("unreg_screen");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // After unregistering, the extra screen-off adds nothing, so the list keeps only the two
        // earlier messages.
        assertEquals(List.of("screen_off", "screen_on"), gameMessages());
    }

    @Test
    public void sleepPlayStartAndStopDriveTheSensor() throws Exception
    {
        try (SerialDevice sensor = new SerialDevice(folder.newFolder()))
        {
            // SerialJava is opened on the socat link because the activity's own port does not
            // exist here.
            SerialJava.serialOpen(sensor.path, 9600, 0);

            activity.Command("go_sleep");
            // go_sleep puts the sensor into sleep mode and also locks the keyguard.
            assertEquals(SerialTest.SLEEP_MODE, sensor.read(8));
            assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());

            activity.Command("play_start");
            // play_start sends sleep mode whether or not the player is installed; without the
            // player, a toast names the missing package.
            assertEquals(SerialTest.SLEEP_MODE, sensor.read(8));
            assertEquals("No Program : com.zennorex.paronplayer", ShadowToast.getTextOfLatestToast());
            installLaunchable(MainActivity.m_ZennoRexPlayer_PackageName);
            activity.Command("play_start");
            assertEquals(SerialTest.SLEEP_MODE, sensor.read(8));
            // Once the player package has a launcher activity, play_start launches it.
            assertEquals(MainActivity.m_ZennoRexPlayer_PackageName,
                    shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

            activity.Command("play_stop");
            assertEquals(SerialTest.NORMAL_MODE, sensor.read(8));
            // play_stop returns the sensor to normal mode and sends PLAY_STOP as the test's first
            // broadcast.
            assertEquals(MainActivity.PLAY_STOP, shadowOf(app).getBroadcastIntents().get(0).getAction());
        }
    }

    @Test
    public void resetSleepTakesAndReleasesWakeLock()
    {
        activity.Command("reset_sleep");
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // reset_sleep acquires the wake lock exactly once and has released it by the time Command
        // returns.
        assertEquals(1, shadowOf(wakeLock).getTimesHeld());
        assertFalse(wakeLock.isHeld());
    }

    /** Packs the app's manifest and resources into an apk at the given path, with more aapt options. */
    static void packApk(File apk, String... options) throws Exception
    {
        // The usb folder is created first so aapt can write the apk into it.
        apk.getParentFile().mkdirs();
        // The framework resources are linked from a fixed system path, so that file must exist;
        // the extra options are appended after the base command.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml",
                "-S", "src/main/res", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()));
        command.addAll(List.of(options));
        // A nonzero exit code from aapt fails the test.
        assertEquals(0, new ProcessBuilder(command).start().waitFor());
    }

    @Test
    public void updateInstallsOnlyANewerApkOfThisPackage() throws Exception
    {
        activity.Command("go_update");
        // With no apk on any usb folder, go_update starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        // a newer apk of another package, then this package's at the installed version, then a newer one
        File storage = new File("/storage");
        // mkdirs returns true only if it created /storage, so cleanup removes that folder only in
        // that case.
        boolean madeStorage = storage.mkdirs();
        File otherApk = new File(storage, "usbdisk1/SmartScreenPutting-install.apk");
        File sameApk = new File(storage, "usbdisk2/SmartScreenPutting-install.apk");
        File apk = new File(storage, "usbdisk3/SmartScreenPutting-install.apk");
        try
        {
            // --replace-version lets --version-code 2 override the manifest's version, so this apk
            // is newer but belongs to com.other and is ignored.
            packApk(otherApk, "--rename-manifest-package", "com.other", "--version-code", "2", "--replace-version");
            activity.Command("go_update");
            assertNull(shadowOf(app).getNextStartedActivity());
            otherApk.delete();

            // With no options the apk keeps the manifest's own version, which checkUpdate must
            // treat as not newer.
            packApk(sameApk);
            assertFalse(activity.checkUpdate());
            activity.Command("go_update");
            assertNull(shadowOf(app).getNextStartedActivity());
            sameApk.delete();

            packApk(apk, "--version-code", "2", "--replace-version");
            assertTrue(activity.checkUpdate());
            activity.Command("go_update");
            // Only the newer apk of this package makes go_update start the installer.
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals(Uri.fromFile(apk), install.getData());
            assertEquals("application/vnd.android.package-archive", install.getType());
        }
        finally
        {
            // Files are deleted before their folders because File.delete removes only empty
            // folders; files that were never made just return false.
            for (File file : new File[] {otherApk, otherApk.getParentFile(), sameApk, sameApk.getParentFile(), apk, apk.getParentFile()})
                file.delete();
            if (madeStorage)
                storage.delete();
        }
    }

    @Test
    public void launcherCommandOpensSettingsWhenPresent()
    {
        activity.Command("go_launcher");
        // Without a settings app, go_launcher starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        installLaunchable("com.android.settings");
        activity.Command("go_launcher");
        assertEquals("com.android.settings", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void kioskSwallowsEveryKey()
    {
        // Every key, HOME included, is reported as handled, and the activity does not finish.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void processCheckFindsRunningProcess()
    {
        // The test expects the app's own package to count as running and the player's package not
        // to.
        assertTrue(activity.isRunningProcess(app.getPackageName()));
        assertFalse(activity.isRunningProcess(MainActivity.m_ZennoRexPlayer_PackageName));
    }
}
