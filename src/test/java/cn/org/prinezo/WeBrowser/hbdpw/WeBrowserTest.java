/*
 * Checks WeBrowser's start-up address and PushService intent, and HttpDownloader's file and text
 * fetches, against a local HttpServer whose handlers serve a small body, record request headers,
 * or cut a response short. serve() and stop() give each test a fresh server on a free port, and
 * open() and webView() reach the activity's WebView through Robolectric.
 */
package cn.org.prinezo.WeBrowser.hbdpw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeBrowserTest
{
	static final byte[] BODY = "one\ntwo\n".getBytes();
	HttpServer server;
	String base;
	/**
	 * Holds one "Cookie|User-Agent" entry per request to /files/a.txt; a missing header shows as
	 * null.
	 */
	List<String> headers = new ArrayList<>();

	@Before
	public void serve() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/files/a.txt", exchange -> {
			headers.add(exchange.getRequestHeaders().getFirst("Cookie") + "|" + exchange.getRequestHeaders().getFirst("User-Agent"));
			exchange.sendResponseHeaders(200, BODY.length);
			exchange.getResponseBody().write(BODY);
			exchange.close();
		});
		server.createContext("/files/cut.txt", exchange -> {
			// Length 0 means a chunked body of unknown length; throwing before close ends the
			// exchange without the closing chunk, so the client sees a cut download.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(BODY);
			exchange.getResponseBody().flush();
			throw new RuntimeException("connection cut");
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void stop()
	{
		server.stop(0);
	}

	static WeBrowser open(Intent intent)
	{
		return Robolectric.buildActivity(WeBrowser.class, intent).setup().get();
	}

	static WebView webView(WeBrowser browser)
	{
		// setContentView makes the WebView the only child of the android.R.id.content frame.
		return (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void opensHomePageAndStartsPush()
	{
		WeBrowser browser = open(null);
		assertEquals("http://localhost:8080/hbdpw/0.html", shadowOf(webView(browser)).getLastLoadedUrl());
		Intent service = shadowOf(browser.getApplication()).getNextStartedService();
		assertEquals(PushService.class.getName(), service.getComponent().getClassName());
		assertEquals("hbdpw", service.getStringExtra("sid"));
		assertEquals("localhost", service.getStringExtra("svr"));
	}

	@Test
	public void opensPushedUrlOrPage()
	{
		Intent intent = new Intent().putExtra("url", "http://localhost:8080/a");
		assertEquals("http://localhost:8080/a", shadowOf(webView(open(intent))).getLastLoadedUrl());
		intent = new Intent().putExtra("sid", "other").putExtra("page", "7");
		assertEquals("http://localhost:8080/other/7.html", shadowOf(webView(open(intent))).getLastLoadedUrl());
	}

	@Test
	public void downloadsWithCookieAndUserAgentUnderUniqueNames() throws Exception
	{
		String url = base + "/files/a.txt";
		CookieManager.getInstance().setCookie(url, "k=v");
		WebView webView = webView(open(null));
		File folder = new File(Environment.getExternalStorageDirectory(), "WeBrowser");
		// Three downloads of the same url must not overwrite each other: the second and third get
		// (1) and (2) before the extension.
		for (String name : new String[] { "a.txt", "a(1).txt", "a(2).txt" })
		{
			shadowOf(webView).getDownloadListener().onDownloadStart(url, "TestAgent/1", null, "text/plain", BODY.length);
			File file = new File(folder, name);
			// The download runs on its own thread, so this waits up to 100 × 50 ms for the file to
			// reach the body's length.
			for (int i = 0; i < 100 && file.length() < BODY.length; i++)
				Thread.sleep(50);
			assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
		}
		// Only the first request is checked, with the cookie set above and the agent passed to the
		// listener.
		assertEquals("k=v|TestAgent/1", headers.get(0));
	}

	@Test
	public void failedOrCutDownloadsLeaveNoFile()
	{
		HttpDownloader downloader = new HttpDownloader(open(null));
		for (String path : new String[] { "/missing", "/files/cut.txt" })
		{
			// /missing gets a 404 from the server, and cut.txt ends early, both fetched with a
			// length of -1. Either way downFile returns null, and b.txt must not be left behind.
			assertNull(downloader.downFile(base + path, "WeBrowser/", "b.txt", -1, null, "TestAgent/1"));
			assertFalse(new File(Environment.getExternalStorageDirectory(), "WeBrowser/b.txt").exists());
		}
	}

	@Test
	public void fetchesLinesJoinedOrEmpty()
	{
		HttpDownloader downloader = new HttpDownloader(open(null));
		// Lines come back joined with no separator, so "one\ntwo\n" gives onetwo, and a failed
		// fetch gives an empty string.
		assertEquals("onetwo", downloader.download(base + "/files/a.txt"));
		assertEquals("", downloader.download(base + "/missing"));
	}
}
