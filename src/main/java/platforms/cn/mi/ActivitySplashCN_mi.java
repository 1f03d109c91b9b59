/*
 * Splash screen for this platform build. It applies the saved language to the default locale and
 * starts a background fetch of the server's version and notice version. It then either brings the
 * running game activity to the front or shows the splash layout. After DELAY_TIME it stops if an
 * update is needed; otherwise it sets up MiCommplatform and starts its login. A successful login
 * stores the account's id, session and nickname in ExternalData and then opens the notice window
 * or the game, based on saved notice state. The delayed check reads whatever the version fetch has
 * stored in gemsManager by the time it runs.
 */
package platforms.cn.mi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrevel.vikingwars.cn.mi.R;
import com.telrevel.vikingwars.forkakao.ActivityNotifyWindow;
import com.telrevel.vikingwars.forkakao.gems;
import com.telrevel.vikingwars.forkakao.gemsManager;
import com.telrevel.vikingwars.utils.GemsConfig;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiGameType;
import com.xiaomi.gamecenter.sdk.entry.PayMode;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySplashCN_mi extends Activity {
	/**
	 * Milliseconds to wait before the update check and login start.
	 */
	private static final int DELAY_TIME = 2000;
	private static final String TAG = "cn_mi";
	/**
	 * Set by the back button, so a login that finishes later only closes this screen and does not
	 * open the next one.
	 */
	private boolean shotdownOnSplash = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "ActivitySplashCN_mi onCreate");
		gemsManager.getInstance().setCurrentActivity(this);
		// Runs before any layout is set, so the splash is inflated with the chosen locale's
		// resources.
		_changeLangCode();
		String urlServerVersion = GemsConfig.getProperty("url.base.notice") + GemsConfig.getProperty("url.version");
		// Runs asynchronously; its results reach gemsManager through HttpGetRequest.onPostExecute.
		new HttpGetRequest().execute(urlServerVersion); 
		
		// When resumeToGems() is true, the existing gems activity is brought forward with
		// REORDER_TO_FRONT and no login is started.
		if (gemsManager.getInstance().resumeToGems()) {
			Intent intent = new Intent(this, gems.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			finish();
		}
		else {
			setSplashLayout();
			
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// The update check comes before login: when an update is needed,
					// invalidVersion() is called and login is skipped.
					if (gemsManager.getInstance().needUpdate()) {
						gemsManager.getInstance().invalidVersion();
						return;
					}
					_doMiLogin();
				}
			}, DELAY_TIME);
		}
	}
	
	private void _doMiLogin() {
		Log.d(TAG, "_doMiLogin");
		
		MiAppInfo appInfo = new MiAppInfo();
		appInfo.setAppId(0); 
		appInfo.setAppKey("YOUR_MI_APP_KEY");
		appInfo.setAppType(MiGameType.online);
		appInfo.setPayMode(PayMode.custom);
		appInfo.setOrientation(ScreenOrientation.horizontal);
		
		// Init must come before miLogin, which relies on the app info configured above.
		MiCommplatform.Init(this, appInfo); 
		MiCommplatform.getInstance().miLogin(this, new OnLoginProcessListener() {
			@Override
			public void finishLoginProcess(int _iResult, MiAccountInfo _kAccountInfo) {
				Log.d(TAG, "finishLoginProcess " + _iResult + " " + _kAccountInfo);
				// Only result 0 moves on. The two logged error codes close the splash, and any
				// other code is only logged, leaving the screen open.
				switch (_iResult) {
				case 0:
					Log.d(TAG, "uid: " + _kAccountInfo.getUid() + " nick: "
							+ _kAccountInfo.getNikename());
					ExternalData.getInstance().setMemberId("" + _kAccountInfo.getUid());
					ExternalData.getInstance().setMiSessionId(_kAccountInfo.getSessionId());
					ExternalData.getInstance().setNickname(_kAccountInfo.getNikename());
					_moveToNextActivity();
					// 登录成功
					break;
				case -12:
					Log.d(TAG, "  => MI_XIAOMI_GAMECENTER_ERROR_CANCEL " + _iResult);
					// 登录失败
					ActivitySplashCN_mi.this.finish();
					break;
				case -102:
					Log.d(TAG, "  => MI_XIAOMI_GAMECENTER_ERROR_LOGIN_FAIL " + _iResult);
					// 登录失败
					ActivitySplashCN_mi.this.finish();
					break;
				default:
					Log.d(TAG, "miLogin result:" + _iResult);
					break;
				}
			}
		});
	}
	
	
	public void setSplashLayout() {
		setContentView(R.layout.activity_splash_vikingwars);
		
		TextView tvVersionName = findViewById(R.id.versionName);
		if(tvVersionName != null) tvVersionName.setText(GemsConfig.getString("version.name"));
		TextView tvRevision = findViewById(R.id.tvRevision);
		if(tvRevision != null)tvRevision.setText(" (rev." + GemsConfig.getProperty("version.rev") + ")");
	
		ImageView ivDeliberation = findViewById(R.id.deliberation);
		if(ivDeliberation != null) ivDeliberation.setVisibility(View.GONE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so while an update is needed the splash layout is shown again
		// and the update address is reopened.
		if (gemsManager.getInstance().needUpdate()) {
			setSplashLayout();
			gemsManager.getInstance().openUpdateUri();
		}
	}
	
	@Override
	public void onBackPressed() {
		// super.onBackPressed() already finishes the activity; the flag keeps a pending login from
		// starting the next screen.
		super.onBackPressed();
		shotdownOnSplash = true;
		finish();
	}
	
	/**
	 * A notice version of 0 or less goes to the game. Otherwise the notice window opens unless
	 * "_notice_checked" is set and the saved NoticeVersion is at least the current one. Example:
	 * with current 5, saved 4 and checked true, the notice window opens; with saved 5, the game
	 * opens.
	 */
	private void _moveToNextActivity(){
	    
		SharedPreferences pref = getApplicationContext().getSharedPreferences("com.telrevel.vikingwars.forkakao", MODE_PRIVATE);
		int noticeCurrentVersion = gemsManager.getInstance().getNoticeCurrentVersion();
		if (noticeCurrentVersion > 0){
			if (pref.getBoolean("_notice_checked", false)) {
				int noticeVersion = pref.getInt("NoticeVersion", 0);
				if(noticeVersion < noticeCurrentVersion) {
					moveToNotifyWindowActivity();
				} 
				else {
					moveToMainActivity();
				}
			} 
			else {
				moveToNotifyWindowActivity();
			}
		}
		else{
			moveToMainActivity();
		}
	}
	
	private void moveToMainActivity() {
		// finish() runs in both branches, so the splash is always closed once a destination is
		// chosen.
		if (shotdownOnSplash == false) {
			startActivity(new Intent(this, gems.class));	
		}	
		finish();
	}

	private void moveToNotifyWindowActivity() {
		if (shotdownOnSplash == false) {
			startActivity(new Intent(this, ActivityNotifyWindow.class));	
		}
		finish();
	}

	/**
	 * Fetches the version JSON with a GET in the background and, on the UI thread, records its
	 * "version" and "notice_version" in gemsManager.
	 */
	private class HttpGetRequest extends AsyncTask<String, Integer, Void> {
		private static final String TAG = "cn_mi";
		private InputStream content;

		@Override
		protected Void doInBackground(String... params) {

			// params comes from the execute() call: params[0] is the url.
			String url = params[0];
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpResponse response = httpclient.execute(new HttpGet(url));
				// The body is read here, in the background; onPostExecute only parses it.
				this.content = new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
			} catch (Exception e) {
				// On any failure content stays null, and onPostExecute leaves gemsManager
				// unchanged.
				Log.e(TAG, "Http exception.");
			} finally {
				httpclient.getConnectionManager().shutdown();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (this.content != null) {
				BufferedReader r = new BufferedReader(new InputStreamReader(
						this.content));
				StringBuilder respond = new StringBuilder();
				String line;

				try {
					while ((line = r.readLine()) != null) {
						respond.append(line);
					}

					// set version in gems manager
					JSONObject json = new JSONObject(respond.toString());
					// optInt gives 0 for a missing or non-numeric field, so a reply without
					// "notice_version" stores 0, which _moveToNextActivity treats as no notice.
					gemsManager.getInstance().setServerVersion(json.optInt("version"));

					gemsManager.getInstance().setNoticeCurrentVersion(json.optInt("notice_version"));
				} catch (IOException io) {
					// A read or parse error returns early, so either the version setters are
					// skipped or, if only the notice field is affected, just that value stays
					// unset.
					return;
				} catch (JSONException json) {
					return;
				}
			}
		}
	}
	
	/**
	 * With no saved code the system language is used, which already matches the default locale, so
	 * nothing changes. A saved code such as "TC" maps to "zh". If that differs from the default
	 * language, the default locale and the base context's resources are switched to that language,
	 * without a region.
	 */
	@SuppressLint("DefaultLocale")
	private void _changeLangCode() {
		String strISOLangCode;
		String strLangCode = getApplicationContext()
				.getSharedPreferences("com.telrevel.vikingwars.forkakao", MODE_PRIVATE)
				.getString("lang_code", null);
		if (strLangCode == null) {
			strISOLangCode = Locale.getDefault().getLanguage();
		} else {
			strISOLangCode = GemsConfig.getISOLangCodeFromLangCode(strLangCode);
		}
		if (Locale.getDefault().getLanguage().equalsIgnoreCase(strISOLangCode)) {
			// do nothing
		} else {
			strISOLangCode = strISOLangCode.toLowerCase();
			Locale kLocale = new Locale(strISOLangCode);
			Locale.setDefault(kLocale);
			Log.d("gems", "set default language : " + strISOLangCode);
			Configuration config = new Configuration();
			config.locale = kLocale;
			// updateConfiguration changes the base context's resources in place, so later
			// setContentView calls in this activity load strings in the new language.
			getBaseContext()
					.getResources()
					.updateConfiguration(config,
							getBaseContext().getResources().getDisplayMetrics());
		}
	}
}
