/*
 * Stand-in for the GCM client library's registrar (com.google.android.gcm.GCMRegistrar) and for the
 * push service behind it; Google's push service is not rebuilt. The registration id is kept per app.
 * Register and unregister answer the app's <package>.GCMIntentService as the push service does, with a
 * REGISTRATION intent started on it: a new registration id, the id that was dropped ("unregistered"),
 * or an error (ACCOUNT_MISSING while the device holds no Google account).
 */
package com.google.android.gcm;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

    static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
        // Only the API level is checked; the library's checkDevice also fails when the Google
        // Services Framework package is missing.
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8");
        }
    }

    public static String getRegistrationId(Context context) {
        // The stored id is returned even after an app update, whereas the library returns an empty
        // id once the app version has changed.
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        Intent answer = new Intent(INTENT_REGISTRATION);
        if (AccountManager.get(context).getAccountsByType("com.google").length == 0) {
            answer.putExtra(EXTRA_ERROR, "ACCOUNT_MISSING");
        } else {
            String regId = senderIds[0] + ":" + UUID.randomUUID();
            prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
            answer.putExtra(EXTRA_REGISTRATION_ID, regId);
        }
        answer(context, answer);
    }

    public static void unregister(Context context) {
        String regId = getRegistrationId(context);
        prefs(context).edit().remove(PROPERTY_REG_ID).commit();
        answer(context, new Intent(INTENT_REGISTRATION).putExtra(EXTRA_UNREGISTERED, regId));
    }

    private static void answer(Context context, Intent intent) {
        context.startService(intent.setClassName(context, context.getPackageName() + ".GCMIntentService"));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }
}
