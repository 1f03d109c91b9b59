/*
 * Receives GCM callbacks, turns pushed messages into status-bar notifications, and keeps the
 * device's registration in step with the game server. RequestRegister and RequestUnRegister drive
 * GCMRegistrar and record the user's choice under the private preference "_isreggcm".
 * GCMDefaultSetting reads "_gcmdeafult" to decide whether to register again. When the registrar
 * reports an ID, onRegistered or onUnregistered sends the gems session to a configured URL through
 * a gemsServerRequest held in the shared field m_kserverRequest. mResHandler reads the reply and
 * posts "success" or "fail" to mHandler, which interrupts that request and logs the result.
 */
package com.telrevel.vikingwars.forkakao;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.telrevel.kakao.ActivitySplashKakao;
import com.telrevel.vikingwars.utils.GemsConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

@SuppressLint("HandlerLeak") @SuppressWarnings("unused") public class GCMIntentService extends GCMBaseIntentService{

	/**
	 * The same sender ID goes to the base constructor and to every GCMRegistrar.register call, so
	 * both uses must agree.
	 */
	private static String PROJECT_ID				= "YOUR_GCM_SENDER_ID";
	// Notification ID
	private static int Noti_Attacked = 1;
	/**
	 * Each state has a fixed notification id, so a new push of the same state replaces the earlier
	 * notification of that state. Notify is used only when event_id is absent or cannot be parsed.
	 */
	private static int Notify = 2;
	private static int Noti_Build = 3;
	private static int Noti_Shield = 4;
	private static int Noti_ComeBack_Small = 5;
	private static int Noti_ComeBack_Medium = 6;
	private static int Noti_ComeBack_Large = 7;
	/**
	 * Holds the request most recently started; a later onRegistered or onUnregistered overwrites
	 * it, and mHandler interrupts whatever this field holds when a reply arrives.
	 */
	public gemsServerRequest m_kserverRequest = null;
	/**
	 * Only messages built by mResHandler arrive here, and each one always carries a "result"
	 * entry.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The reply is only logged after the request is stopped; nothing else reads it.
			m_kserverRequest.interrupt();
			String result = msg.getData().getString("result").trim();
			if(result.equals("success"))
			{
				Log.d("GCM", "DB Reg?:" + result);
			}
			else if(result.equals("fail"))
			{
				Log.d("GCM", "DB Reg?:" + result);
			}
		}
	};
	/**
	 * The body is read whole and trimmed, so "success\n" still matches. Any body other than
	 * "success" or "fail" posts nothing, and mHandler is not called. Returning null gives the
	 * caller no value.
	 */
	private ResponseHandler<String> mResHandler = new ResponseHandler<String>(){
		@Override
		public String handleResponse(HttpResponse httpResponse) throws ClientProtocolException, IOException{
			HttpEntity httpEntity = httpResponse.getEntity();
			Message message = mHandler.obtainMessage();
			Bundle bundle = new Bundle();
			String result = EntityUtils.toString(httpEntity).trim();
			if(result.equals("success"))
			{
				bundle.putString("result", "success");
				message.setData(bundle);
				mHandler.sendMessage(message);
			}
			else if(result.equals("fail"))
			{
				bundle.putString("result", "fail");
				message.setData(bundle);
				mHandler.sendMessage(message);
			}

			return null;
		}
	};

	/**
	 * GCMBaseIntentService needs the sender ID when it is constructed.
	 */
	public GCMIntentService()
	{
		super(PROJECT_ID); 
		
	}

	/**
	 * Always registers afresh: when an ID is already stored it unregisters first, so
	 * onUnregistered and then onRegistered can both follow. The flag is set at once, before the
	 * registrar's asynchronous result, and the method returns true whatever happens.
	 */
	public boolean RequestRegister(Context ctx)
	{
		Log.d("GCM", "RequestRegister");
		// If checkDevice throws, nothing below runs, so the preference keeps its old value.
		GCMRegistrar.checkDevice(ctx);
		// An empty stored ID means the registrar has never given this device one.
		if(GCMRegistrar.getRegistrationId(ctx).equals(""))
		{
			//최초 구글 서버 등록
			GCMRegistrar.register(ctx, PROJECT_ID);
		}
		else
		{
			//이미등록된상태 unregist 후 다시등록
			Log.d("GCM", "Already Registered");
			GCMRegistrar.unregister(ctx);
			GCMRegistrar.register(ctx, PROJECT_ID);
		}
		//preference reg state
		SharedPreferences pref = ctx.getSharedPreferences("com.telrevel.vikingwars.forkakao",Context.MODE_PRIVATE);
		// commit() writes synchronously, so an IsRegisterGCM call right after this sees true.
		pref.edit().putBoolean("_isreggcm", true).commit();
		return true;
	}

	public boolean RequestUnRegister(Context ctx)
	{
		Log.d("GCM", "RequestUnRegister");
		GCMRegistrar.unregister(ctx);
		//preference reg state
		SharedPreferences pref = ctx.getSharedPreferences("com.telrevel.vikingwars.forkakao",Context.MODE_PRIVATE);
		pref.edit().putBoolean("_isreggcm", false).commit();
		return true;
	}
	/**
	 * Reports the saved choice, not whether the registrar holds an ID. It is false until
	 * RequestRegister has run at least once.
	 */
	public Boolean IsRegisterGCM(Context ctx)
	{
		SharedPreferences pref = ctx.getSharedPreferences("com.telrevel.vikingwars.forkakao",Context.MODE_PRIVATE);
		Boolean bRegGcm = pref.getBoolean("_isreggcm", false);
		if(bRegGcm == true)
		{
			//이미 등록되어있음(앱 한번이라도 실행한적있을경우에만)
			return true;
		}
		else
		{
			return false;
		}
	}
	/**
	 * First run: "_gcmdeafult" is absent, so it is set and registration happens. Later runs
	 * register again only while "_isreggcm" is true, so after RequestUnRegister the device stays
	 * unregistered.
	 */
	public void GCMDefaultSetting(Context ctx)
	{
		SharedPreferences pref = ctx.getSharedPreferences("com.telrevel.vikingwars.forkakao",Context.MODE_PRIVATE);
		Boolean bIsGCMDefault = pref.getBoolean("_gcmdeafult", false);
		if(bIsGCMDefault == false)
		{
			// The first-run mark is written before registering. If RequestRegister throws at
			// checkDevice, "_isreggcm" stays false and later runs do not try again.
			pref.edit().putBoolean("_gcmdeafult", true).commit();
			RequestRegister(ctx);
		}
		else
		{
			//이미앱첫설치되어있는경우
			Boolean bRegGcm = pref.getBoolean("_isreggcm", false);
			if(bRegGcm == true)
			{
				//이미 등록되어있음 새로등록
				RequestRegister(ctx);
			}
		}
	}
	//GCM 서버와 자사서버중간브로커와 등록에성공했을경우 자사서버중간 에 등록요청 dbupdate
	@Override
	protected void onRegistered(Context context, String regId)
	{
		// The session is known only while a gems instance exists. Otherwise the ID is not sent here;
		// the default setting registers again when the game next hands over its session.
		if(gems.getInstance() == null)
		{
			return;
		}
		String strSessionID = gems.getInstance().getSessionID();
		// Only the language part of the locale is sent as "countrycode", for example "ko" for a
		// Korean locale.
		String strlang = getResources().getConfiguration().locale.getLanguage();
		HashMap<Object , Object> param = new HashMap<Object , Object>();
		param.put("session", strSessionID);
		param.put("regid", regId);
		param.put("countrycode", strlang);
		
		String InsertURL = GemsConfig.getProperty("url.base.game") + GemsConfig.getProperty("url.gcm.insert");
		if(InsertURL.length() == 0)
		{
			Log.d("GCM", "String Table Error GCM InsertURL Empty");
		}
		else
		{
			// The server's reply reaches mResHandler and then mHandler.
			m_kserverRequest = new gemsServerRequest(InsertURL, param, mResHandler, mHandler);
			m_kserverRequest.start();
		}
	}

	//최초등록이 아니면 자사서버에 등록되있는 상태이며 등록을해제했을시에만 자사서버에 해제요청
	@Override
	protected void onUnregistered(Context context, String regId)
	{
		// With no gems instance, no delete request is made.
		if(gems.getInstance() != null)
		{
			//gems 실행중
			String strSessionID = gems.getInstance().getSessionID();
			// The session alone is sent; regId is not part of this request.
			HashMap<Object , Object> param = new HashMap<Object , Object>();
			param.put("session", strSessionID);
			String DeleteURL = GemsConfig.getProperty("url.base.game") + GemsConfig.getProperty("url.gcm.delete");
			if(DeleteURL.length() == 0)
			{
				Log.d("GCM", "String Table Error GCM DeleteURL Empty");
			}
			else
			{
				m_kserverRequest = new gemsServerRequest(DeleteURL, param, mResHandler, mHandler);
				m_kserverRequest.start();
			}
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent)
	{
		_OnNotification(intent);
	}

	@Override
	protected void onError(Context context, String errorId)
	{
		Log.d("GCM", errorId);
		// The raw error id is shown to the user as a long toast as well as logged.
		Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_LONG).show();
	}
	@SuppressLint({ "NewApi", "ShowToast" })
	private void _OnNotification(Intent notificationIntent)
	{

		// Notifications appear only when no foreground process carries exactly this name; while
		// the game is in front, a push is only logged.
		if(IsRunningProcess(this.getApplicationContext(), "com.telrevel.vikingwars.forkakao") == true)
		{
			Log.d("GCM", "*********run********* ");
			//current activity running
		}
		else
		{
			// A state matching none of the names below, or no state at all, posts nothing.
			String strNotiState = notificationIntent.getExtras().getString("state", "");
			// "msg" may be null; it is used as the content text as it is.
			String strGCMMsg = notificationIntent.getExtras().getString("msg");

			NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			//click event
			Intent it = new Intent(this.getApplicationContext(), ActivitySplashKakao.class);
			// Tapping any of these notifications opens ActivitySplashKakao.
			PendingIntent pr = PendingIntent.getActivity(this.getApplicationContext(), 0, it, 0);

			Notification notification = null;
			//버전별 API대응 noti
			int iAPILevel = android.os.Build.VERSION.SDK_INT;
			// The two Jelly Bean cases fall into default, so every level not listed below uses
			// Notification.Builder with BigTextStyle. The listed older levels use the legacy
			// constructor.
			switch(iAPILevel){
			case android.os.Build.VERSION_CODES.JELLY_BEAN:
			case android.os.Build.VERSION_CODES.JELLY_BEAN_MR1:
			default:
				notification = new Notification.Builder(this.getApplicationContext())
				.setContentTitle(getString(getResources().getIdentifier("app_name", "string", this.getPackageName())))
				.setContentText(strGCMMsg)
				.setSmallIcon(getResources().getIdentifier("icon", "drawable", this.getPackageName()))
				.setTicker(getString(getResources().getIdentifier("app_name", "string", this.getPackageName())))
				.setContentIntent(pr)
				.setAutoCancel(true)
				.setStyle(new Notification.BigTextStyle().bigText(strGCMMsg))
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
				.build();
				break;
			case android.os.Build.VERSION_CODES.BASE_1_1:
			case android.os.Build.VERSION_CODES.CUPCAKE:
			case android.os.Build.VERSION_CODES.DONUT:
			case android.os.Build.VERSION_CODES.ECLAIR:
			case android.os.Build.VERSION_CODES.ECLAIR_0_1:
			case android.os.Build.VERSION_CODES.ECLAIR_MR1:
			case android.os.Build.VERSION_CODES.FROYO:
			case android.os.Build.VERSION_CODES.GINGERBREAD:
			case android.os.Build.VERSION_CODES.GINGERBREAD_MR1:
			case android.os.Build.VERSION_CODES.HONEYCOMB:
			case android.os.Build.VERSION_CODES.HONEYCOMB_MR1:
			case android.os.Build.VERSION_CODES.HONEYCOMB_MR2:
			case android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH:
			case android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
				// Flags and defaults are combined with bitwise OR, so bits already set on the
				// notification are kept.
				notification = new Notification(getResources().getIdentifier("icon", "drawable", this.getPackageName()), getString(getResources().getIdentifier("app_name", "string", this.getPackageName())), System.currentTimeMillis());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				//DEFAULT 
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.defaults |= Notification.DEFAULT_VIBRATE;
				notification.contentIntent = pr;
				break;
			}

			// For example, state "Noti_Shield" posts with id 4, replacing any earlier shield
			// notification.
			if(strNotiState.equals("Noti_Attacked"))
			{
				nm.notify(Noti_Attacked, notification);
			}
			else if(strNotiState.equals("Noti_Build"))
			{
				nm.notify(Noti_Build, notification);
			}
			else if(strNotiState.equals("Noti_Shield"))
			{
				nm.notify(Noti_Shield, notification);
			}
			else if(strNotiState.equals("Noti_ComeBack_Small"))
			{
				nm.notify(Noti_ComeBack_Small, notification);
			}
			else if(strNotiState.equals("Noti_ComeBack_Medium"))
			{
				nm.notify(Noti_ComeBack_Medium, notification);
			}
			else if(strNotiState.equals("Noti_ComeBack_Large"))
			{
				nm.notify(Noti_ComeBack_Large, notification);
			}
			else if(strNotiState.equals("Notify"))
			{
				// event_id is parsed in base 10 to choose the id, so different events stack as
				// separate notifications. For example, "17" gives id 17, a missing value gives 2,
				// and "abc" throws NumberFormatException, which is caught and gives 2.
				int iEventID = Notify;
				try
				{
					String strEventID = notificationIntent.getExtras().getString("event_id");
					if(strEventID != null)
					{	
						iEventID  = Integer.parseInt(strEventID, 10); 
					}
				}
				catch(Exception e)
				{
					iEventID  = Notify;
				}

				nm.notify(iEventID, notification);
			}
		}

	}

	/**
	 * Stops at the first process that is both foreground and named exactly packageName. It returns
	 * false when no process matches.
	 */
	public static boolean IsRunningProcess(Context context, String packageName)
	{
		boolean isRunning = false;
		ActivityManager actMng = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = actMng.getRunningAppProcesses();
		for(ActivityManager.RunningAppProcessInfo rap : list)
		{ 
			if(rap.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
			{ 
				if(rap.processName.equals(packageName))
				{ 
					isRunning = true;
					break;
				} 
			}
		} 

		return isRunning; 
	}

}
