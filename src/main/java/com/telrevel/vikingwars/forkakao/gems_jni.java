package com.telrevel.vikingwars.forkakao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.telrevel.vikingwars.utils.GemsConfig;

import java.util.Locale;

/**
 * Static entry points for native code. Most only queue a Message on gems' JNI handler, so the work
 * runs on that handler's thread. The what codes and obj types must match that handler: 1–7 Kakao,
 * 11–15 billing, 21–23 GCM, 31–34 menu, 100–103 misc, 201–204 web.
 */
public class gems_jni
{
	public static float getDensity()
	{
		Context context = gems.getInstance().getApplicationContext();
		return context.getResources().getDisplayMetrics().density;
	}
	
	public static void inAppBilling(int _gid)
	{
		// The product id is made from the game id, e.g. 42 gives "gid_42".
		String sku_id = "gid_" + _gid;
		Log.d("Billing","gems_jni::inAppBilling() " + sku_id);

		Message msg = new Message();
		msg.what = 11;
		msg.obj = sku_id;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static void inAppBillingGift(int _gid, int _friend_uid)
	{
		// For example, 42 gives "gid_gift_42".
		String sku_id = "gid_gift_" + _gid;
		Log.d("Billing","gems_jni::inAppBillingGift() " + sku_id + " : " + _friend_uid);
		
		Message msg = new Message();
		msg.what = 14;
		// obj is Pair<String, Integer> (sku, friend uid), and the handler must cast it the same
		// way.
		msg.obj = new Pair<String, Integer>(sku_id, new Integer(_friend_uid));
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static void verifyPurchaseResult(int _iError, String _strOrderID)
	{
		Log.d("Billing","gems_jni::verifyPurchaseResult() " + _iError + " " + _strOrderID);
		
		Message msg = new Message();
		msg.what = 12;
		// obj is Pair<Integer, String> (error, order id), in the reverse order of the gift
		// purchase pair.
		msg.obj = new Pair<Integer, String>(new Integer(_iError), _strOrderID);
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static void verifyPurchaseResultGift(int _iError, String _strOrderID)
	{
		Log.d("Billing","gems_jni::verifyPurchaseResultGift() " + _iError + " " + _strOrderID);
		
		Message msg = new Message();
		msg.what = 15;
		msg.obj = new Pair<Integer, String>(new Integer(_iError), _strOrderID);
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static void checkInventory()
	{
		Log.d("Billing","gems_jni::checkInventory()");
		
		Message msg = new Message();
		msg.what = 13;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static void INIpayBilling(String _session, int _gid)	{
		Log.d("Billing","gems_jni::INIpayBilling() " + _gid);
		
		String strBillingURL = GemsConfig.getProperty("url.base.notice") + GemsConfig.getProperty("url.inicisPayment");
		// For example, session "abc" and gid 42 give base + "?session=abc&gid=42", opened with
		// code 204.
		openWeb(strBillingURL + "?session=" + _session + "&gid=" + _gid, false);
	}
	
	public static void INIpayBillingGift(String _session, int _gid, int _friend_uid)	{
		Log.d("Billing","gems_jni::INIpayBillingGift() " + _gid + " : " + _friend_uid);
		
		String strBillingURL = GemsConfig.getProperty("url.base.notice") + GemsConfig.getProperty("url.inicisPayment");
		// Same as INIpayBilling plus "&friend_uid=" and the friend's uid.
		openWeb(strBillingURL + "?session=" + _session + "&gid=" + _gid + "&friend_uid=" + _friend_uid, false);
	}
	
	public static void RequestRegistGCM(String _strSessionID)
	{
		Log.d("GCM","gems_jni::RequestRegistGCM()");
		Message msg = new Message();
		msg.what = 21;
		msg.obj = _strSessionID;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	public static void RequestUnRegistGCM(String _strSessionID)
	{
		Log.d("GCM","gems_jni::RequestUnRegistGCM()");
		Message msg = new Message();
		msg.what = 22;
		msg.obj = _strSessionID;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	public static boolean IsRegistGCM()
	{
		Log.d("GCM","gems_jni::IsRegistGCM()");
		// Runs on the caller's thread, not the handler. It returns false while no GCM service
		// exists.
		return gems.getInstance().getGcmService() != null ? gems.getInstance().getGcmService().IsRegisterGCM(gems.getInstance().getApplicationContext()) : false; 
	}
	public static void SetSessionIdForGCM(String _strSessionID)
	{
		Log.d("GCM","gems_jni::SetSessionIdForGCM()");
		Message msg = new Message();
		msg.what = 23;
		msg.obj = _strSessionID;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static void kakaoRefreshFriends()
	{
		Log.d("Kakao","gems_jni::kakaoRefreshFriends()");
		
		Message msg = new Message();
		// Only queues the request. gemsKakao.refreshFriends() itself skips it within 30 minutes of
		// the last fetch.
		msg.what = 5;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static String kakaoGetFriends()
	{
		Log.d("Kakao","gems_jni::kakaoGetFriends()");
		
		gemsKakao m_kakao = gems.getInstance().getKakao();
	    // Synchronous. It returns "" when there is no gemsKakao or the friends are not loaded yet.
	    // The latter also starts a fetch.
	    return m_kakao != null ? m_kakao.getFriends() : "";
	}
	
	public static void kakaoLogout()
	{
		Log.d("Kakao","gems_jni::kakaoLogout()");

		Message msg = new Message();
		msg.what = 1;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static void kakaoUnregister()
	{
		Log.d("Kakao","gems_jni::kakaoUnregister()");

		Message msg = new Message();
		msg.what = 2;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static void kakaoOnSuccessInvite(String _friendId, String _inviteMessage)
	{
		Log.d("Kakao","gems_jni::kakaoOnSuccessInvite()");
		
		Message msg = new Message();
		msg.what = 3;
		msg.obj = new Pair<String, String>(_friendId, _inviteMessage);
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static void kakaoOnSuccessGiveGem(String _friendId, String _giveGemMessage)
	{
		Log.d("Kakao","gems_jni::kakaoOnSuccessGiveGem()");
		
		Message msg = new Message();
		msg.what = 4;
		msg.obj = new Pair<String, String>(_friendId, _giveGemMessage);
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static void kakaoSendMessage(String _friendId, String _message)
	{
		Log.d("Kakao","gems_jni::kakaoSendMessage()");
		
		Message msg = new Message();
		msg.what = 7;
		msg.obj = new Pair<String, String>(_friendId, _message);
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	
	
	public static void onClickHelpMsg()
	{
		Log.d("gems","gems_jni::onClickHelpMsg()");
		
		Message msg = new Message();
		msg.what = 31;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static void onClickOfficalPage()
	{
		Log.d("gems","gems_jni::onClickOfficalPage()");

		Message msg = new Message();
		msg.what = 32;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static void onClickSendMail()
	{
		Log.d("gems","gems_jni::onClickSendMail()");

		Message msg = new Message();
		msg.what = 33;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}

	public static void onClickNotice()
	{
		Log.d("gems","gems_jni::onClickNotice()");

		Message msg = new Message();
		msg.what = 34;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}

	public static void onVersionCheckFailed()
	{
		Log.d("gems","gems_jni::onVersionCheckFailed()");

		Message msg = new Message();
		msg.what = 100;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static void wakeLockOn()
	{
		Log.d("gems","gems_jni::wakeLockOn()");

		Message msg = new Message();
		msg.what = 101;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static void wakeLockOff()
	{
		Log.d("gems","gems_jni::wakeLockOff()");

		Message msg = new Message();
		msg.what = 102;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static void moveToReviewPage() {
		Log.d("gems","gems_jni::moveToReviewPage()");

		Message msg = new Message();
		msg.what = 103;
		gems.getInstance().getJniHandler().sendMessage(msg);
		
	}
	
	public static void moveToEventPage(String _url) {
		Log.d("gems","gems_jni::moveToEventPage()" + _url);
		
		Message msg = new Message();
		msg.what = 201;
		msg.obj = _url;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static void moveToEventWinnerPage(String _url) {
		Log.d("gems","gems_jni::moveToEventWinnerPage()" + _url);
		
		Message msg = new Message();
		msg.what = 202;
		msg.obj = _url;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static void openWeb(String _url, boolean _bOnWebView) {
		Log.d("gems","gems_jni::openWeb()");
		
		Message msg = new Message();
		// 203 asks for the in-app web view and 204 for the other way of opening.
		if (_bOnWebView) {
			msg.what = 203;
		} else {
			msg.what = 204;
		}
		msg.obj = _url;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static String getLocalLanguage() {
		Log.d("gems","gems_jni::getLocalLanguage()");
		return GemsConfig.getLocalLanguage(gems.getInstance().getApplicationContext());
	}
	
	@SuppressLint("DefaultLocale")
	public static void setLocalLanguage(String _strLangCode) {
		Log.d("gems","gems_jni::setLocalLanguage()");
		
		// The code is stored upper-cased, e.g. "ko" becomes "KO".
		String strLangCode = _strLangCode.toUpperCase(Locale.ENGLISH);
		GemsConfig.setLocalLanguage(gems.getInstance().getApplicationContext(), strLangCode);
	}
	
	public static int getClientVersionCode() {
		// 0 until the first setCurrentActivity() has run gemsManager's _init().
		return gemsManager.getInstance().getVersionCode();
	}
	
	public static String getVersionName() {
		return gemsManager.getInstance().getVersionName();
	}
	
	public static String getSvnRevision() {
		return gemsManager.getInstance().getSvnRevision();
	}
}
