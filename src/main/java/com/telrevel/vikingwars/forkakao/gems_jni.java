/*
 * Static entry points the native game calls through JNI. Most of them do not act directly. Each
 * wraps the request in a Message, using a what code defined on gems and, where needed, a payload,
 * and posts it to gems' JNI handler, so the work runs on that handler's thread. Payloads are a
 * String, a Pair, or nothing, and the handler for each code must unpack the same type in the same
 * order. Density, the friend list, GCM registration state, language and version data are returned
 * synchronously instead. The payment-page calls build a URL and route it through openWeb().
 */
package com.telrevel.vikingwars.forkakao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.telrevel.vikingwars.utils.GemsConfig;

import java.util.Locale;

public class gems_jni
{
	/**
	 * Read from the application context's display metrics on every call.
	 */
	public static float getDensity()
	{
		Context context = gems.getInstance().getApplicationContext();
		return context.getResources().getDisplayMetrics().density;
	}
	
	public static void inAppBilling(int _gid)
	{
		// Example: gid 5 gives the product id "gid_5", sent as a String payload.
		String sku_id = "gid_" + _gid;
		Log.d("Billing","gems_jni::inAppBilling() " + sku_id);

		Message msg = new Message();
		msg.what = gems.JNI_BILLING_BUY;
		msg.obj = sku_id;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static void inAppBillingGift(int _gid, int _friend_uid)
	{
		// Example: gid 5 gives "gid_gift_5"; the Pair holds the product id first and the friend
		// uid second.
		String sku_id = "gid_gift_" + _gid;
		Log.d("Billing","gems_jni::inAppBillingGift() " + sku_id + " : " + _friend_uid);
		
		Message msg = new Message();
		msg.what = gems.JNI_BILLING_GIFT;
		msg.obj = new Pair<String, Integer>(sku_id, new Integer(_friend_uid));
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static void verifyPurchaseResult(int _iError, String _strOrderID)
	{
		Log.d("Billing","gems_jni::verifyPurchaseResult() " + _iError + " " + _strOrderID);
		
		Message msg = new Message();
		msg.what = gems.JNI_BILLING_VERIFY_PURCHASE_RESULT;
		// Pair order is error code first, order id second; verifyPurchaseResultGift() uses the
		// same layout under a different what code.
		msg.obj = new Pair<Integer, String>(new Integer(_iError), _strOrderID);
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static void verifyPurchaseResultGift(int _iError, String _strOrderID)
	{
		Log.d("Billing","gems_jni::verifyPurchaseResultGift() " + _iError + " " + _strOrderID);
		
		Message msg = new Message();
		msg.what = gems.JNI_BILLING_VERIFY_PURCHASE_RESULT_GIFT;
		msg.obj = new Pair<Integer, String>(new Integer(_iError), _strOrderID);
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	/**
	 * Sends no payload; only the what code matters.
	 */
	public static void checkInventory()
	{
		Log.d("Billing","gems_jni::checkInventory()");
		
		Message msg = new Message();
		msg.what = gems.JNI_BILLING_CHECK_INVENTORY;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	/**
	 * Joins two GemsConfig properties into the page address and adds the query, for example
	 * session "abc" and gid 5 give "?session=abc&gid=5". The false flag sends it to the browser
	 * code, not the web view.
	 */
	public static void INIpayBilling(String _session, int _gid)	{
		Log.d("Billing","gems_jni::INIpayBilling() " + _gid);
		
		String strBillingURL = GemsConfig.getProperty("url.base.notice") + GemsConfig.getProperty("url.inicisPayment");
		openWeb(strBillingURL + "?session=" + _session + "&gid=" + _gid, false);
	}
	
	/**
	 * Same as INIpayBilling() with "&friend_uid=" appended last.
	 */
	public static void INIpayBillingGift(String _session, int _gid, int _friend_uid)	{
		Log.d("Billing","gems_jni::INIpayBillingGift() " + _gid + " : " + _friend_uid);
		
		String strBillingURL = GemsConfig.getProperty("url.base.notice") + GemsConfig.getProperty("url.inicisPayment");
		openWeb(strBillingURL + "?session=" + _session + "&gid=" + _gid + "&friend_uid=" + _friend_uid, false);
	}
	
	/**
	 * The session id travels as a String payload, as it does for unregistration and
	 * SetSessionIdForGCM().
	 */
	public static void RequestRegistGCM(String _strSessionID)
	{
		Log.d("GCM","gems_jni::RequestRegistGCM()");
		Message msg = new Message();
		msg.what = gems.JNI_GCM_REGISTER;
		msg.obj = _strSessionID;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	public static void RequestUnRegistGCM(String _strSessionID)
	{
		Log.d("GCM","gems_jni::RequestUnRegistGCM()");
		Message msg = new Message();
		msg.what = gems.JNI_GCM_UNREGISTER;
		msg.obj = _strSessionID;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	/**
	 * Synchronous; returns false when gems has no GCM service object.
	 */
	public static boolean IsRegistGCM()
	{
		Log.d("GCM","gems_jni::IsRegistGCM()");
		return gems.getInstance().getGcmService() != null ? gems.getInstance().getGcmService().IsRegisterGCM(gems.getInstance().getApplicationContext()) : false; 
	}
	public static void SetSessionIdForGCM(String _strSessionID)
	{
		Log.d("GCM","gems_jni::SetSessionIdForGCM()");
		Message msg = new Message();
		msg.what = gems.JNI_GCM_SET_SESSION_ID;
		msg.obj = _strSessionID;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static void kakaoRefreshFriends()
	{
		Log.d("Kakao","gems_jni::kakaoRefreshFriends()");
		
		Message msg = new Message();
		msg.what = gems.JNI_KAKAO_REFRESH_FRIENDS;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	/**
	 * Synchronous; returns an empty string when no gemsKakao exists or the friend list is not
	 * loaded yet, and in the second case getFriends() also starts a fetch.
	 */
	public static String kakaoGetFriends()
	{
		Log.d("Kakao","gems_jni::kakaoGetFriends()");
		
		gemsKakao kakao = gems.getInstance().getKakao();
	    return kakao != null ? kakao.getFriends() : "";
	}
	
	public static void kakaoLogout()
	{
		Log.d("Kakao","gems_jni::kakaoLogout()");

		Message msg = new Message();
		msg.what = gems.JNI_KAKAO_LOGOUT;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static void kakaoUnregister()
	{
		Log.d("Kakao","gems_jni::kakaoUnregister()");

		Message msg = new Message();
		msg.what = gems.JNI_KAKAO_UNREGISTER;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	/**
	 * Pair holds the friend id first and the message text second; the give-gem and send-message
	 * calls use the same layout.
	 */
	public static void kakaoOnSuccessInvite(String _friendId, String _inviteMessage)
	{
		Log.d("Kakao","gems_jni::kakaoOnSuccessInvite()");
		
		Message msg = new Message();
		msg.what = gems.JNI_KAKAO_ON_SUCCESS_INVITE;
		msg.obj = new Pair<String, String>(_friendId, _inviteMessage);
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static void kakaoOnSuccessGiveGem(String _friendId, String _giveGemMessage)
	{
		Log.d("Kakao","gems_jni::kakaoOnSuccessGiveGem()");
		
		Message msg = new Message();
		msg.what = gems.JNI_KAKAO_ON_SUCCESS_GIVE_GEM;
		msg.obj = new Pair<String, String>(_friendId, _giveGemMessage);
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static void kakaoSendMessage(String _friendId, String _message)
	{
		Log.d("Kakao","gems_jni::kakaoSendMessage()");
		
		Message msg = new Message();
		msg.what = gems.JNI_KAKAO_SEND_MESSAGE;
		msg.obj = new Pair<String, String>(_friendId, _message);
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	
	
	public static void onClickHelpMsg()
	{
		Log.d("gems","gems_jni::onClickHelpMsg()");
		
		Message msg = new Message();
		msg.what = gems.JNI_CLICK_HELP_MSG;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static void onClickOfficalPage()
	{
		Log.d("gems","gems_jni::onClickOfficalPage()");

		Message msg = new Message();
		msg.what = gems.JNI_CLICK_OFFICIAL_PAGE;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static void onClickSendMail()
	{
		Log.d("gems","gems_jni::onClickSendMail()");

		Message msg = new Message();
		msg.what = gems.JNI_CLICK_SEND_MAIL;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}

	public static void onClickNotice()
	{
		Log.d("gems","gems_jni::onClickNotice()");

		Message msg = new Message();
		msg.what = gems.JNI_CLICK_NOTICE;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}

	/**
	 * A failed version check is sent under the code that opens the update URI.
	 */
	public static void onVersionCheckFailed()
	{
		Log.d("gems","gems_jni::onVersionCheckFailed()");

		Message msg = new Message();
		msg.what = gems.JNI_APP_OPEN_UPDATE_URI;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static void wakeLockOn()
	{
		Log.d("gems","gems_jni::wakeLockOn()");

		Message msg = new Message();
		msg.what = gems.JNI_WAKE_LOCK_ON;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static void wakeLockOff()
	{
		Log.d("gems","gems_jni::wakeLockOff()");

		Message msg = new Message();
		msg.what = gems.JNI_WAKE_LOCK_OFF;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static void moveToReviewPage() {
		Log.d("gems","gems_jni::moveToReviewPage()");

		Message msg = new Message();
		msg.what = gems.JNI_MOVE_TO_REVIEW_PAGE;
		gems.getInstance().getJniHandler().sendMessage(msg);
		
	}
	
	public static void moveToEventPage(String _url) {
		Log.d("gems","gems_jni::moveToEventPage()" + _url);
		
		Message msg = new Message();
		msg.what = gems.JNI_MOVE_TO_EVENT_PAGE;
		msg.obj = _url;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static void moveToEventWinnerPage(String _url) {
		Log.d("gems","gems_jni::moveToEventWinnerPage()" + _url);
		
		Message msg = new Message();
		msg.what = gems.JNI_MOVE_TO_EVENT_WINNER_PAGE;
		msg.obj = _url;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	/**
	 * The flag picks between two what codes: true for the in-app web view, false for the browser
	 * code.
	 */
	public static void openWeb(String _url, boolean _bOnWebView) {
		Log.d("gems","gems_jni::openWeb()");
		
		Message msg = new Message();
		if (_bOnWebView) {
			msg.what = gems.JNI_OPEN_WEB_ON_WEBVIEW;
		} else {
			msg.what = gems.JNI_OPEN_WEB_ON_BRAWSER;
		}
		msg.obj = _url;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	/**
	 * Read from GemsConfig using the application context.
	 */
	public static String getLocalLanguage() {
		Log.d("gems","gems_jni::getLocalLanguage()");
		return GemsConfig.getLocalLanguage(gems.getInstance().getApplicationContext());
	}
	
	@SuppressLint("DefaultLocale")
	public static void setLocalLanguage(String _strLangCode) {
		Log.d("gems","gems_jni::setLocalLanguage()");
		
		// Uppercasing with Locale.ENGLISH keeps the result independent of the device locale, so
		// "ko" always becomes "KO"; a null code throws NullPointerException here.
		String strLangCode = _strLangCode.toUpperCase(Locale.ENGLISH);
		GemsConfig.setLocalLanguage(gems.getInstance().getApplicationContext(), strLangCode);
	}
	
	/**
	 * The version getters return gemsManager's defaults (0, "1.0", "1") until its first
	 * setCurrentActivity() has run _init().
	 */
	public static int getClientVersionCode() {
		return gemsManager.getInstance().getVersionCode();
	}
	
	public static String getVersionName() {
		return gemsManager.getInstance().getVersionName();
	}
	
	public static String getSvnRevision() {
		return gemsManager.getInstance().getSvnRevision();
	}
}
