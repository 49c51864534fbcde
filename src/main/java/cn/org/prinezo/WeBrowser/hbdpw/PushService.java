/*
 * Android service that runs a PushClient and turns its messages into status bar notifications.
 * onStartCommand reads sid and svr from the intent extras, stops any previous client and starts a
 * new one with the handler made in onCreate. Each line the client posts reaches showNotification
 * on the thread that created the handler. There it is parsed as JSON and shown only when its sid
 * matches.
 */
package cn.org.prinezo.WeBrowser.hbdpw;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service
{
	private static final String WB = "WEBROWSER";
	private PushClient mClient;
	private Handler mHandler;
	/**
	 * Never changed here, so every notification replaces the previous one and reuses the same
	 * PendingIntent request code.
	 */
	private int NoticeID = 0;
	private String sid = null,svr=null;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
		
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		initHandler();
	}
	
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{

		Log.d(WB, "onStartCommand ...");
		Bundle bundle = intent.getExtras();
		Log.d(WB, "onStartCommand ... 1");
		sid = bundle.getString("sid");
		Log.d(WB, "onStartCommand ... "+sid);
		svr = bundle.getString("svr");
		Log.d(WB, "onStartCommand ... "+svr);
		// Only one client runs at a time; the old one is told to stop before its replacement
		// starts.
		if (mClient != null)
			mClient.onDestroy();
		mClient = new PushClient(mHandler, sid,svr);

		Log.d(WB, "onStartCommand ... 2");
		mClient.start();
		Log.d(WB, "onStartCommand ... 3");
		
		// Asks the system to restart the service with the same intent after it is killed, so sid
		// and svr are read again.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy()
	{
		mClient.onDestroy();
		super.onDestroy();
	}

	/** 处理HandleMessage **/
	private void initHandler()
	{
		mHandler = new Handler(new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case PushConst.PUSH_MSG:
					String pushMsg = msg.obj.toString();
					showNotification(pushMsg);
					break;
				default:
					break;
				}

				// Returning false lets the Handler also run its own handleMessage, which is not
				// overridden here.
				return false;
			}
		});
	}

	/** 显示Notification **/
	private void showNotification(String msg)
	{
		try
		{
			JSONObject jsonObj = new JSONObject(msg);
			if(jsonObj.getString("sid").equals(sid))
			{
				// title and desc are required: getString throws JSONException when either is
				// missing, and the catch drops the message.
				String title = jsonObj.getString("title");
				String desc = jsonObj.getString("desc");
				
				String page,url;
				if(jsonObj.has("page")) page = jsonObj.getString("page");
				else page = null;
				if(jsonObj.has("url")) url = jsonObj.getString("url");
				else url = null; 
				
				// 获取状态通知栏管理
				NotificationManager notificationManager = (NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE);
				// 实例化通知
				Notification notification = new Notification(R.drawable.icon, desc, System.currentTimeMillis());
				// 设置通知
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
	
				// 设置通知的提示音
				notification.defaults = Notification.DEFAULT_SOUND; // 声音默认
	
				// 设置通知的震动方式，需要加上震动权限
				notification.defaults |= Notification.DEFAULT_VIBRATE;// 使用默认震动
	
				Intent notificationIntent;
				// With no url and page absent or "0", the notification gets an empty intent and
				// opens nothing. Otherwise it opens WeBrowser with the url, or with sid and page
				// when there is no url.
				if((page == null || page.equals("0")) && url == null)
				{
					notificationIntent = new Intent();
				}
				else
				{
					notificationIntent = new Intent(this, WeBrowser.class);
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					Bundle bundle = new Bundle();
					if(url != null)
						bundle.putString("url", url);
					else{
						bundle.putString("sid", sid);
						bundle.putString("page", page);
					}
	
					notificationIntent.putExtras(bundle);
				}
	
				// FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent, so a tap
				// uses the latest message's target.
				PendingIntent contentIntent = PendingIntent.getActivity(this, NoticeID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification = Notification.Builder.recoverBuilder(this, notification).setContentTitle(title).setContentText(desc).setContentIntent(contentIntent).build();
				notificationManager.notify(NoticeID, notification);
			}
		} catch (JSONException e)
		{
			System.out.println("Json parse error");
			e.printStackTrace();
		}
	}
}
