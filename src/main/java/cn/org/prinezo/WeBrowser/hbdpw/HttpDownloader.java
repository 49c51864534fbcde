/*
 * Fetches URLs over HttpURLConnection, either as text or saved to a file through FileUtils.
 * downFile opens the stream with getInputStreamFromURL, which sets the user agent and cookie
 * headers, then hands the stream to FileUtils.write2SDFromInput. The connection lives in the
 * shared urlConn field: each request overwrites it, and the calling method disconnects it in its
 * finally block.
 */
package cn.org.prinezo.WeBrowser.hbdpw;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Simple HTTP download  Class Utilities
 */
public class HttpDownloader {
	
	/**
	 * Last connection opened by download or getInputStreamFromURL, so one instance tracks only one
	 * request at a time.
	 */
	HttpURLConnection urlConn;
	public WeBrowser browser;

	public HttpDownloader(WeBrowser browser)
	{
		this.browser = browser;
	}
	
    public String download(String urlStr) {
        StringBuffer sb = new StringBuffer();
        String line = null;
        BufferedReader buffer = null;

        try {
           
            URL url = new URL(urlStr);
           
            urlConn =  (HttpURLConnection)url.openConnection();
            buffer = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
            // Lines are appended without separators, so the returned text has its line breaks
            // removed.
            while ((line = buffer.readLine()) != null) {
                sb.append(line);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure yields an empty string rather than partial content.
            sb.setLength(0);
        } finally {
            try {
                if (buffer != null)
                    buffer.close();
                if (urlConn != null)
                    urlConn.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Download the specified File from the specified URL
     */
    public File downFile(String urlStr, String path, String fileName, long sumFileSize, String cookie, String UA) {
        InputStream inputStream = null;

        File result = null;

        try {
            FileUtils fileUtils = new FileUtils(this);

            // A null stream means the URL was malformed or the connection failed; the method then
            // returns null without creating a file.
            inputStream = getInputStreamFromURL(urlStr, cookie, UA);
            if (inputStream != null)
                result = fileUtils.write2SDFromInput(path, fileName, inputStream, sumFileSize);
            
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (urlConn != null)
                    urlConn.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Get InputStream from the specified URL
     */
    public InputStream getInputStreamFromURL(String urlStr, String cookie, String UA) {
        InputStream inputStream = null;
        try {
            URL url = new URL(urlStr);
            urlConn = (HttpURLConnection)url.openConnection();
            // Headers must be set before getInputStream opens the connection; that call throws
            // IOException for HTTP error statuses, so those also return null.
            urlConn.setRequestProperty("User-Agent", UA);
            urlConn.setRequestProperty("Cookie",cookie);
            inputStream = urlConn.getInputStream();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return inputStream;
    }

}
