// Stand-in for the old GCM client library's com.google.android.gcm.GCMBaseIntentService, written from
// the app's GCMIntentService and the GCM intents its manifest receives.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    @Override
    protected void onHandleIntent(Intent intent) {
        if (GCMRegistrar.REGISTRATION.equals(intent.getAction())) {
            String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            GCMRegistrar.setRegistrationId(this, regId);
            onRegistered(this, regId);
        } else if (GCMRegistrar.RECEIVE.equals(intent.getAction())) {
            onMessage(this, intent);
        }
    }
}
