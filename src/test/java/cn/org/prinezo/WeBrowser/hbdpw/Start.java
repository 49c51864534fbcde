/*
 * Robolectric gives the activity and the service a simulated Android, so this runs in a plain JVM;
 * the loop below stands in for the device's main thread.
 */
package cn.org.prinezo.WeBrowser.hbdpw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's host here, not a test: opens WeBrowser under Robolectric, runs the PushService it asks for,
 * and for -Dseconds (default 30) prints the address loaded and each notification posted.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void run() throws Exception
	{
		WeBrowser browser = Robolectric.buildActivity(WeBrowser.class).setup().get();
		Intent intent = shadowOf(browser.getApplication()).getNextStartedService();
		PushService service = Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1).get();
		// Reuses WeBrowserTest's lookup of the WebView inside the content frame.
		System.out.println("Loaded: " + shadowOf(WeBrowserTest.webView(browser)).getLastLoadedUrl());
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// Integer.getInteger reads the system property seconds, so -Dseconds=60 runs for a minute.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 30);
		while (System.currentTimeMillis() < end)
		{
			// Idling runs any work queued on the main looper, so pending notifications get posted
			// before they are read.
			shadowOf(Looper.getMainLooper()).idle();
			for (Notification notification : shadowOf(manager).getAllNotifications())
				System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
						+ " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
			// Each notification is printed once because all of them are cancelled after every
			// pass.
			manager.cancelAll();
			Thread.sleep(100);
		}
	}
}
