/*
 * Constants for the Kakao client id, secret and a redirect URI built from the id, plus the
 * preferences file both activities read.
 */
package com.telrevel.kakao;

public class C {

	public static final String CLIENT_ID = "YOUR_KAKAO_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_KAKAO_CLIENT_SECRET";
    public static final String CLIENT_REDIRECT_URI = "kakao" + CLIENT_ID + "://exec";
    
    public static final String PREF_KEY = "com.telrevel.vikingwars.forkakao";
}
