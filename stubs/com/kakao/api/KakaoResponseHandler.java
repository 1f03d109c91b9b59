/*
 * Stand-in for the Kakao SDK's response handler (com.kakao.api.KakaoResponseHandler): onStart when a
 * request goes out, then onComplete or onError with the HTTP status, the Kakao status and the reply.
 */
package com.kakao.api;

import android.content.Context;

import org.json.JSONObject;

public abstract class KakaoResponseHandler {

    public KakaoResponseHandler(Context context) {
    }

    public void onStart() {
    }

    protected abstract void onComplete(int httpStatus, int kakaoStatus, JSONObject result);

    protected abstract void onError(int httpStatus, int kakaoStatus, JSONObject result);
}
