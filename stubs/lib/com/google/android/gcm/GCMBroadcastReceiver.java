// Stand-in for the old GCM client library's com.google.android.gcm.GCMBroadcastReceiver (the manifest
// receiver of the RECEIVE and REGISTRATION intents), written from the app's manifest and GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    /** Hands the intent on to <package>.GCMIntentService. */
    @Override
    public void onReceive(Context context, Intent intent) {
        String pkg = context.getPackageName();
        context.startService(new Intent(intent).setClassName(pkg, pkg + ".GCMIntentService"));
    }
}
