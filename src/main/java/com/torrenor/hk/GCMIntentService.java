/*
 * Turns each incoming push message into a notification and reports a new registration id to the
 * server through GCMUtil. onMessage does nothing while CacheManager.loadPushEnable returns false.
 * Otherwise it copies the routing extras onto an intent for SplashActivity, builds a notification
 * whose text is the message's "message" extra, and posts it under an id taken from the current
 * time. That same id is the PendingIntent request code, so two notifications never share one
 * pending intent's extras.
 */
package com.torrenor.hk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives the GCM registration id and the push messages. A message (text in the extra "message")
 * becomes a notification that opens SplashActivity with the message's routing extras.
 */
public class GCMIntentService extends GCMBaseIntentService {

    /**
     * These keys are copied one by one from the push intent to the launch intent; a key the
     * message lacks is put as a null string.
     */
    private static final String[] EXTRAS = {"ToAppPage", "ProductId", "PackingId", "ReferenceId", "ToExternalURL"};

    public GCMIntentService() {
        super("GCM_SENDER_ID_PLACEHOLDER");
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        GCMUtil.registerWithServer(context, regId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // Turned off in Settings
        if (!CacheManager.loadPushEnable(context)) {
            return;
        }
        Intent open = new Intent(context, SplashActivity.class);
        for (String extra : EXTRAS) {
            open.putExtra(extra, intent.getStringExtra(extra));
        }
        // Each message gets its own notification and its own extras.
        int id = (int) System.currentTimeMillis();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification must name a channel; creating the "push" channel again
            // on every message does not add a second channel with that id.
            nm.createNotificationChannel(new NotificationChannel("push", context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, "push");
        } else {
            builder = new Notification.Builder(context);
        }
        // setAutoCancel removes the notification once it is tapped; FLAG_UPDATE_CURRENT puts this
        // message's extras on the pending intent for this request code.
        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(intent.getStringExtra("message"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        nm.notify(id, builder.getNotification());
    }
}
