/*
 * Stand-in for the Kakao SDK's client (com.kakao.api.Kakao); the Kakao sign-in and social service are
 * not rebuilt. The account signed in on the device is the one a caller sets with setAccount. Login
 * issues tokens for that account and hands them to the token listener; logout and unregister drop them.
 * A call without tokens, or with tokens of another account, answers kakaoStatus -400 (not authorised);
 * with no account signed in it answers -500. Messages and payment reports are kept, oldest first, in
 * sentMessages and sentPayments. Handlers get onStart at once and their answer on the main looper.
 */
package com.kakao.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Kakao {

    public static final int STATUS_OK = 0;
    public static final int STATUS_NOT_AUTHORIZED = -400;
    public static final int STATUS_NO_ACCOUNT = -500;

    public static final List<JSONObject> sentMessages = new ArrayList<JSONObject>();
    public static final List<JSONObject> sentPayments = new ArrayList<JSONObject>();

    private static JSONObject sAccount;
    private static JSONArray sFriends;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private KakaoTokenListener tokenListener;
    private String accessToken;

    /**
     * The client id, secret and redirect URI are ignored; no request ever reaches Kakao's service.
     */
    public Kakao(Context context, String clientId, String clientSecret, String redirectUri) {
    }

    /** Signs user (with "user_id" and "nickname") in on the device, with these friends; null signs out. */
    public static void setAccount(JSONObject user, JSONArray friends) {
        sAccount = user;
        sFriends = friends;
    }

    public void setTokenListener(KakaoTokenListener listener) {
        tokenListener = listener;
    }

    public void setTokens(String accessToken, String refreshToken) {
        // Only the access token is kept; the refresh token is dropped, while the SDK keeps it to
        // renew a session.
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean hasTokens() {
        return accessToken != null;
    }

    public void authorize(KakaoResponseHandler handler) {
        answer(handler, null, JSONObject::new);
    }

    public void login(Activity activity, KakaoResponseHandler handler) {
        if (sAccount != null) {
            String userId = sAccount.optString("user_id");
            issueTokens(userId + "." + UUID.randomUUID(), UUID.randomUUID().toString());
        }
        answer(handler, sAccount == null ? STATUS_NO_ACCOUNT : STATUS_OK, JSONObject::new);
    }

    /** The stand-in's login answers at once and starts no activity, so no result belongs to it. */
    public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity, KakaoResponseHandler handler) {
    }

    public void localUser(KakaoResponseHandler handler) {
        answer(handler, null, () -> sAccount);
    }

    public void friends(KakaoResponseHandler handler) {
        answer(handler, null, () -> object("app_friends_info", sFriends));
    }

    public void sendMessage(Context context, KakaoResponseHandler handler, String receiverId, boolean secret,
            String message, ArrayList<Map<String, String>> metaInfo) {
        final JSONObject sent = object("receiver_id", receiverId);
        put(sent, "message", message);
        answer(handler, null, () -> keep(sentMessages, sent));
    }

    public void sendPaymentInfo(KakaoResponseHandler handler, String platform, Float price, String currency) {
        final JSONObject sent = object("platform", platform);
        put(sent, "price", price);
        put(sent, "currency", currency);
        answer(handler, null, () -> keep(sentPayments, sent));
    }

    public void logout(KakaoResponseHandler handler) {
        issueTokens(null, null);
        answer(handler, STATUS_OK, JSONObject::new);
    }

    public void unregister(KakaoResponseHandler handler) {
        int status = status();
        issueTokens(null, null);
        answer(handler, status, JSONObject::new);
    }

    private int status() {
        if (accessToken == null) {
            return STATUS_NOT_AUTHORIZED;
        }
        if (sAccount == null) {
            return STATUS_NO_ACCOUNT;
        }
        return accessToken.startsWith(sAccount.optString("user_id") + ".") ? STATUS_OK : STATUS_NOT_AUTHORIZED;
    }

    private static JSONObject keep(List<JSONObject> sent, JSONObject item) {
        sent.add(item);
        return item;
    }

    private void issueTokens(String access, String refresh) {
        setTokens(access, refresh);
        if (tokenListener != null) {
            tokenListener.onSetTokens(access, refresh);
        }
    }

    /**
     * The service answers later, with status, or else by the tokens and the account it finds then;
     * the reply is made only for a call that succeeds.
     */
    private void answer(final KakaoResponseHandler handler, final Integer fixedStatus, final Supplier<JSONObject> reply) {
        handler.onStart();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int status = fixedStatus != null ? fixedStatus : status();
                if (status == STATUS_OK) {
                    handler.onComplete(200, status, reply.get());
                } else {
                    handler.onError(status == STATUS_NOT_AUTHORIZED ? 401 : 500, status, object("message",
                            status == STATUS_NOT_AUTHORIZED ? "not authorized" : "no Kakao account signed in"));
                }
            }
        });
    }

    private static JSONObject object(String key, Object value) {
        return put(new JSONObject(), key, value);
    }

    private static JSONObject put(JSONObject json, String key, Object value) {
        try {
            return json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
