/*
 * Signs the user in with Kakao and loads their profile and friend list before opening either the
 * notice window or the main game screen. onResume decides how to start: with stored tokens it goes
 * straight to localUser, otherwise it runs authorize with loginResponseHandler, and the login
 * button and onActivityResult feed that same handler. A successful login calls localUser, whose
 * success calls friends, whose success picks the next activity and finishes this one. The bLoading
 * flag is shared by these steps so that repeated resumes or login answers don't start a second
 * load chain.
 */
package com.telrevel.kakao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.kakao.api.Kakao;
import com.kakao.api.KakaoResponseHandler;
import com.kakao.api.Logger;
import com.telrevel.vikingwars.forkakao.ActivityNotifyWindow;
import com.telrevel.vikingwars.forkakao.gems;
import com.telrevel.vikingwars.forkakao.gemsManager;
import com.telrevel.vikingwars.utils.GemsConfig;

import org.json.JSONObject;

public class ActivityLoginKakao extends Activity implements View.OnClickListener {

    private static final String TAG = "kakao login";

    Button btnLogin;
    private Kakao kakao;
    /**
     * Shared by authorize, login and onActivityResult, so every login path ends in the same
     * callbacks.
     */
    private KakaoResponseHandler loginResponseHandler;
    // True while a user or friends load runs, so a resume or login answer then starts no second one.
    private boolean bLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "ActivityLoginKakao onCreate");

        gemsManager.getInstance().setCurrentActivity(this);

        // Layouts, views and strings are looked up by name at runtime through getIdentifier, not
        // through generated resource constants, here and below.
        setContentView(getResources().getIdentifier("activity_login_kakao", "layout", getPackageName()));

        TextView tvVersionName = this.findViewById(getResources().getIdentifier("versionName", "id", this.getPackageName()));
        if( tvVersionName != null ) {
            tvVersionName.setText(GemsConfig.getString("version.name"));					
        }

        kakao = KakaoManager.getKakao(this.getApplicationContext());
        btnLogin = findViewById( getResources().getIdentifier("login_kakao_btn_login", "id", getPackageName()) );
        btnLogin.setOnClickListener(this);

        loginResponseHandler = new KakaoResponseHandler(this.getApplicationContext()) {

            @Override
            public void onStart() {
                super.onStart();
                // Hides the button while a login is in flight so it can't be pressed twice;
                // onError shows it again.
                btnLogin.setClickable(false);
                btnLogin.setVisibility(View.GONE);
            }

            @Override
            public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
                // The profile load starts only if none is running; its own success leads on to the
                // friends load.
                if (!bLoading) localUser();
            }

            @Override
            public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
                btnLogin.setVisibility(View.VISIBLE);
                btnLogin.setClickable(true);
            }

        };
    }

    /**
     * This runs on every resume, so authorization or the user load can start again each time the
     * activity returns to the front, unless a load is still running.
     */
    protected void onResume() {
        super.onResume();
        // With tokens present, authorization is skipped and the profile is loaded; otherwise
        // authorize answers through loginResponseHandler.
        if (kakao.hasTokens()) {
            if (!bLoading) localUser();
        } else {
            kakao.authorize(loginResponseHandler);
        }
    }

    private void localUser() {
        // Set before the request so a resume in the meantime starts no other load; it is cleared
        // only on failure and stays set on success while friends run.
        bLoading = true;
        KakaoResponseHandler localUserHandler = new KakaoResponseHandler(this.getApplicationContext()) {
            @Override
            public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
                bLoading = false;
                // The cached token is cleared on any profile failure, before choosing between
                // closing and retrying.
                KakaoData.getInstance().clearCachedToken();

                // Status -400 closes this activity with no further screen; any other failure shows
                // a dialog whose button restarts localUser, which sets bLoading again.
                if( kakaoStatus == -400 ) {
                    Log.e(TAG, "error 202.");
                    finish();		
                } else {
                    String errString = getString(getResources().getIdentifier("kakao_load_my_info_failed", "string", getPackageName()));
                    new AlertDialog.Builder(ActivityLoginKakao.this).setMessage(Html.fromHtml(errString)).setPositiveButton(getString(getResources().getIdentifier("button_okay", "string", getPackageName())), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            localUser();
                        }
                    }).create().show();
                }
            }
            @Override
            public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
                Logger.getInstance().d("localUser():onComplete() - httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result);
                // The profile is stored in KakaoData before the friends load starts.
                KakaoData.getInstance().setLocalUser(result);	
                friends();
            }

        };
        kakao.localUser(localUserHandler);
    }

    @SuppressLint("NewApi")
    private void friends() {
        // Set again because friends is also entered straight from the retry dialog, after onError
        // cleared the flag.
        bLoading = true;
        KakaoResponseHandler friendsHandler = new KakaoResponseHandler(this.getApplicationContext()) {
            @Override
            public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
                bLoading = false;
                // As for the profile, -400 ends here, this time with a toast built from the error;
                // other failures offer a retry of friends only, and the cached token is kept.
                if( kakaoStatus == -400 ) {
                    MessageUtil.toastForError(getApplicationContext(), httpStatus, kakaoStatus, result);
                    Log.e(TAG, "error 205.");
                    finish();	
                } else {
                    String errString = getString(getResources().getIdentifier("kakao_load_friends_info_failed", "string", getPackageName()));
                    new AlertDialog.Builder(ActivityLoginKakao.this).setMessage(errString).setPositiveButton(getString(getResources().getIdentifier("button_okay", "string", getPackageName())), new DialogInterface.OnClickListener() {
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

                // Picks the next screen from the server's notice version and what is stored under
                // C.PREF_KEY. Example: current 3, "_notice_checked" true and stored
                // "NoticeVersion" 2 gives 2 < 3, so the notice window opens; a stored 3 opens the
                // main screen. A current value of 0 or less always goes to the main screen, and an
                // unchecked notice always goes to the notice window.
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
        startActivity(new Intent(this, gems.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing removes the login screen from the back stack, so Back from the next screen
        // doesn't return here.
        finish();
    }

    private void moveToNotifyWindowActivity() {
        startActivity(new Intent(this, ActivityNotifyWindow.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The clicked view's id is compared with the button id found by name, the same lookup used
        // in onCreate.
        if( id == getResources().getIdentifier("login_kakao_btn_login", "id", getPackageName()) ) {
            btnLogin.setClickable(false);
            btnLogin.setVisibility(View.GONE);
            kakao.login(this, loginResponseHandler);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes every activity result to the Kakao object together with loginResponseHandler, so
        // results it handles are reported to the same callbacks as authorize and login.
        kakao.onActivityResult(requestCode, resultCode, data, this, loginResponseHandler);
    }

}
