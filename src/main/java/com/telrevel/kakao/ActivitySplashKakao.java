/*
 * Runs the start-up splash: applies the saved language, fires a background request for server and
 * notice versions, and either brings the running game screen back to the front or shows the
 * splash. After DELAY_TIME it branches on gemsManager: when an update is needed it shows the
 * version layout and opens the update page; with stored Kakao tokens it waits DELAY_TIME again,
 * then loads the profile and friend list and routes to the notice window or the game; otherwise it
 * hands off to ActivityLoginKakao. The shotdownOnSplash flag, set by Back, is checked by the
 * delayed steps so that leaving during the wait starts no next screen.
 */
package com.telrevel.kakao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import com.kakao.api.Kakao;
import com.kakao.api.KakaoResponseHandler;
import com.telrevel.vikingwars.forkakao.ActivityNotifyWindow;
import com.telrevel.vikingwars.forkakao.gems;
import com.telrevel.vikingwars.forkakao.gemsManager;
import com.telrevel.vikingwars.utils.GemsConfig;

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

public class ActivitySplashKakao extends Activity {

    /**
     * Milliseconds; the splash waits this long before branching and, with tokens, this long again
     * before loading the profile, so that path takes at least 2000 + 2000 = 4000 ms.
     */
    private static final int DELAY_TIME = 2000;
    private static final String TAG = "kakao splash";
    /**
     * This is set by Back. Once it is true, pending navigation still finishes this activity but
     * starts no next screen, and a failed load shows no dialog.
     */
    private boolean shotdownOnSplash = false;
    private Kakao kakao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gemsManager.getInstance().setCurrentActivity(this);

        // Runs before any layout or string is loaded, so the chosen language applies to everything
        // this activity shows.
        _changeLangCode();

        // version check
        String version_request = GemsConfig.getProperty("url.base.notice") + GemsConfig.getProperty("url.version");
        // The request runs alongside the delays below and nothing waits for it; gemsManager gets
        // the versions only once the reply has been parsed.
        new HttpGetRequest().execute(version_request);

        // When gemsManager asks to resume, the existing game activity is reordered to the front
        // instead of a new one being created, and the splash ends without loading any layout; the
        // version request above has already started and still completes.
        if( gemsManager.getInstance().resumeToGems() ) {
            Intent intent = new Intent(this, gems.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(getResources().getIdentifier("activity_splash_kakao", "layout", getPackageName()));

        kakao = KakaoManager.getKakao(this.getApplicationContext());

        // The branch is decided when the delay ends, not in onCreate, so it sees gemsManager as it
        // stands 2 seconds later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if( gemsManager.getInstance().needUpdate() ) {
                    // upgrade version		
                    setContentView(getResources().getIdentifier("activity_splash_vikingwars", "layout", getPackageName()));

                    TextView tvVersionName = findViewById(getResources().getIdentifier("versionName", "id", getPackageName()));
                    if( tvVersionName != null ) {
                        tvVersionName.setText(GemsConfig.getString("version.name"));					
                    }
                    TextView tvRevision = findViewById(getResources().getIdentifier("tvRevision", "id", getPackageName()));
                    if( tvRevision != null ) {
                        tvRevision.setText(" (rev." + GemsConfig.getProperty("version.rev") + ")");
                    }

                    // Unlike the other branches this one neither finishes nor schedules anything,
                    // so the splash stays on the version layout.
                    gemsManager.getInstance().openUpdateUri();

                } else if (kakao.hasTokens()) {
                    setContentView(getResources().getIdentifier("activity_splash_vikingwars", "layout", getPackageName()));

                    TextView tvVersionName = findViewById(getResources().getIdentifier("versionName", "id", getPackageName()));
                    if( tvVersionName != null ) {
                        tvVersionName.setText(GemsConfig.getString("version.name"));					
                    }
                    TextView tvRevision = findViewById(getResources().getIdentifier("tvRevision", "id", getPackageName()));
                    if( tvRevision != null ) {
                        tvRevision.setText(" (rev." + GemsConfig.getProperty("version.rev") + ")");
                    }

                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            localUser();
                        }

                    }, DELAY_TIME);
                } else {
                    // Without tokens the login activity is started unless Back was pressed during
                    // the wait, and the splash finishes either way.
                    if( !shotdownOnSplash ) {
                        startActivity(new Intent(ActivitySplashKakao.this, ActivityLoginKakao.class));
                    }

                    finish();
                }
            }

        }, DELAY_TIME);
    }

    protected void onResume() {
        super.onResume();

        // Repeats the update branch on every resume, so while needUpdate() stays true each return
        // to this activity shows the version layout and calls openUpdateUri again.
        if( gemsManager.getInstance().needUpdate() ) {
            // upgrade version		
            setContentView(getResources().getIdentifier("activity_splash_vikingwars", "layout", getPackageName()));

            TextView tvVersionName = findViewById(getResources().getIdentifier("versionName", "id", getPackageName()));
            if( tvVersionName != null ) {
                tvVersionName.setText(GemsConfig.getString("version.name"));					
            }
            TextView tvRevision = findViewById(getResources().getIdentifier("tvRevision", "id", getPackageName()));
            if( tvRevision != null ) {
                tvRevision.setText(" (rev." + GemsConfig.getProperty("version.rev") + ")");
            }

            gemsManager.getInstance().openUpdateUri();
        }
    }

    public void onBackPressed() {
        super.onBackPressed();

        // shutdown app
        shotdownOnSplash = true;
        finish();
    }

    private void localUser() {
        KakaoResponseHandler localUserHandler = new KakaoResponseHandler(this.getApplicationContext()) {

            @Override
            public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
                // The cached token in KakaoData is cleared on any profile failure, whichever
                // branch follows.
                KakaoData.getInstance().clearCachedToken();

                // -400 shows a toast and closes the splash whether or not Back was pressed; other
                // failures offer a retry dialog only while the splash hasn't been left through
                // Back.
                if( kakaoStatus == -400 ) {
                    MessageUtil.toastForError(getApplicationContext(), httpStatus, kakaoStatus, result);
                    Log.e(TAG, "error 207.");
                    finish();	
                } else if( !shotdownOnSplash ) {
                    String errString = getString(getResources().getIdentifier("kakao_load_my_info_failed", "string", getPackageName()));
                    new AlertDialog.Builder(ActivitySplashKakao.this).setMessage(Html.fromHtml(errString)).setPositiveButton(getString(getResources().getIdentifier("button_okay", "string", getPackageName())), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A retry builds a fresh handler and request, so repeated failures
                            // keep offering the dialog.
                            localUser();
                        }
                    }).create().show();
                }
            }

            @Override
            public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
                // Stored before friends is called, so the profile is in KakaoData whatever the
                // friend load returns.
                KakaoData.getInstance().setLocalUser(result);	
                friends();
            }

        };
        kakao.localUser(localUserHandler);
    }

    @SuppressLint("NewApi")
    private void friends() {
        KakaoResponseHandler friendsHandler = new KakaoResponseHandler(this.getApplicationContext()) {
            @Override
            public void onError(int httpStatus, int kakaoStatus, JSONObject result) {

                // Friend failures leave the cached token alone; -400 closes with a toast and any
                // other status offers a retry of friends only.
                if( kakaoStatus == -400 ) {
                    MessageUtil.toastForError(getApplicationContext(), httpStatus, kakaoStatus, result);
                    Log.e(TAG, "error 208.");
                    finish();	
                } else if( !shotdownOnSplash ) {
                    String errString = getString(getResources().getIdentifier("kakao_load_friends_info_failed", "string", getPackageName()));
                    new AlertDialog.Builder(ActivitySplashKakao.this).setMessage(errString).setPositiveButton(getString(getResources().getIdentifier("button_okay", "string", getPackageName())), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            friends();
                        }
                    }).create().show();
                }
            }

            @Override
            public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
                KakaoData.getInstance().setFriends(result);

                // Same routing as at login: with current 2, "_notice_checked" true and stored
                // "NoticeVersion" 2, 2 < 2 is false and the game opens; an unchecked notice or a
                // stored 1 opens the notice window. If the reply lacked "notice_version", optInt
                // stored 0 and the game opens directly.
                int NoticeVersionCurrent = gemsManager.getInstance().getNoticeCurrentVersion();
                if( NoticeVersionCurrent > 0 ) {
                    SharedPreferences pref = getSharedPreferences(C.PREF_KEY, MODE_PRIVATE);
                    boolean bNoticeChecked = pref.getBoolean("_notice_checked", false);
                    if( bNoticeChecked ) {
                        int NoticeVersion = pref.getInt("NoticeVersion", 0);
                        if ( NoticeVersion < NoticeVersionCurrent ) {						
                            moveToNotifyWindowActivity();
                        }
                        else {
                            moveToMainActivity();
                        }
                    } else {
                        moveToNotifyWindowActivity();
                    }
                } else {
                    moveToMainActivity();
                }
            }
        };
        kakao.friends(friendsHandler);
    }

    private void moveToMainActivity() {
        // After Back the activity still fades out and finishes, but no next screen is started.
        if( !shotdownOnSplash ) {
            startActivity(new Intent(this, gems.class));
        }

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private void moveToNotifyWindowActivity() {
        if( !shotdownOnSplash ) {
            startActivity(new Intent(this, ActivityNotifyWindow.class));
        }

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @SuppressLint("DefaultLocale")
    private void _changeLangCode() {
        String ISOLangCode;

        SharedPreferences pref = getApplicationContext().getSharedPreferences(C.PREF_KEY, Activity.MODE_PRIVATE);

        // A missing "lang_code" falls back to the current default language, which then matches
        // below so nothing changes; a saved code is mapped to an ISO code by GemsConfig.
        String langKey = pref.getString("lang_code", null);
        if( langKey == null ) {
            ISOLangCode = Locale.getDefault().getLanguage();
        } else {
            ISOLangCode = GemsConfig.getISOLangCodeFromLangCode(langKey);
        }

        // Only a differing language is applied: a mapped "KO" against a default "ko" compares
        // equal and is skipped, while "KO" against "en" becomes "ko" and replaces both the JVM
        // default and the locale of the base context's resources.
        if( !Locale.getDefault().getLanguage().equalsIgnoreCase(ISOLangCode) ) {
            ISOLangCode = ISOLangCode.toLowerCase();
            Locale kLocale = new Locale(ISOLangCode);
            Locale.setDefault(kLocale);
            Log.e("gems", "set default language : " + ISOLangCode);

            Configuration config = new Configuration();
            config.locale = kLocale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    /**
     * The body is read in the background and kept in a field; onPostExecute only parses it on the
     * main thread.
     */
    private class HttpGetRequest extends AsyncTask<String, Integer, Void> {

        private static final String TAG = "gems";
        /**
         * Filled in doInBackground and read in onPostExecute; it stays null when the request
         * throws, and onPostExecute then does nothing.
         */
        private InputStream content;

        @Override
        protected Void doInBackground(String... params) {

            String url = params[0];
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpResponse response = httpclient.execute(new HttpGet(url));
                // The whole body is copied into memory so the stream stays readable after the
                // finally block shuts the connection manager down.
                content = new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
            } catch (Exception e) {
                Log.e(TAG, "Http exception.");
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }

        protected void onPostExecute(Void result){
            super.onPostExecute(result);
            if( content != null ) {
                BufferedReader r = new BufferedReader(new InputStreamReader(content));
                StringBuilder respond = new StringBuilder();
                String line;
                try {
                    // Lines are joined with no separator; a JSON body still parses, since raw line
                    // breaks in JSON can only be whitespace between tokens.
                    while ((line = r.readLine()) != null) {
                        respond.append(line);
                    }

                    JSONObject json;
                    try {
                        json = new JSONObject( respond.toString() );
                        // optInt yields 0 for a missing or non-numeric field, so an incomplete
                        // reply stores 0 rather than failing; an unparsable body or a read error
                        // leaves gemsManager unchanged.
                        gemsManager.getInstance().setServerVersion( json.optInt("version") );

                        gemsManager.getInstance().setNoticeCurrentVersion( json.optInt("notice_version") );
                    } catch (JSONException e) {
                    }

                } catch (IOException e2) {
                }				
            }
        }
    }	
}
