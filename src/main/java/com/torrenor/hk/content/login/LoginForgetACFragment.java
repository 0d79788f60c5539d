/*
 * Lets a user ask for a forgotten login id by phone number. The submit handler checks the number
 * with ValidateUtils and only then calls forgetAC, which logs an analytics event and sends the
 * number through FWAPIService.ForgetLoginId. The callback shows the loading dialog when the
 * request starts and closes it on every outcome. It alerts either the error or the sent-by-SMS
 * message, and on success closes this fragment.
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

public class LoginForgetACFragment extends AbstractLoginFragment {

	EditText telET;
	TextView submit;
	
	public static Fragment newInstance(Context context) {
		return new LoginForgetACFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.login_forgetac, null);
		Logger.logScreen(getActivity(), "Forget Email Screen");
		
		telET = (EditText)root.findViewById(R.id.member_login_forgetac_filltel);
		submit = (TextView)root.findViewById(R.id.member_login_forgetac_submit);
		
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An invalid number only shows an alert; no request is sent.
				if (!ValidateUtils.isTelValid(telET.getText().toString())) {
					alert(getString(R.string.incorrect_tel));
				}
				else {
					forgetAC(telET.getText().toString());
				}
			}
		});
		
		return root;
	}
	
	private void forgetAC(String tel) {
		Logger.logEvent(getActivity(), "Application", "Forgot_login", null);
		FWAPIService.ForgetLoginId(this, new APIService.APICallback() {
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
				alert(errorMessage);
			}
			
			@Override
			public void onSuccess(String rawResponseString, Object responseObject, String dataJson) 
			{
				// The dialog is closed in each of the three outcome callbacks, so none of them
				// leaves it on screen.
				closeLoadingDialog();
				alert(getString(R.string.forgot_password_sms_sent));
				// The fragment is closed right after the alert is raised, which returns the user
				// to the previous screen.
				FragmentHelper.closeTopFragment(getActivity());
			}
		}, tel);
	}
	
	
	
}
