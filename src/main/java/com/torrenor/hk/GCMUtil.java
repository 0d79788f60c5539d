/*
 * Registers the device for Google Cloud Messaging and reports its registration id, with the user's
 * login email and tier, to the app's server through MtelAPIService. initGCM either starts a new
 * registration or, when an id is already stored, sends it to the server at once.
 */
package com.torrenor.hk;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.helper.http.MtelAPIService;
import com.torrenor.hk.object.jsonbean.fw.MemberInfo;

public class GCMUtil 
{
	
	/**
	 * Holds the id last read by initGCM; it stays empty before that call and while the device has
	 * no registration.
	 */
	public static String regId = "";
	
	public static void initGCM(Context ctxt)
	{
		GCMRegistrar.checkDevice(ctxt);
	    GCMRegistrar.checkManifest(ctxt);
		regId = GCMRegistrar.getRegistrationId(ctxt);
	    // An empty id means no registration exists yet; register starts one, and this path sends
	    // nothing to the server.
	    if (regId.equals("")) 
	    {
	      GCMRegistrar.register(ctxt, "GCM_SENDER_ID_PLACEHOLDER");
	    } 
	    else 
	    {
	      registerWithServer(ctxt, regId);
	    }
	}


	
	public static void registerWithServer(Context context, String regId) {

        // Stays empty for a logged-out user or a member without login_id, and is sent as such.
        String email = "";
        if (LoginManager.isLoggedIn(context)) {
            MemberInfo mMemberInfo = LoginManager.getMemberInfo(context);
            if (mMemberInfo != null && mMemberInfo.login_id != null) {
                email = mMemberInfo.login_id;
            }
        }

        String williamtier = LoginManager.getWilliamTier(context);

        // All callbacks are empty, so the server's answer and any error are ignored.
        MtelAPIService.UpdateMemberNotification(context, new MtelAPIService.MtelAPICallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onNetworkError() {

            }

            @Override
            public void onSuccess(String rawResponseString, Object object, String objectJsonString, String serverTime) {

            }

            @Override
            public void onErrorReturned(int errorCode, String errorMessage, String serverTime) {

            }
        }, email, regId, williamtier);
	}
	
}
