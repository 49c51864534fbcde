/*
 * Shows one WebView as the whole screen and hands every download it offers to HttpDownloader on a
 * new thread, with the page's cookie and user agent, saving under "WeBrowser/". It then starts
 * PushService with the sid and svr strings and loads the intent's url, or else the page_url
 * address built from a site and a page.
 */
package cn.org.prinezo.WeBrowser.hbdpw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WeBrowser extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient());
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(final String url, final String userAgent, String contentDisposition, String mimetype, final long contentLength)
			{
				final String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
				final String cookie = CookieManager.getInstance().getCookie(url);
				// The fetch runs on its own thread because Android forbids network I/O on the main
				// thread.
				new Thread()
				{
					@Override
					public void run()
					{
						new HttpDownloader(WeBrowser.this).downFile(url, "WeBrowser/", fileName, contentLength, cookie, userAgent);
					}
				}.start();
			}
		});
		setContentView(webView);

		String sid = getString(R.string.sid);
		Intent service = new Intent(this, PushService.class);
		service.putExtra("sid", sid);
		service.putExtra("svr", getString(R.string.svr));
		startService(service);

		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		if (url == null)
		{
			String site = intent.getStringExtra("sid");
			String page = intent.getStringExtra("page");
			url = getString(R.string.page_url, site == null ? sid : site, page == null ? "0" : page);
		}
		webView.loadUrl(url);
	}
}
