/*
 * Stand-in for the Kakao SDK's logger (com.kakao.api.Logger): debug lines go to the Android log.
 */
package com.kakao.api;

import android.util.Log;

public class Logger {

    private static final Logger INSTANCE = new Logger();

    public static Logger getInstance() {
        return INSTANCE;
    }

    public void d(String message) {
        Log.d("Kakao", message);
    }
}
