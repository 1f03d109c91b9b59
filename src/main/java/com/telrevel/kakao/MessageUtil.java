/*
 * Formats a failed Kakao call as one short toast: Kakao status -500 with HTTP status 401 and
 * message "x" reads "Kakao -500 (401) x", and a null reply ends the text right after the closing
 * parenthesis and a space.
 */
package com.telrevel.kakao;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONObject;

public class MessageUtil {

    /**
     * Tells the user in a toast that a Kakao call failed, with the reply's message where it has one.
     */
    public static void toastForError(Context context, int httpStatus, int kakaoStatus, JSONObject result) {
        String message = result != null ? result.optString("message") : "";
        Toast.makeText(context, "Kakao " + kakaoStatus + " (" + httpStatus + ") " + message, Toast.LENGTH_SHORT).show();
    }
}
