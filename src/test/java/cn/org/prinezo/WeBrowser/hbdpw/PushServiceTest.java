/*
 * Runs PushService under Robolectric, started from the very intent WeBrowser sends, against a
 * plain ServerSocket on port 2196 that plays the push server. start() waits for the service's
 * client to connect and send its first line, the tests then write JSON lines to it, and next()
 * drives the main looper until a notification appears so that its title, text and tap intent can
 * be checked. The fields carry the open sockets and the service from start() to the test and on to
 * stop().
 */
package cn.org.prinezo.WeBrowser.hbdpw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest
{
	ServerSocket server;
	Intent intent;
	ServiceController<PushService> service;
	Socket client;
	PrintWriter out;

	/** Starts PushService as WeBrowser asks for it; the server on port 2196 is opened before or after. */
	void start(boolean serverFirst) throws Exception
	{
		if (serverFirst)
			server = new ServerSocket(2196);
		WeBrowser browser = Robolectric.buildActivity(WeBrowser.class).setup().get();
		intent = shadowOf(browser.getApplication()).getNextStartedService();
		service = Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1);
		// Opening the server only after the service has started means the client's first dial
		// finds nothing listening, so the accept below proves that it dials again.
		if (!serverFirst)
			server = new ServerSocket(2196);
		// accept() gives up after ten seconds, failing the test rather than hanging.
		server.setSoTimeout(10000);
		client = server.accept();
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
		assertTrue(in.readLine().startsWith("hbdpw:<"));
		out = new PrintWriter(client.getOutputStream(), true);
	}

	/** Idles the main looper until a notification is posted; takes it off and returns it, or null after the seconds given. */
	Notification next(int seconds) throws Exception
	{
		NotificationManager manager = (NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE);
		// seconds * 20 polls 50 ms apart, so next(5) waits about five seconds.
		for (int i = 0; i < seconds * 20; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			List<Notification> posted = shadowOf(manager).getAllNotifications();
			if (!posted.isEmpty())
			{
				// Cancelling them all lets the next call see only newer notifications.
				manager.cancelAll();
				return posted.get(0);
			}
			Thread.sleep(50);
		}
		return null;
	}

	static Intent tap(Notification notification)
	{
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@After
	public void stop() throws Exception
	{
		if (service != null)
			service.destroy();
		if (server != null)
			server.close();
		if (client != null)
			client.close();
	}

	@Test
	public void pushedLinesPostNotificationsThatOpenWeBrowser() throws Exception
	{
		start(true);
		out.println("{\"sid\":\"hbdpw\",\"title\":\"Hi\",\"desc\":\"First\",\"url\":\"http://localhost:8080/a\"}");
		Notification notification = next(5);
		assertEquals("Hi", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("First", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(WeBrowser.class.getName(), tap(notification).getComponent().getClassName());
		assertEquals("http://localhost:8080/a", tap(notification).getStringExtra("url"));

		out.println("{\"sid\":\"hbdpw\",\"title\":\"Page\",\"desc\":\"Second\",\"page\":\"3\"}");
		Intent intent = tap(next(10));
		assertEquals(WeBrowser.class.getName(), intent.getComponent().getClassName());
		assertEquals("hbdpw", intent.getStringExtra("sid"));
		assertEquals("3", intent.getStringExtra("page"));
	}

	@Test
	public void otherSidAndNonJsonPostNothingAndHomePageOpensNothing() throws Exception
	{
		start(true);
		out.println("{\"sid\":\"other\",\"title\":\"Other\",\"desc\":\"x\",\"url\":\"http://localhost:8080/a\"}");
		out.println("not json");
		out.println("{\"sid\":\"hbdpw\",\"title\":\"Home\",\"desc\":\"x\",\"page\":\"0\"}");
		List<String> titles = new ArrayList<>();
		// Reads notifications until one titled Home arrives or 12 seconds pass with none; any
		// notification from the other sid or from the non-JSON line would be added first and break
		// the final equality. The home page notification carries no component, so tapping it opens
		// nothing.
		for (Notification notification; (notification = next(12)) != null; )
		{
			titles.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertNull(tap(notification).getComponent());
			if (titles.contains("Home"))
				break;
		}
		assertEquals(List.of("Home"), titles);
	}

	/** The service's current PushClient. */
	Thread pushClient() throws Exception
	{
		// Reads the private mClient field by reflection, since the test must see which client
		// thread is running.
		Field field = PushService.class.getDeclaredField("mClient");
		field.setAccessible(true);
		return (Thread) field.get(service.get());
	}

	@Test
	public void clientRetriesAndRedialsAndEachStartOrDestroyEndsTheLastClient() throws Exception
	{
		start(false);
		// Dropping the connection makes the client dial again, which the second accept waits for.
		client.close();
		client = server.accept();
		Thread first = pushClient();
		// A second start must ask for its intent to be redelivered, and it leaves a new client in
		// mClient.
		assertEquals(Service.START_REDELIVER_INTENT, service.get().onStartCommand(intent, 0, 2));
		Thread second = pushClient();
		service.destroy();
		service = null;
		// After destroy, both the replaced client and the current one must have ended within ten
		// seconds each.
		first.join(10000);
		second.join(10000);
		assertFalse(first.isAlive() || second.isAlive());
	}
}
