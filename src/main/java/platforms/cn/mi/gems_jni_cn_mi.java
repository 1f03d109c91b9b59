/*
 * Static bridge methods read member id, nickname and session id from the ExternalData singleton,
 * and turn login failure, logout and purchase requests into Handler messages for the gems
 * instance. A purchase carries its two ints in the message object, so the handler must cast obj
 * back to Pair<Integer, Integer>.
 */
package platforms.cn.mi;

import android.annotation.SuppressLint;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.telrevel.vikingwars.forkakao.gems;

public class gems_jni_cn_mi {

	
	private final static String TAG = "cn_mi";
	
	public static String getMemberId() {
		return ExternalData.getInstance().getMemberId();
	}
	
	
	public static String getNickname() {
		return ExternalData.getInstance().getNickname();
	}
	
	public static String getSessionId() {
		return ExternalData.getInstance().getSessionId();
	}
	
	
	
	// Each call posts a message to the JNI handler of the main activity
	
	public static void onLoginFailed() {
		Log.d(TAG, "gems_jni_cn_mi::onLoginFailed()");
		
		// sendMessage only queues the message, so the handler runs it later on its looper's
		// thread.
		Message msg = new Message();
		// Only the what code tells these messages apart, so the three codes must stay distinct.
		msg.what = gems.JNI_LOGIN_FAILED_CN;
		
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	
	public static void logout() {
		Log.d(TAG, "gems_jni_cn_mi::logout()");
		
		Message msg = new Message();
		msg.what = gems.JNI_LOGOUT_CN;
		
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	
	@SuppressLint("UseValueOf")
	public static void inAppBilling( int _iGid ,  int _iMoney) {
		Log.d(TAG, "gems_jni_cn_mi::inAppBilling() " + _iGid);
		
		Message inappbilling_msg = new Message();
		inappbilling_msg.what = gems.JNI_BILLING_BUY_CN;
		// Order matters: first is _iGid and second is _iMoney, so inAppBilling(5, 300) sends
		// Pair(5, 300).
		inappbilling_msg.obj = new Pair<Integer, Integer>(new Integer(_iGid), new Integer(_iMoney));
		
		gems.getInstance().getJniHandler().sendMessage(inappbilling_msg);
	}
	

}
