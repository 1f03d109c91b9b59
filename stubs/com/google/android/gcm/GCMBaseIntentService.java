/*
 * Stand-in for the GCM client library's service (com.google.android.gcm.GCMBaseIntentService): each
 * intent that the push service starts it with goes to onRegistered, onUnregistered or onError
 * (REGISTRATION) or to onMessage (RECEIVE), on the main thread.
 */
package com.google.android.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class GCMBaseIntentService extends Service {

    protected GCMBaseIntentService(String... senderIds) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Callbacks run on the main thread inside onStartCommand, unlike the library's service, an
     * IntentService that calls them on its worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context context = getApplicationContext();
        if (GCMRegistrar.INTENT_MESSAGE.equals(intent.getAction())) {
            onMessage(context, intent);
        } else if (intent.hasExtra(GCMRegistrar.EXTRA_ERROR)) {
            onError(context, intent.getStringExtra(GCMRegistrar.EXTRA_ERROR));
        } else if (intent.hasExtra(GCMRegistrar.EXTRA_UNREGISTERED)) {
            onUnregistered(context, intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED));
        } else {
            onRegistered(context, intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);
}
