/*
 * Bridges the game's native code and the Kakao SDK, keeping the signed-in user and their friend
 * list in the KakaoData singleton. init() must run first, because every other method uses the
 * Kakao handle and context it stores. If no user is cached, localUser() fetches one, hands its
 * JSON and access token to native code, and then chains into friends(). Every SDK call answers
 * asynchronously through a KakaoResponseHandler. A finished friends request stores the list and
 * tells the activity through onKakaoFriendsSet(). logout() and unregister() wipe the stored tokens
 * and the KakaoData state, then go back to the Kakao login screen.
 */
package com.telrevel.vikingwars.forkakao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.kakao.api.Kakao;
import com.kakao.api.KakaoResponseHandler;
import com.kakao.api.Logger;
import com.telrevel.kakao.ActivityLoginKakao;
import com.telrevel.kakao.KakaoData;
import com.telrevel.kakao.KakaoManager;
import com.telrevel.kakao.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class gemsKakao {
	
	/**
	 * 1000 * 60 * 30 = 1,800,000 ms, which is 30 minutes.
	 */
	static final long REFRESH_TIME = 1000 * 60 * 30;	// 친구목록 refresh 시간. (단위: 밀리초)

	static final String TAG = "gemsKakao";
	
	private Context m_context = null;
	private gems m_activity = null;
	
	private Kakao m_kakao = null;
	
    /**
     * Start time of the last friends request that init() or refreshFriends() began;
     * refreshFriends() measures elapsed time from here.
     */
    private long m_lastFriendsRefreshTime_ms = 0;
    
    /**
     * Built on the first sendMessage() call and reused by every later message.
     */
    private ArrayList<Map<String, String>> m_metaInfo;
    
    /**
     * Implemented in native code; takes the local user's JSON text and the current access token.
     */
    private native void kakaoSetLocalUserInfo(String strInfoMsg, String strToken);
    
	public void init(Context context, gems activity) {
		Log.d(TAG, "init()");
		m_context = context;
		m_activity = activity;
		
		m_kakao = KakaoManager.getKakao(m_context);
		
		// A user already cached in KakaoData skips the network round trip and is pushed straight
		// to native code; friends are fetched only if they are not cached too.
		if (false == KakaoData.getInstance().isInitLocalUser()) {
			localUser();
		}
		else {
			Log.d(TAG, "init() user info: " + KakaoData.getInstance().getLocalUser().toString());
			kakaoSetLocalUserInfo(KakaoData.getInstance().getLocalUser().toString(), KakaoData.getInstance().getAccessToken());
			
			if (false == KakaoData.getInstance().isInitFriends()) {
				friends();
			}
		}
		
		// Set on both branches, so a refreshFriends() call within 30 minutes of init() does
		// nothing.
		m_lastFriendsRefreshTime_ms = System.currentTimeMillis();
	}
	
	public void refreshFriends() {
		long diffTime_ms = System.currentTimeMillis() - m_lastFriendsRefreshTime_ms;
		// The comparison is strict: 1,800,001 ms after the last request a new fetch starts, while
		// at exactly 1,800,000 ms nothing happens.
		if (REFRESH_TIME < diffTime_ms) {
			Log.d(TAG, "refreshFriends()");
			m_lastFriendsRefreshTime_ms = System.currentTimeMillis();
			friends();
		}
	}
	
	/**
	 * Returns an empty string while the friend list is not loaded and starts a fetch instead, so
	 * callers must ask again after onKakaoFriendsSet() has fired.
	 */
	public String getFriends() {
		Log.d(TAG, "getFriends()");
		String strFriends = "";
		if (false == KakaoData.getInstance().isInitFriends()) {
			friends();
		}
		else {
			strFriends = KakaoData.getInstance().getFriends().toString();
		}
		
		return strFriends;
	}
	
	public void sendMessage(String id, String message) {
		Log.d(TAG, "sendMessage() id: " + id + " message: " + message);
		if (null == m_metaInfo) {
			m_metaInfo = new ArrayList<Map<String, String>>();
			Map<String, String> metaInfoAndroid = new HashMap<String, String>();
			metaInfoAndroid.put("os", "android");
			metaInfoAndroid.put("executeurl", "");
			m_metaInfo.add(metaInfoAndroid);
		}
		
		// The outcome is only logged, so the caller never learns whether the message was
		// delivered.
		m_kakao.sendMessage(m_context, new KakaoResponseHandler(m_context) {
			@Override
			public void onComplete(int httpStatus, int kakaoStatusCode, JSONObject result) {
				Log.d(TAG, "onComplete(): httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatusCode + ", result: " + result);
			}

			@Override
			public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
				Log.e(TAG, "onError(): httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result);
			}
		}, id, false, message, m_metaInfo); 
	}
	
	/**
	 * Returns true only when a Kakao handle exists and the logout request was sent; the real
	 * result arrives later in the handler. Tokens and KakaoData are cleared even when it returns
	 * false.
	 */
	public boolean logout() {
		Log.d(TAG, "logout()");
		
		boolean bOK = false;
		
		// 로컬 캐시 액세스톤 삭제
		SharedPreferences pref = m_context.getSharedPreferences("com.telrevel.vikingwars.forkakao", Context.MODE_PRIVATE);
		// commit() writes synchronously, so the tokens are gone before the logout request goes
		// out.
		pref.edit().remove("encrypt_token").remove("access_token").remove("refresh_token").commit();

		KakaoData.getInstance().uninitialize();
		
		if (m_kakao != null) {
			m_kakao.logout(new KakaoResponseHandler(m_context) {
				@Override
				public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
					if (m_activity != null) {
						m_activity.startActivity(new Intent(m_activity, ActivityLoginKakao.class));
						m_activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						m_activity.finish();
					}
					else {
						gemsManager.getInstance().moveToLoginActivity();
					}
				}
				
				@Override
				public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
					MessageUtil.toastForError(m_context, httpStatus, kakaoStatus, result);
				}
			});
			
			bOK = true;
		} 
		return bOK;
	}

	/**
	 * Clears tokens and KakaoData in the same way as logout(), but navigation relies on the
	 * activity given to init().
	 */
	public void unregister() {
		Log.d(TAG, "unregister()");
		
		// 로컬 캐시 액세스톤 삭제
		SharedPreferences pref = m_context.getSharedPreferences("com.telrevel.vikingwars.forkakao", Context.MODE_PRIVATE);
		pref.edit().remove("encrypt_token").remove("access_token").remove("refresh_token").commit();

		KakaoData.getInstance().uninitialize();
		m_kakao.unregister(new KakaoResponseHandler(m_context) {
			@Override
			public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
				m_activity.startActivity(new Intent(m_activity, ActivityLoginKakao.class));
				m_activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				m_activity.finish();
			}

			@Override
			public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
				MessageUtil.toastForError(m_context, httpStatus, kakaoStatus, result);
			}
			
		});
	}
	
	private void localUser() {
		Log.d(TAG, "localUser()");
		
		KakaoResponseHandler localUserHandler = new KakaoResponseHandler(m_context) {

			@Override
			public void onError(int httpStatus, int kakaoStatusCode, JSONObject result) {
				Log.e(TAG, "gemsKakao localUser onError");
				
				// The cached token is dropped on every error; only status -400 also shows a toast
				// and logs the user out, while other errors are just logged.
				KakaoData.getInstance().clearCachedToken();
				
				// Kakao status -400: show the error and log out
				if (kakaoStatusCode == -400) {
					MessageUtil.toastForError(m_context, httpStatus, kakaoStatusCode, result);
					logout();
				}
			}

			@Override
			public void onComplete(int httpStatus, int kakaoStatusCode, JSONObject result) {
				Logger.getInstance().d("localUser():onComplete() - httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatusCode + ", result: " + result);
				
                KakaoData.getInstance().setLocalUser(result);
                
                Log.d(TAG, "localUser() user info: " + result.toString());
                
				// Runs after setLocalUser(), so the native side receives the freshly parsed user
				// and not stale data.
				kakaoSetLocalUserInfo(KakaoData.getInstance().getLocalUser().toString(), KakaoData.getInstance().getAccessToken());
				
				// Friends are fetched only after the user is known, which keeps the order user
				// first, then friend list.
				friends();
			}
		};
		
		m_kakao.localUser(localUserHandler);
	}

	@SuppressLint("NewApi")
	private void friends() {
		Log.d(TAG, "friends()");
		
		KakaoResponseHandler friendsHandler = new KakaoResponseHandler(m_context) {

			@Override
			public void onError(int httpStatus, int kakaoStatusCode, JSONObject result) {
				Log.e(TAG, "gemsKakao friends onError");
				
				// Kakao status -400: show the error and log out
				if (kakaoStatusCode == -400) {
					MessageUtil.toastForError(m_context, httpStatus, kakaoStatusCode, result);
					logout();
				}
			}

			@Override
			public void onComplete(int httpStatus, int kakaoStatusCode, JSONObject result) {
				KakaoData.getInstance().setFriends(result);
				
				// Runs after setFriends(), so a getFriends() call made from this notification
				// returns the new list.
				m_activity.onKakaoFriendsSet();
			}
		};
		
		m_kakao.friends(friendsHandler);
	}
}
