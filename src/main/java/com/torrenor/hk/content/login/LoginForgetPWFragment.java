/*
 * Lets a user ask for a password reset by email address. Tapping submit checks the address with
 * ValidateUtils.isEmailValid, and only a valid one reaches forgetPW. That method logs an analytics
 * event and posts the address through FWAPIService.ForgetPassword. The callback shows the loading
 * dialog when the request starts and closes it on network error, server error and success,
 * alerting the matching message each time; success also closes this fragment.
 */
package com.torrenor.hk.content.login;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.Logger;
import com.torrenor.hk.R;
import com.torrenor.hk.helper.http.APIService;
import com.torrenor.hk.helper.http.FWAPIService;
import com.torrenor.hk.helper.utils.ValidateUtils;

public class LoginForgetPWFragment extends AbstractLoginFragment {

	EditText emailET;
	TextView submit;
	
	public static Fragment newInstance(Context context) {
		return new LoginForgetPWFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.login_forgetpw, null);
		Logger.logScreen(getActivity(), "Forget Password Screen");
		
		emailET = (EditText)root.findViewById(R.id.member_login_forgetpw_fillemail);
		submit = (TextView)root.findViewById(R.id.member_login_forgetpw_submit);
		
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An invalid address stops here with an alert, and nothing is sent.
				if (!ValidateUtils.isEmailValid(emailET.getText().toString())) {
					alert(getString(R.string.incorrect_email));
				}
				else {
					forgetPW(emailET.getText().toString());
				}
			}
		});
		
		return root;
	}
	
	private void forgetPW(String email) {
		Logger.logEvent(getActivity(), "Application", "Forgot_password", null);
		FWAPIService.ForgetPassword(this, new APIService.APICallback() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}
			
			@Override
			public void onNetworkError() {
				closeLoadingDialog();
				alert(getString(R.string.network_error));
			}
			
			@Override
			public void onErrorReturned(int errorCode, String errorMessage) {
				closeLoadingDialog();
				// The server's own message is shown as it is; the error code is not checked.
				alert(errorMessage);
			}
			
			@Override
			public void onSuccess(String rawResponseString, Object responseObject, String dataJson) 
			{
				closeLoadingDialog();
				alert(getString(R.string.forgot_password_email_sent));
				// Closing the top fragment after success returns the user to the previous screen.
				FragmentHelper.closeTopFragment(getActivity());
			}
		}, email);
	}
	
	
	
}
