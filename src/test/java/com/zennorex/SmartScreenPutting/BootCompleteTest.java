/*
 * Checks the boot path and the mouse-move stop path with real broadcasts under Robolectric. A boot
 * broadcast must start the AutoStartUp service, and creating that service must in turn start
 * MainActivity. Robolectric only records start requests and does not run them, so the test drives
 * each hop by hand.
 */
package com.zennorex.SmartScreenPutting;

import static com.zennorex.SmartScreenPutting.SerialDevice.gameMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The manifest's BootComplete receiver: boot start and the mouse that stops the player. */
@RunWith(RobolectricTestRunner.class)
public class BootCompleteTest
{
    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootStartsTheApp()
    {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcast receivers run on the main looper, so it is drained before checking what they
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AutoStartUp.class.getName(), service.getComponent().getClassName());

        // The recorded intent is reused so the service is created as the receiver asked for it.
        Robolectric.buildService(AutoStartUp.class, service).create();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mouseMoveStopsPlayerWithoutCredit() throws Exception
    {
        // The activity is set up first because the toast and the stop broadcast are expected from
        // it.
        Robolectric.buildActivity(MainActivity.class).setup();
        app.sendBroadcast(new Intent("android.intent.action.MOUSE_MOVE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("MOUSE_MOVE(Stop Player)", ShadowToast.getTextOfLatestToast());

        Thread.sleep(1500);    // the stop thread's second
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> MainActivity.PLAY_STOP.equals(i.getAction())));
        // No acceptor sent a credit, so nothing may have reached the game; the stop comes from the
        // mouse alone.
        assertTrue(gameMessages().isEmpty());
    }
}
