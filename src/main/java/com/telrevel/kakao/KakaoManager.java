/*
 * Creates the Kakao client on the first getKakao call and keeps it for the whole process. It wires
 * the client to the preferences, so every token change Kakao reports is written straight through.
 * It also hands back, at once, the tokens an earlier run saved.
 */
package com.telrevel.kakao;

import android.content.Context;
import android.content.SharedPreferences;

import com.kakao.api.Kakao;
import com.kakao.api.KakaoTokenListener;

/**
 * Holds the app's one Kakao instance. The tokens Kakao issues are kept in the C.PREF_KEY preferences
 * under the keys that gemsKakao.logout removes, so a restart finds them.
 */
public class KakaoManager {

    private static final String ACCESS_TOKEN = "access_token";
    private static final String REFRESH_TOKEN = "refresh_token";

    private static Kakao ms_kakao = null;
    private static SharedPreferences ms_pref = null;

    public static Kakao getKakao(Context context) {
        if (ms_kakao == null) {
            // The preferences come from the first context passed in and are kept for the process;
            // contexts passed in later are ignored.
            ms_pref = context.getSharedPreferences(C.PREF_KEY, Context.MODE_PRIVATE);
            ms_kakao = new Kakao(context, C.CLIENT_ID, C.CLIENT_SECRET, C.CLIENT_REDIRECT_URI);
            // A null token removes its key, so dropped tokens are dropped from the preferences too.
            ms_kakao.setTokenListener(new KakaoTokenListener() {
                @Override
                public void onSetTokens(String accessToken, String refreshToken) {
                    ms_pref.edit().putString(ACCESS_TOKEN, accessToken).putString(REFRESH_TOKEN, refreshToken).commit();
                }
            });
            // A key that was never written reads as null, so a first run starts Kakao with no
            // tokens.
            ms_kakao.setTokens(ms_pref.getString(ACCESS_TOKEN, null), ms_pref.getString(REFRESH_TOKEN, null));
        }
        return ms_kakao;
    }

    static String getAccessToken() {
        return ms_kakao != null ? ms_kakao.getAccessToken() : null;
    }

    /**
     * Drops the stored tokens only; this run keeps the ones it holds.
     */
    static void clearStoredTokens() {
        // Before getKakao has run there are no preferences to edit, and the call does nothing.
        if (ms_pref != null) {
            ms_pref.edit().remove(ACCESS_TOKEN).remove(REFRESH_TOKEN).commit();
        }
    }
}
