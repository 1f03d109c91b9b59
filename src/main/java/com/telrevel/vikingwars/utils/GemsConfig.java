/*
 * Loads two property sets from the class path the first time the class is used and answers key
 * lookups from them. A key in the local set wins over the same key in the shared set, and the
 * caller's default is used when neither set has it. The typed getters all go through getString and
 * turn missing or unparsable values into 0 or false. The class also saves and reads the player's
 * chosen language code in app preferences, falls back to a code taken from the system locale, and
 * maps between those codes and ISO language codes.
 */
package com.telrevel.vikingwars.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

public class GemsConfig {
	public final static String TAG = GemsConfig.class.getCanonicalName();
	public static final String localPath = "properties/";
	public static final String sharedPath = "com/telrevel/vikingwars/properties/";
	public static final String gemsPropertiesFile = "gems.properties";
 
	/**
	 * getString checks this set first, so any key here hides the same key in shared.
	 */
	public static final Properties local = new Properties();
	public static final Properties shared = new Properties();
 
	
	// static members initiation block. executed once
	static {
		try {
			Log.d(TAG, "GemsConfig class initiated");
			Log.d(TAG, "Language : " + Locale.getDefault().getLanguage());
			Log.d(TAG, "Country : " + Locale.getDefault().getCountry());
			// local is loaded before shared, so an IOException from the first load skips the
			// second and leaves shared empty.
			local.load(GemsConfig.class.getClassLoader().getResourceAsStream(localPath+gemsPropertiesFile));
			shared.load(GemsConfig.class.getClassLoader().getResourceAsStream(sharedPath+gemsPropertiesFile));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static String getString(String key) {
		return getString(key, null);
	}
	public static String getString(String key, String defaultString) { 
	    // The shared lookup is evaluated first and becomes local's default, giving the order
	    // local, then shared, then defaultString; a key present only in shared returns shared's
	    // value.
	    return local.getProperty(key, shared.getProperty(key, defaultString));
	}
	public static String getProperty(String key) { 
		return getProperty(key, null);
	}
	public static String getProperty(String key, String defaultString) { 
	    return getString(key, defaultString); 
	} 
	/**
	 * A missing key makes parseLong(null) throw, which is caught, so a missing key, a non-numeric
	 * value and a stored "0" all return 0.
	 */
	public static long getLong(String key) {
		String str = getString(key);
		long ret = 0;
		try {
			ret = Long.parseLong(str);
		}
		catch(Exception e) {
		}
		return ret;
	}
	/**
	 * Same fallback as getLong: a missing or non-numeric value gives 0.
	 */
	public static int getInt(String key) {
		String str = getString(key);
		int ret = 0;
		try {
			ret = Integer.parseInt(str);
		}
		catch(Exception e) {
		}
		return ret;
	}
	@SuppressLint("DefaultLocale")
	public static Boolean getBoolean(String key) {
		// Any value other than "true", in any letter case, or no value gives false.
		return getString(key, "false").toLowerCase().equals("true");
	}

	/**
	 * commit() writes synchronously, and the class-level lock makes concurrent callers write one
	 * after another.
	 */
	public synchronized static void setLocalLanguage(Context context, String strLangCode) {
		SharedPreferences pref = context.getSharedPreferences("com.telrevel.vikingwars.forkakao", Context.MODE_PRIVATE);
		pref.edit().putString("lang_code", strLangCode).commit();
	}
	public static String getLocalLanguage(Context context) {
		// A null context gives "EN" without reading preferences.
		if (context == null) return "EN";
		SharedPreferences pref = context.getSharedPreferences("com.telrevel.vikingwars.forkakao", Context.MODE_PRIVATE);
		String strLangCode = pref.getString("lang_code", null);
		// With no saved choice the code comes from the system locale and is not saved. Taiwan's
		// Chinese keeps its region, "zh_tw", for the Traditional Chinese code.
		if (strLangCode == null) {
			Locale locale = context.getResources().getConfiguration().locale;
			String strISOLangCode = locale.getLanguage();
			if (strISOLangCode.equals("zh") && locale.getCountry().equals("TW")) strISOLangCode = "zh_tw";
			Log.d(TAG, "System Locale : " + strISOLangCode);
			strLangCode = GemsConfig.getLangCodeFromISOLangCode(strISOLangCode);
		}
		return strLangCode;
	}

	/**
	 * Matching ignores case, so "ZH_CN" also gives "SC"; any code not listed, such as "zh_hk",
	 * gives "EN".
	 */
	public static String getLangCodeFromISOLangCode(String _strISOCode) {
		if (_strISOCode.equalsIgnoreCase("ko")) {
			return "KO";
		} else if (_strISOCode.equalsIgnoreCase("zh")||
				_strISOCode.equalsIgnoreCase("zh_cn")) {
			return "SC";
		} else if (_strISOCode.equalsIgnoreCase("zh_tw")) {
			return "TC";
		} else {
			return "EN";
		}
	}

	/**
	 * Both Chinese codes map to plain "zh", so "TC" → "zh" → getLangCodeFromISOLangCode gives
	 * "SC"; unknown codes give "en".
	 */
	public static String getISOLangCodeFromLangCode(String _strLangCode) {
		if (_strLangCode.equalsIgnoreCase("KO")) {
			return "ko";
		} else if (_strLangCode.equalsIgnoreCase("EN")) {
			return "en";
		} else if (_strLangCode.equalsIgnoreCase("TC")) {
			return "zh";
		} else if (_strLangCode.equalsIgnoreCase("SC")) {
			return "zh";
		} else {
			return "en";
		}
	}
}
