/*
 * Hosts the native game and acts as the Java end of a message bridge: native code posts Message
 * objects carrying the JNI_* codes to the handler from getJniHandler, and that handler dispatches
 * them on the main thread to billing, Kakao, push registration, the wake lock, store links and
 * web-view dialogs. onCreate builds the optional helpers from GemsConfig flags, copies the sound
 * resources and starts a 50 ms loop that runs FModAudioPlayer updates on the GL thread. onResume
 * reads query parameters from the launching intent. The web-view dialogs share the dialog, webView
 * and dialogUrl fields, so only the most recently opened dialog is tracked.
 */
package com.telrevel.vikingwars.forkakao;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.telrevel.kakao.KakaoData;
import com.telrevel.vikingwars.utils.GemsConfig;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Only one live instance is reachable statically, through m_kGems, which is set in onCreate and
 * cleared in onDestroy.
 */
public class gems extends Cocos2dxActivity
{

	/**
	 * These values are the msg.what codes that m_jniHandler switches on, so the native sender must
	 * use the same numbers; codes with no case fall through to default and do nothing.
	 */
	public final static int JNI_KAKAO_LOGOUT								= 1;
	public final static int JNI_KAKAO_UNREGISTER							= 2;
	public final static int JNI_KAKAO_GET_FRIENDS							= 6;

	/**
	 * These three codes share one case that sends a Kakao message built from a Pair<String,
	 * String> of friend id and text.
	 */
	public final static int JNI_KAKAO_ON_SUCCESS_INVITE						= 3;
	public final static int JNI_KAKAO_ON_SUCCESS_GIVE_GEM					= 4;
	public final static int JNI_KAKAO_SEND_MESSAGE							= 7;

	public final static int JNI_KAKAO_REFRESH_FRIENDS						= 5;
	public final static int JNI_APP_OPEN_UPDATE_URI							= 100;

	/**
	 * The payload in msg.obj differs per code: BUY takes a String, BUY_CN a Pair<Integer,
	 * Integer>, both VERIFY codes a Pair<Integer, String> and GIFT a Pair<String, Integer>; a
	 * wrong type fails at the cast.
	 */
	public final static int JNI_BILLING_BUY									= 11;
	public final static int JNI_BILLING_BUY_CN								= 301;
	public final static int JNI_BILLING_VERIFY_PURCHASE_RESULT				= 12;
	public final static int JNI_BILLING_CHECK_INVENTORY						= 13;
	public final static int JNI_BILLING_GIFT								= 14;
	public final static int JNI_BILLING_VERIFY_PURCHASE_RESULT_GIFT			= 15;

	public final static int JNI_MOVE_TO_EVENT_PAGE							= 201;
	public final static int JNI_MOVE_TO_EVENT_WINNER_PAGE					= 202;

	public final static int JNI_OPEN_WEB_ON_WEBVIEW							= 203;
	public final static int JNI_OPEN_WEB_ON_BRAWSER							= 204;

	public final static int JNI_WAKE_LOCK_ON								= 101;
	public final static int JNI_WAKE_LOCK_OFF								= 102;

	public final static int JNI_MOVE_TO_REVIEW_PAGE							= 103;

	/**
	 * Each GCM code carries a session id String in msg.obj, which is stored with setSessionID
	 * before the service request is made.
	 */
	public final static int JNI_GCM_REGISTER								= 21;
	public final static int JNI_GCM_UNREGISTER								= 22;
	public final static int JNI_GCM_SET_SESSION_ID							= 23;

	public final static int JNI_CLICK_HELP_MSG								= 31;
	public final static int JNI_CLICK_OFFICIAL_PAGE							= 32;
	public final static int JNI_CLICK_SEND_MAIL								= 33;
	public final static int JNI_CLICK_NOTICE								= 34;

	/**
	 * These codes are handed to the IExternalData object held by gemsManager, and only when that
	 * object is non-null.
	 */
	public final static int JNI_LOGOUT_CN									= 302;
	public final static int JNI_LOGIN_FAILED_CN								= 303;
	public final static int JNI_CN_QH360_QUIT_DIALOG						= 401;

	/**
	 * getInstance returns null before onCreate and after onDestroy, so callers must expect null
	 * outside that span.
	 */
	private static gems m_kGems												= null;

	private gemsBilling m_billing 											= null;
	private gemsKakao m_kakao 												= null;
	/**
	 * The handler is created in onCreate on the main thread, so its messages run there whichever
	 * thread posts them.
	 */
	private Handler m_jniHandler 											= null;

	/**
	 * Built only when useGooglePlay is set; otherwise it stays null and every GCM case is a no-op.
	 */
	private GCMIntentService m_kGcmService									= null;

	/**
	 * Held from onCreate until onDestroy or a JNI_WAKE_LOCK_OFF message; null means no lock is
	 * held.
	 */
	private PowerManager.WakeLock m_wakeLock 								= null;

	private Handler m_UpdateHandler											= null;
	private boolean m_Background											= false;

	/**
	 * These fields are shared by both dialog builders, the key listener and the web-view client,
	 * and each new dialog overwrites them.
	 */
	private ProgressDialog progressDialog;
	private WebView webView;
	Dialog dialog;
	private String dialogUrl;
	private String dialogTitle;

	private String m_strSessionID											= null;

	final static String APP_NAME = "com.telrevel.vikingwars.forkakao";
	final static String TAG = "gems";

	/**
	 * The libraries load in this order when the class is first initialized, before any native
	 * method such as refreshUserData can run.
	 */
	static
	{
		System.loadLibrary("fmodex");
		System.loadLibrary("fmodevent");
		System.loadLibrary("game");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		gemsManager.getInstance().onGemsStop();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Replacing the stored intent lets onResume read the query data of the newest launch
		// instead of the one that first created the activity.
		setIntent(intent);

	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (m_billing != null) {
			// The inventory is checked on every resume, not only once after creation.
			m_billing.checkInventory();
		}
		if (getIntent() != null) {
			//카카오 정보가 전달 됐다면 여기서 획득한다.
			Uri uri = getIntent().getData();
			if (uri != null) {
				String strRefresh = uri.getQueryParameter("refresh");
				String strFriendKakaoID = uri.getQueryParameter("friend_kakao_id");
				String strKakaoMsg = uri.getQueryParameter("kakao_msg");

				if (strFriendKakaoID!=null&&strKakaoMsg != null) {
					// Both values must be longer than one character; for example an id of "7"
					// skips sending entirely.
					if (1 < strFriendKakaoID.length() && 1 < strKakaoMsg.length()) {
						try {
							// The text arrives percent-encoded; if decoding fails it becomes null
							// and nothing is sent.
							strKakaoMsg = URLDecoder.decode(strKakaoMsg, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							strKakaoMsg = null;
						}
						if (strKakaoMsg != null) {
							String strMyName = KakaoData.getInstance().getNickname();
							// Every "{name}" placeholder becomes the user's own nickname, so
							// "{name} sent gems" with nickname X becomes "X sent gems".
							strKakaoMsg = strKakaoMsg.replace("{name}", strMyName);
							if (m_kakao != null)
								m_kakao.sendMessage(strFriendKakaoID, strKakaoMsg);
						}
					}
				}

				// refresh=true 이면 GL 스레드에서 유저 데이터를 갱신한다.
				if(strRefresh!=null&&strRefresh.equalsIgnoreCase("true"))
				{
					Log.d(TAG, "refresh == true");
					// refreshUserData is native, so it is queued on the GL thread rather than
					// called from this UI-thread callback.
					runOnGLThread(new Runnable() {
						@Override
						public void run() {
							Log.d(TAG, "refreshUserData");
							refreshUserData();
						}
					});
				}
			}

			// Clearing the data means a later resume with the same intent finds no query
			// parameters and does not send or refresh again.
			getIntent().setData(Uri.EMPTY);
		}

		// The flag is set by the page bridge's refreshUserData; it is cleared before the refresh
		// is queued, so each request leads to one refresh.
		if(gemsManager.getInstance().isNeedRefresh()) {
			Log.d(TAG, "refresh");
			gemsManager.getInstance().setNeedRefresh(false);
			runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "refreshUserData");
					refreshUserData();
				}
			});
		}
	}

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String strSoundVersion = GemsConfig.getProperty("version.sound");
		// The message is looked up by resource name at runtime, so a missing "out_of_memory"
		// string would fail here.
		String strErrorMsg = getString(getResources().getIdentifier("out_of_memory", "string", getPackageName()));

		// 사운드 폴더 확인 후 필요한 리소스를 복사한다.
		if (!FModAudioPlayer.sharedPlayer().copyResource(getFilesDir().getAbsolutePath(), strSoundVersion)) {
			// 사운드 폴더에 리소스가 없음 : 메모리 부족으로 실패함
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			bld.setMessage(strErrorMsg);
			bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
					dialog.dismiss();
					// The process is killed once the user taps OK, because the sound resources
					// could not be copied.
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			});
            Log.d(TAG, "Showing alert dialog: " + strErrorMsg);
			bld.create().show();
		}
		// Audio setup runs even when the copy failed, since the alert only appears later and does
		// not block this method.
		FModAudioPlayer.sharedPlayer().onCreate(getFilesDir().getAbsolutePath());

		String strLangCode = getResources().getConfiguration().locale.getLanguage();
		Log.d(TAG, "gems::onCreate() - System Locale : " + strLangCode);

		gemsManager.getInstance().setCurrentActivity(this);
		
		m_kGems = this;
		
		// [kakao] 사용 체크
		String useKakao = GemsConfig.getProperty("useKakao");
		// Only the exact text "true" enables Kakao; any other value leaves m_kakao null and all
		// Kakao cases skip.
		if (useKakao.equals("true")) {
			m_kakao = new gemsKakao();
			m_kakao.init(getApplicationContext(), this);
		}

		// Passing null clears the app's cache directory at every creation.
		clearApplicationCache(null);

		
		
		m_jniHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what) 
				{
				case JNI_APP_OPEN_UPDATE_URI:
					// The store-app URI is tried first; when no app handles it,
					// ActivityNotFoundException falls back to the web page for the same package.
					try {
						startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://details?id="+APP_NAME)
								));
					} catch (ActivityNotFoundException anfe) {
						startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("http://play.google.com/store/apps/details?id="+APP_NAME)
								));
					}
					break;

				case JNI_KAKAO_LOGOUT:
					if (m_kakao != null) {
						m_kakao.logout();
					}
					break;
				case JNI_KAKAO_UNREGISTER:
					if (m_kakao != null) {
						m_kakao.unregister();
					}
					break;

				case JNI_BILLING_BUY:
					if (m_billing != null) {
						m_billing.buy((String)msg.obj);
					}
					break;

				case JNI_BILLING_BUY_CN :
					// The Pair gives the two integers passed to IExternalData.billing, first as
					// gid and second as mc.
					int gid = ((Pair<Integer, Integer>)msg.obj).first;
					int mc = ((Pair<Integer, Integer>)msg.obj).second;
					Log.d(TAG, "JNI_BILLING_BUY_CN: " + gid);
					
					IExternalData external = gemsManager.getInstance().getExternalData();
					if(external != null) {
						external.billing(gems.this, gid, mc);
					}
					break;
					
				case JNI_LOGOUT_CN : 
					Log.d(TAG, "JNI_LOGOUT_CN");

					IExternalData external2 = gemsManager.getInstance().getExternalData();
					if(external2 != null) {
						external2.logout(gems.this);
					}
					break;
					
				case JNI_CN_QH360_QUIT_DIALOG :
					IExternalData external3 = gemsManager.getInstance().getExternalData();
					if(external3 != null) {
						// The numeric codes passed to invokeCustomAction here and elsewhere are
						// fixed values understood by the IExternalData implementation.
						external3.invokeCustomAction(103);
					}
					break;
					
				case JNI_LOGIN_FAILED_CN :
					Log.d(TAG, "JNI_LOGIN_FAILED_CN");

					IExternalData external5 = gemsManager.getInstance().getExternalData();
					if(external5 != null) {
						external5.onLoginFailed(gems.this);
					}
					break;

				case JNI_BILLING_VERIFY_PURCHASE_RESULT:
					if (m_billing != null) {
						m_billing.verifyPurchaseResult(((Pair<Integer, String>) msg.obj).first, ((Pair<Integer, String>) msg.obj).second);
					}
					break;

				case JNI_BILLING_VERIFY_PURCHASE_RESULT_GIFT:
					if (m_billing != null) {
						m_billing.verifyPurchaseResultGift(((Pair<Integer, String>) msg.obj).first, ((Pair<Integer, String>) msg.obj).second);
					}
					break;

				case JNI_BILLING_CHECK_INVENTORY:
					if (m_billing != null) {
						m_billing.checkInventory();
					}
					break;

				case JNI_BILLING_GIFT:
					if (m_billing != null) {
						m_billing.gift(((Pair<String, Integer>)msg.obj).first, ((Pair<String, Integer>)msg.obj).second);
					}
					break;

				case JNI_KAKAO_SEND_MESSAGE:
				case JNI_KAKAO_ON_SUCCESS_INVITE:
				case JNI_KAKAO_ON_SUCCESS_GIVE_GEM:
					if (m_kakao != null) {
						m_kakao.sendMessage(((Pair<String, String>)msg.obj).first, ((Pair<String, String>)msg.obj).second);
					}
					break;
				case JNI_KAKAO_REFRESH_FRIENDS:
					if (m_kakao != null) {
						m_kakao.refreshFriends();
					}
					break;

				case JNI_GCM_REGISTER:
					if (m_kGcmService != null) {
						// The id is stored only when the service exists, so with useGooglePlay off
						// the session id is not updated either.
						setSessionID((String)msg.obj);
						m_kGcmService.RequestRegister(getApplicationContext());
					}
					break;

				case JNI_GCM_UNREGISTER:
					if (m_kGcmService != null) {
						setSessionID((String)msg.obj);
						m_kGcmService.RequestUnRegister(getApplicationContext());
					}
					break;


				case JNI_GCM_SET_SESSION_ID:
					if (m_kGcmService != null) {
						setSessionID((String)msg.obj);
						m_kGcmService.GCMDefaultSetting(getApplicationContext());
					}
					break;

				case JNI_WAKE_LOCK_ON:
					turnOnWakeLock();
					break;

				case JNI_WAKE_LOCK_OFF:
					turnOffWakeLock();
					break;

				case JNI_CLICK_HELP_MSG:
				{
					// The URL is plain concatenation of base, path and language with no separator
					// added, so the configured values must hold any slashes or query marks.
					String strUrl = GemsConfig.getProperty("url.base.notice") + GemsConfig.getProperty("url.help") + GemsConfig.getLocalLanguage(m_kGems);
					openDefaultWebViewDialog(strUrl,getString(getResources().getIdentifier("title_help", "string", getPackageName())));
				}
				break;

				case JNI_CLICK_OFFICIAL_PAGE:
				{
					// An exact target match hands the page to IExternalData; every other target
					// opens the configured official page full screen.
					if(GemsConfig.getString("target").equals("cn.qh360")) {
						IExternalData external4 = gemsManager.getInstance().getExternalData();
						if(external4 != null) {
							external4.invokeCustomAction(101);
						}
					} else {
						String strUrl = GemsConfig.getProperty("url.officialPage");
						openDefaultFullScreenWebViewDialog(strUrl);
					}
				}
				break;
				case JNI_CLICK_SEND_MAIL:
				{
					// The regex matches any target starting with "cn.", such as "cn.qh360", which
					// gets the support web page; all other targets get a mail intent.
					if (GemsConfig.getString("target").matches("^cn\\..*")) {
						String strUrl = GemsConfig.getProperty("url.base.notice") + GemsConfig.getProperty("url.support") + GemsConfig.getLocalLanguage(m_kGems);
						openDefaultWebViewDialog(strUrl,getString(getResources().getIdentifier("title_support", "string", getPackageName())));
					}
					else
					{
						Uri uri = Uri.parse("mailto:support@studio.example");
						Intent it = new Intent(Intent.ACTION_SENDTO, uri);
						// The mail body is prefilled with the Kakao user id so support can
						// identify the account.
						it.putExtra(Intent.EXTRA_TEXT, "KaKao ID : " + KakaoData.getInstance().getUserId());
						startActivity(it);
					}
				}
				break;
				case JNI_CLICK_NOTICE:
				{
					String strUrl = GemsConfig.getProperty("url.base.notice") + GemsConfig.getProperty("url.notice") + GemsConfig.getLocalLanguage(m_kGems);
					openDefaultWebViewDialog(strUrl,getString(getResources().getIdentifier("title_notice", "string", getPackageName())));
				}
				break;

				case JNI_MOVE_TO_EVENT_PAGE:
					openDefaultWebViewDialog((String)msg.obj,getString(getResources().getIdentifier("title_event", "string", getPackageName())));
					break;

				case JNI_MOVE_TO_EVENT_WINNER_PAGE:
					openDefaultWebViewDialog((String)msg.obj,getString(getResources().getIdentifier("title_event_winner", "string", getPackageName())));
					break;

				case JNI_MOVE_TO_REVIEW_PAGE:
					try {
						startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://details?id="+APP_NAME)
								));
					} catch (ActivityNotFoundException anfe) {
						startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("http://play.google.com/store/apps/details?id="+APP_NAME+"&reviewId=0")
								));
					}
					break;

				case JNI_OPEN_WEB_ON_WEBVIEW:
					openDefaultFullScreenWebViewDialog((String)msg.obj);
					break;

				case JNI_OPEN_WEB_ON_BRAWSER:
					// A URL sent from native code is handed to whichever outside app handles it
					// rather than to the in-app web view.
					final String strUrl = (String)msg.obj;
					Log.d(TAG, "JNI_OPEN_WEB_ON_BRAWSER "+strUrl);
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse(strUrl)));
					break;

				default:
					break;
				}
			}
		};
		// Billing and GCM are both created only under this flag; without it their handler cases
		// and the resume inventory check do nothing.
		if (GemsConfig.getBoolean("useGooglePlay"))
		{
			m_billing = new gemsBilling();
			m_billing.init(this);
			m_kGcmService = new GCMIntentService();

		}
		
		NotificationManager notiManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// All pending notifications from this app are removed whenever the activity is created.
		notiManager.cancelAll();

		// The screen lock is taken at startup, so the display stays bright until native code sends
		// JNI_WAKE_LOCK_OFF.
		turnOnWakeLock();
		
		if (GemsConfig.getString("target").equals("cn.qh360")) {
			IExternalData external = gemsManager.getInstance().getExternalData();
			if(external != null) {
				external.invokeCustomAction(100);
			}
		}

		// 50ms 마다 GL 스레드에서 사운드 업데이트
		m_UpdateHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{
				runOnGLThread(new Runnable()
				{
					@Override
					public void run()
					{
						FModAudioPlayer.sharedPlayer().onUpdate();
					}
				});
				
				// Each message queues the next one 50 ms later, so the loop keeps going until
				// onDestroy removes the pending what=0 message.
				this.sendMessageDelayed(this.obtainMessage(0), 50);
			}
		};
		// A zero delay starts the loop at the first pass of the main looper after onCreate
		// returns.
		m_UpdateHandler.sendMessageDelayed(m_UpdateHandler.obtainMessage(0), 0);
	}
		
	@Override
	public void onStart() {
		super.onStart();
		gemsManager.getInstance().onGemsStart();
		
		// Five seconds after every start, and only for that target, custom action 102 is sent to
		// IExternalData.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if(GemsConfig.getString("target").equals("cn.qh360")) {
					IExternalData external = gemsManager.getInstance().getExternalData();
					if(external != null) {
						external.invokeCustomAction(102);
					}
				}
			}
		}, 5000);
	}
	
	
	@Override  
	public void onDestroy() {
		super.onDestroy();
		// Audio and the wake lock are released before the helpers are dropped.
		FModAudioPlayer.sharedPlayer().onDestroy();
		turnOffWakeLock();

		// unregister
		if (m_billing != null) {
			m_billing.uninit();
			m_billing = null;
		}
		if (m_jniHandler != null) {
			m_jniHandler = null;
		}
		if (m_kakao != null) {
			m_kakao = null;
		}
		if (m_UpdateHandler != null) {
			// Removing the pending message stops the 50 ms audio loop; nulling the field
			// afterwards stops it being restarted through this reference.
			m_UpdateHandler.removeMessages(0);
			m_UpdateHandler = null;
		}
		m_kGems = null;
		if (GemsConfig.getString("target").equals("cn.qh360")) {
			IExternalData external = gemsManager.getInstance().getExternalData();
			if(external != null) {
				external.invokeCustomAction(999);
			}
		}
		gemsManager.getInstance().onGemsDestroy();
	}
	

	private void turnOnWakeLock(){
		// The null check makes repeated ON requests harmless, since a second lock is never
		// acquired while one is held.
		if (m_wakeLock == null) {
			PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
			// SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while held.
			m_wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "wakelock");
			m_wakeLock.acquire();
		}
	}
	
	private void turnOffWakeLock(){
		if (m_wakeLock != null) {
			m_wakeLock.release();
			// Nulling the field lets a later turnOnWakeLock acquire a fresh lock.
			m_wakeLock = null;
		}
	}
	
	public static gems getInstance() {
		return m_kGems;
	}
	/**
	 * Returns null after onDestroy, so native code posting messages must check it.
	 */
	public Handler getJniHandler() { return m_jniHandler; }

	public gemsKakao	getKakao() { return m_kakao; }

	public void setSessionID(String _strSessionID) {m_strSessionID=_strSessionID;}
	public String getSessionID() { return m_strSessionID; }
	public GCMIntentService getGcmService() { return m_kGcmService; }
	
	/**
	 * These overloads resolve resource ids to strings and then delegate to the String, String
	 * version.
	 */
	private void openDefaultWebViewDialog(int inUrlResourceId , int inTitleResourceId){
		openDefaultWebViewDialog(getString(inUrlResourceId), getString(inTitleResourceId));
	}

	private void openDefaultWebViewDialog(String inUrl , int inTitleResourceId){
		openDefaultWebViewDialog(inUrl, getString(inTitleResourceId));
	}
	private void openDefaultWebViewDialog(int inUrlResourceId , String inTitle){
		openDefaultWebViewDialog(getString(inUrlResourceId), inTitle);
	}
	private void openDefaultWebViewDialog(final String url , final String title){
		// A null URL or title opens nothing.
		if(url != null && title != null){
			// The runnable reads these fields rather than the parameters, so a second call before
			// it runs makes both runnables show the second URL.
			this.dialogUrl = url;
			this.dialogTitle = title;
			runOnUiThread(new Runnable() {
				
				@SuppressLint("SetJavaScriptEnabled")
				public void run() {
					
					// The theme, layout and view ids are looked up by name at runtime, so they
					// must exist in the package resources.
					dialog = new Dialog(gems.this, getResources().getIdentifier("DialogDefaultTheme", "style", getPackageName()));
					// view
					dialog.setContentView(getResources().getIdentifier("dialog_default", "layout", getPackageName()));
					
					// view size
					final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = WindowManager.LayoutParams.MATCH_PARENT;
					
					dialog.getWindow().setAttributes(lp);
					dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

					// WebView init
					webView = dialog.findViewById(getResources().getIdentifier("webView", "id", getPackageName()));
					webView.setVerticalScrollbarOverlay(true);
					webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
					webView.getSettings().setJavaScriptEnabled(true);
					webView.getSettings().setBuiltInZoomControls(false);
					webView.setWebViewClient(new myWebViewClient());
					webView.setWebChromeClient(new WebChromeClient());
					// Page scripts can call the JavaScriptInterface methods through a global
					// object named "vikingwars".
					webView.addJavascriptInterface(new JavaScriptInterface(), "vikingwars");
					webView.loadUrl(dialogUrl);
					
					// close btn
					ImageButton btnClose = dialog.findViewById(getResources().getIdentifier("btnClose", "id", getPackageName()));
					// The close button and title are null-checked, so layouts without them still
					// open.
					if (btnClose != null) {
						btnClose.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
					}
					
					// header
					TextView tvTitle = dialog.findViewById(getResources().getIdentifier("title", "id", getPackageName()));
					if (tvTitle != null) {
						tvTitle.setText(dialogTitle);
					}
					
					// hide "do not show again" checkbox
					CheckBox cbDoNotShowAgain = dialog.findViewById(getResources().getIdentifier("doNotShowAgain", "id", getPackageName()));
					if(cbDoNotShowAgain != null){
						cbDoNotShowAgain.setVisibility(View.GONE);
					}

					//close key event
					dialog.setCancelable(false);
					dialog.setOnKeyListener(myOnKeyListener);
					
					//show
					dialog.show();
				}
			});
		}
	}

	private void openDefaultFullScreenWebViewDialog(final int idUrl){
		openDefaultFullScreenWebViewDialog(getString(idUrl));
	}

	/**
	 * Same as the default dialog but uses the full-screen layout, sets no title and does not hide
	 * a checkbox.
	 */
	private void openDefaultFullScreenWebViewDialog(final String url){
		if(url != null){
			this.dialogUrl = url;
			runOnUiThread(new Runnable() {
				
				@SuppressLint("SetJavaScriptEnabled")
				public void run() {
					
					dialog = new Dialog(gems.this, getResources().getIdentifier("DialogDefaultTheme", "style", getPackageName()));
					// view
					dialog.setContentView(getResources().getIdentifier("dialog_webview_fullscreen", "layout", getPackageName()));
					
					// view size
					final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = WindowManager.LayoutParams.MATCH_PARENT;
					
					dialog.getWindow().setAttributes(lp);
					dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

					// WebView init
					webView = dialog.findViewById(getResources().getIdentifier("webView", "id", getPackageName()));
					webView.setVerticalScrollbarOverlay(true);
					webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
					webView.getSettings().setJavaScriptEnabled(true);
					webView.getSettings().setBuiltInZoomControls(false);
					webView.setWebViewClient(new myWebViewClient());
					webView.setWebChromeClient(new WebChromeClient());
					webView.addJavascriptInterface(new JavaScriptInterface(), "vikingwars");
					webView.loadUrl(dialogUrl);
					
					// close btn
					ImageButton btnClose = dialog.findViewById(getResources().getIdentifier("btnClose", "id", getPackageName()));
					// This layout must contain btnClose, because unlike the default dialog the
					// button is used without a null check.
					btnClose.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

					//close key event
					dialog.setCancelable(false);
					dialog.setOnKeyListener(myOnKeyListener);
					
					//show
					dialog.show();
				}
			});
		}
	}
	
	private DialogInterface.OnKeyListener myOnKeyListener	 = new DialogInterface.OnKeyListener() {
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			// Only the release of BACK is handled: a BACK press-down returns false, while a
			// release returns true after going back or dismissing.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
				// The check uses the shared webView field, which points at the web view of the
				// most recently opened dialog.
				if(webView.canGoBack()){
					webView.goBack();
				}else{
					try{
						dialog.dismiss();
					}catch (Exception e) {
						//invalid state exception or key press exception error
					}
				}
			}
			else {
				return false;
			}
			return true;
		}
	};
					
	private class myWebViewClient extends WebViewClient {
		// Links on the dialog page's host open in the web view; others open outside it, away from the page bridge.
		@Override
		public boolean shouldOverrideUrlLoading(WebView _view, String _url) {
			// Hosts are compared without case; a link with no host, such as a mailto link, always
			// goes to an outside app.
			String host = Uri.parse(_url).getHost();
			if (host != null && host.equalsIgnoreCase(Uri.parse(dialogUrl).getHost())) {
				_view.loadUrl(_url);
			} else {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_url)));
				} catch (ActivityNotFoundException anfe) {
					// no installed app opens this link
				}
			}
			// Returning true in both branches means the web view never loads a link on its own;
			// same-host links load only through the explicit loadUrl.
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			if (progressDialog.isShowing()) {
				// The loading spinner closes when a page finishes.
				progressDialog.dismiss();
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// A new spinner is created only when none is showing, so a redirect chain that starts
			// several pages shows one spinner.
			if( progressDialog == null || !progressDialog.isShowing() )
			{
				progressDialog = ProgressDialog.show(gems.this	, ""
				, getString(getResources().getIdentifier("msg_loading", "string", getPackageName())), true);
			}
		}
	}

	/**
	 * Each method here can be called by script in any page loaded into the dialogs, through the
	 * "vikingwars" object.
	 */
	private class JavaScriptInterface {

		@JavascriptInterface
		public void sendKakaoMsg(String _kakao_id, String _message) {
			// 자기 이름 get
			String my_nickname = KakaoData.getInstance().getNickname();
			// utf8 디코딩
			final String utf_msg;
			try {
				utf_msg = URLDecoder.decode(_message, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// If the text cannot be decoded the call returns without sending anything.
				return;
			}
			// 자기 이름이랑 메세지 합치기
			final String result_msg = utf_msg.replace("{name}", my_nickname);
			// 보내!!
			gems.getInstance().getKakao().sendMessage(_kakao_id, result_msg);
		}

		@JavascriptInterface
		public void refreshUserData() {
			Log.d("webview", "refreshUserData");
			// This only raises the flag; the native refresh runs at the next onResume, which
			// queues it on the GL thread.
			gemsManager.getInstance().setNeedRefresh(true);
		}

		// 웹뷰 다이얼로그 닫기
		@JavascriptInterface
		public void finishWebView() {
			

			// This dismisses whichever dialog is currently stored in the shared field.
			dialog.dismiss();
		}

		@JavascriptInterface
		public void toast(String str) {
			Toast textToast = Toast.makeText(gems.this, str, Toast.LENGTH_SHORT);
			// The toast is centred on both axes instead of using the default bottom position.
			textToast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
			textToast.show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Billing gets the result first; the superclass sees it only when billing is absent or
		// returns false.
		if (m_billing == null || !m_billing.onActivityResult(requestCode, resultCode, data)) 
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Native refresh of user data; callers in this class run it only through runOnGLThread.
	 */
	private native void refreshUserData();
	public void onKakaoFriendsSet() {
		// This callback only logs its call.
		Log.d(TAG, "onKakaoFriendsSet");
	}

	public void clearApplicationCache(File dir){
		// Passing null means the app cache directory; a directory that cannot be resolved ends the
		// call.
		if(dir==null)
			dir = getCacheDir();
		if(dir==null)
			return;
		File[] children = dir.listFiles();
		try{
			// Files are deleted and subdirectories are emptied recursively but left in place; for
			// a tree cache/a/x.tmp plus cache/b.tmp, both files go and directory a stays.
			for(int i=0;i<children.length;i++)
				if(children[i].isDirectory())
					clearApplicationCache(children[i]);
				else children[i].delete();
		}
		catch(Exception e){}        
	} 

	// 처음 로그인시 발생하는 이벤트
	private native void onFirstLogin();

}
