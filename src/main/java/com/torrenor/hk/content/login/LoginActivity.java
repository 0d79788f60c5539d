/*
 * Hosts the login flow. The static starters pass two boolean flags as intent extras, and onCreate
 * reads them back and places a LoginFragment built from them as the current section. Before that,
 * it logs a hash of each signing certificate of the package.
 */
package com.torrenor.hk.content.login;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;

import com.torrenor.hk.AbstractFragmentActivity;
import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LoginActivity extends AbstractFragmentActivity {
	
	public boolean isFromStart;
	public boolean isReirectToSMS;
	
	/**
	 * Sets only isFromStart, so the SMS redirect flag falls back to false in onCreate.
	 */
	public static void startLoginActivity (Context from, boolean isFromStart) {
		Intent intent = new Intent(from, LoginActivity.class);
		intent.putExtra("isFromStart", isFromStart);
		from.startActivity(intent);
    }
	
	public static void startLoginActivityForSMS (Context from, boolean isFromStart,  boolean isReirectToSMS) {
		Intent intent = new Intent(from, LoginActivity.class);
		intent.putExtra("isFromStart", isFromStart);
		intent.putExtra("isReirectToSMS", isReirectToSMS);
		from.startActivity(intent);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		// Missing extras default to true for isFromStart and to false for isReirectToSMS.
		isFromStart = getIntent().getBooleanExtra("isFromStart", true);
		isReirectToSMS = getIntent().getBooleanExtra("isReirectToSMS", false);
		
		Fragment f;
		// logs the app's signing key hash for Facebook setup
		try {
		    PackageInfo info = getPackageManager().getPackageInfo(
		            getPackageName(), 
		            PackageManager.GET_SIGNATURES);
		    // Each signature is digested with a fresh SHA instance and logged Base64-encoded, one
		    // log line per certificate.
		    for (Signature signature : info.signatures) {
		        MessageDigest md = MessageDigest.getInstance("SHA");
		        md.update(signature.toByteArray());
		        Log.d("FACEBOOK", Base64.encodeToString(md.digest(), Base64.DEFAULT));
		    }
		} catch (PackageManager.NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {

		}
		
		f = LoginFragment.newInstance(this, isFromStart, isReirectToSMS);
		FragmentHelper.changeSection(this, f);
		
	}
	
	
	
	
}
