/*
 * Background thread that keeps a line-based push connection to mSvr on port 2196. After connecting
 * it sends one line with the session id and device details, then reads server lines and posts each
 * one to the handler as a PUSH_MSG message. When the server closes the stream it reconnects at
 * once; after an error it waits two seconds first. onDestroy, called from another thread, clears
 * flag and closes the socket to end both loops.
 */
package cn.org.prinezo.WeBrowser.hbdpw;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

public class PushClient extends Thread
{
	private static final String WB = "WEBROWSER";
	private final Handler mHandler;
	/**
	 * Volatile because onDestroy writes these from a different thread than run.
	 */
	volatile boolean flag = true;
	volatile Socket mSocket;
	String mSid;
	String mSvr;

	public PushClient(Handler handler, String sid, String svr)
	{
		mHandler = handler;
		mSid = sid;
		mSvr = svr;
	}

	@Override
	public void run()
	{
		Log.d(WB, "PushClient: "+flag);
		while (flag)
		{
			Socket cSocket = null;
			OutputStream dataOut = null;
			InputStreamReader inSR = null;
			String responseline;
			BufferedReader br = null;
			try
			{
				Log.d(WB, "PushClient: "+mSvr+" ... 2196");
				mSocket = cSocket = new Socket(mSvr, 2196);
				Log.d(WB, "PushClient: "+mSvr);

				dataOut = cSocket.getOutputStream();
				inSR = new InputStreamReader(cSocket.getInputStream(), "UTF-8");
				br = new BufferedReader(inSR, 10240);
				String szModel = Build.MODEL; // 手机型号
				String szVerSDK = Build.VERSION.SDK; // 系统版本
				String szVerOS = Build.VERSION.RELEASE; // 操作系统版本

				// Format is sid:<model><sdk level><release> followed by a newline.
				String phoneinf = mSid + ":<" + szModel + ">" + "<" + szVerSDK + ">" + "<" + szVerOS + ">" + "\n";
				byte[] bytes = phoneinf.getBytes();
				dataOut.write(bytes);
				dataOut.flush();

				while (flag)
				{
					Log.d(WB, "PushClient: readLine ...");
					responseline = br.readLine();
					if (responseline == null)
					{
						Log.d(WB, "PushClient: responseline null");
						break;
					} else
					{

						Log.d(WB, "PushClient: responseline " + responseline);

						if (mHandler != null)
						{
							Message message = mHandler.obtainMessage(PushConst.PUSH_MSG);
							message.obj = responseline;
							mHandler.sendMessage(message);
						}
					}

					try
					{
						// Pauses five seconds after each line, so server lines are handed on no
						// faster than one every five seconds.
						Thread.sleep(5000);
					} catch (Exception e)
					{
					}
				}

				inSR.close();
				dataOut.close();
				cSocket.close();
			} catch (Exception e)
			{
				Log.d(WB, "PushClient: " + e.getMessage());
				try
				{
					if (cSocket != null)
						cSocket.close();
					Thread.sleep(2000);
				} catch (Exception e1)
				{
				}
			}
		}
	}
	public void onDestroy()
	{
		Log.d(WB, "onDestroy ...3");
		flag = false;
		try
		{
			if (mSocket != null)
				mSocket.close();
		} catch (Exception e)
		{
		}
	}
	static
	{
		// Set in a static block so the preferences are in place before the first socket is
		// created.
		System.setProperty("java.net.preferIPv4Stack", "true");
		System.setProperty("java.net.preferIPv6Addresses", "false");
	}
}
