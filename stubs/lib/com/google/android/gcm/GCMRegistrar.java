// Stand-in for the old GCM client library's com.google.android.gcm.GCMRegistrar, written from the app's
// calls. There is no push service here: register makes a new registration id itself and delivers it to
// the app's <package>.GCMIntentService with the REGISTRATION intent, as the service would.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.UUID;

public final class GCMRegistrar {

    static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String KEY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** Nothing to look for: this stand-in serves registration itself, so every device can use it. */
    public static void checkDevice(Context context) {
    }

    /** Throws IllegalStateException unless the manifest declares and uses <package>.permission.C2D_MESSAGE. */
    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPermissionInfo(permission, 0);
            String[] used = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS)
                    .requestedPermissions;
            if (used != null && Arrays.asList(used).contains(permission)) {
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not declared
        }
        throw new IllegalStateException("Application does not declare and use permission " + permission);
    }

    /** The stored registration id, or "" when there is none. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        String pkg = context.getPackageName();
        context.startService(new Intent(REGISTRATION).setClassName(pkg, pkg + ".GCMIntentService")
                .putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString()));
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(KEY_REG_ID, regId).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }
}
