/*
 * Stand-in for the Kakao SDK's token listener: told of the tokens the service issues or drops (null),
 * so that the app can keep them.
 */
package com.kakao.api;

public interface KakaoTokenListener {
    void onSetTokens(String accessToken, String refreshToken);
}
