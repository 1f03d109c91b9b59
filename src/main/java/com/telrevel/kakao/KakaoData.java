/*
 * Keeps one shared holder, built on the first getInstance call, for the signed-in user's JSON
 * object and the friends JSON object, and reads the user's fields out of it. Token questions go on
 * to KakaoManager's static methods, and uninitialize drops only the two JSON objects, not the
 * tokens.
 */
package com.telrevel.kakao;

import org.json.JSONObject;

/**
 * The Kakao user and friends loaded in this run, as the Kakao replies gave them.
 */
public class KakaoData {

    private static KakaoData ms_data = null;

    private JSONObject m_localUser = null;
    private JSONObject m_friends = null;

    public static KakaoData getInstance() {
        if (ms_data == null)
            ms_data = new KakaoData();
        return ms_data;
    }

    public void setLocalUser(JSONObject localUser) {
        m_localUser = localUser;
    }

    public JSONObject getLocalUser() {
        return m_localUser;
    }

    public boolean isInitLocalUser() {
        return m_localUser != null;
    }

    public void setFriends(JSONObject friends) {
        m_friends = friends;
    }

    public JSONObject getFriends() {
        return m_friends;
    }

    public boolean isInitFriends() {
        return m_friends != null;
    }

    /**
     * "" until the user is loaded.
     */
    public String getNickname() {
        // optString also gives "" for a missing key, so "" can mean either that no user is loaded
        // or that the reply had no nickname.
        return m_localUser != null ? m_localUser.optString("nickname") : "";
    }

    public String getUserId() {
        return m_localUser != null ? m_localUser.optString("user_id") : "";
    }

    /**
     * Gives null, not "", until KakaoManager.getKakao has run in this process.
     */
    public String getAccessToken() {
        return KakaoManager.getAccessToken();
    }

    /**
     * The stored token is dropped, so the next start logs in again.
     */
    public void clearCachedToken() {
        KakaoManager.clearStoredTokens();
    }

    public void uninitialize() {
        m_localUser = null;
        m_friends = null;
    }
}
