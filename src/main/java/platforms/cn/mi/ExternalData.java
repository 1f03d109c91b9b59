/*
 * Holds the signed-in player's member id, session id and nickname for this platform and implements
 * the game's IExternalData callbacks: returning to the splash after a failed login, logging out,
 * and paying through MiCommplatform. One lazily created instance is registered with gemsManager on
 * the first getInstance() call. After a successful payment, the order id is passed to native code
 * on the game's GL thread.
 */
package platforms.cn.mi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.telrevel.vikingwars.forkakao.IExternalData;
import com.telrevel.vikingwars.forkakao.gems;
import com.telrevel.vikingwars.forkakao.gemsManager;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOnline;

public class ExternalData implements IExternalData {
	private static ExternalData ms_data;
	private final static String TAG = "cn_mi";

	private String m_strMemberId = null;
	private String m_strSessionId = null;
	private String m_strNickname = null;
	private String m_strCpOrderId = null;

	/**
	 * The first call creates the instance and registers it with gemsManager; an instance built
	 * with new directly is not registered.
	 */
	public static ExternalData getInstance() {
		if (ms_data == null) {
			ms_data = new ExternalData();
			gemsManager.getInstance().setExternalData(ms_data);
		}
		return ms_data;
	}

	public ExternalData() {

	}

	public String getMemberId() {
		return this.m_strMemberId;
	}

	public String getNickname() {
		return this.m_strNickname;
	}

	public String getSessionId() {
		return this.m_strSessionId;
	}

	public void setMemberId(String _strMemberId) {
		this.m_strMemberId = _strMemberId;
	}

	public void setNickname(String _strNickname) {
		this.m_strNickname = _strNickname;
	}

	public void setMiSessionId(String _strSessionId) {
		m_strSessionId = _strSessionId;
	}

	@Override
	public void onLoginFailed(Context _context) {
		Log.d(TAG, "onLoginFailed()");
		SharedPreferences pref = _context.getSharedPreferences(
				"com.telrevel.vikingwars.forkakao", Context.MODE_PRIVATE);
		// The stored "mi_token_write" value is reset to 0 before the splash screen is started
		// again to log in anew.
		pref.edit().putLong("mi_token_write", 0).commit();
		_context.startActivity(new Intent(_context, ActivitySplashCN_mi.class));
	}

	@Override
	public void logout(Context _context) {
		Log.d(TAG, "logout()");
		MiCommplatform.getInstance().miLogout(new OnLoginProcessListener() {
			@Override
			public void finishLoginProcess(int _iResult, MiAccountInfo _kAccountInfo) {
				Log.d(TAG, "finishLoginProcess " + _iResult + " " + _kAccountInfo);
			}
		});
	}

	
	@Override
	public void billing(Context _context, int _iGid, int _iMoney) {
		Log.d(TAG, "billing() " + _iGid + "/" + _iMoney);

		// Kept in a field so the payment callback can pass it to setLastReceipt.
		m_strCpOrderId = MiCommplatform.getInstance().generateCpOrderId();
		
		// The member id is inserted without quotes, so member "42" and gid 7 give
		// {"uid":42,"gid":7}.
		String strUserInfo = "{" + 
				"\"uid\":" + m_strMemberId + "," +
				"\"gid\":" + _iGid +  
				"}";
		MiBuyInfoOnline kBuyInfo = new MiBuyInfoOnline();
		kBuyInfo.setCpOrderId(m_strCpOrderId);
		kBuyInfo.setCpUserInfo(strUserInfo);
		kBuyInfo.setMiBi(_iMoney);

		try {
			Log.e(TAG, "miUniPayOnline() order id: " + kBuyInfo.getCpOrderId());
			// The cast needs an Activity; any other Context throws ClassCastException, which is
			// caught and logged below.
			MiCommplatform.getInstance().miUniPayOnline((Activity) _context, kBuyInfo, new OnPayProcessListener() {

				@Override
				public void finishPayProcess(int result) {
					Log.e(TAG, "finishPayProcess " + result);
					// Only result 0 is acted on; other results are only logged.
					switch (result) {
					case 0:
						Log.d(TAG, "  => MI_XIAOMI_GAMECENTER_SUCCESS " + result);
						// Handed to runOnGLThread so that the native setLastReceipt call runs on
						// the game's GL thread.
						gems.getInstance().runOnGLThread(new Runnable() {
							@Override
							public void run() {
								setLastReceipt(m_strCpOrderId);
							}
						});
						break;
					}
				}
			});

		} catch (Exception e) {
			Log.e(TAG, "miUniPayOnline() failed. " + e.toString());
			e.printStackTrace();
		}
	}
	@Override
	public void invokeCustomAction(final int _actionID) {
	}
	native private void setLastReceipt(String _receipt);
}
