/*
 * Shows the SMS code entry screen for a login ID passed in through the fragment arguments.
 * Submitting a non-empty code sends it for verification, and the resend link asks the server to
 * send the code again. After a successful verification the user is marked logged in and a login
 * bundle task runs. When that task finishes, the activity is closed, and MainActivity is opened
 * first when the screen was reached from the app start. If the task instead reports that
 * activation is still needed, a new instance of this fragment is pushed for the stored member's
 * login ID.
 */
package com.torrenor.hk.content.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.GetDataTaskBundle;
import com.torrenor.hk.Logger;
import com.torrenor.hk.MainActivity;
import com.torrenor.hk.R;
import com.torrenor.hk.helper.http.APIService;
import com.torrenor.hk.helper.http.FWAPIService;

public class LoginRegisterSMSFragment extends AbstractLoginFragment {

    EditText smsET;
    TextView submit;
    TextView resendTV;
    String loginID;
    boolean isFromStart;


    /**
     * The two values go into the arguments bundle under the keys "isFromStart" and "loginID",
     * which onCreateView reads back, so they survive fragment recreation.
     */
    public static Fragment newInstance(Context context, boolean isFromStart, String loginID) {
        Fragment f = new LoginRegisterSMSFragment();
        Bundle b = new Bundle();
        b.putBoolean("isFromStart", isFromStart);
        b.putString("loginID", loginID);
        f.setArguments(b);
        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(
                R.layout.login_register_sms, null);
        Logger.logScreen(getActivity(), "SMS Verify Screen");
        // Both click listeners read this field when clicked, so they use the ID taken from the
        // arguments at view creation.
        loginID = getArguments().getString("loginID");
        isFromStart = getArguments().getBoolean("isFromStart");

        smsET = (EditText) root.findViewById(R.id.member_register_sms_sms);
        submit = (TextView) root.findViewById(R.id.member_register_sms_submit);
        resendTV = (TextView) root.findViewById(R.id.member_register_sms_resend);
        resendTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResendActivationSms(loginID);
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty string is rejected here; a code of spaces is still sent to the
                // server.
                if (smsET.getText().toString().isEmpty())
                    alert(getString(R.string.member_register_sms_input));
                else {
                    VerifyMemberSms(loginID, smsET.getText().toString());

                }
            }
        });
        return root;
    }

    private void ResendActivationSms(String login_id) {

        // Each outcome closes the loading dialog opened in onStart, so the dialog never outlives
        // the request; errors and success are reported with an alert.
        FWAPIService.ResendActivationSms(this, new APIService.APICallback() {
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
            public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
                closeLoadingDialog();
                alert(getString(R.string.member_register_sms_sended));
            }
        }, login_id);


    }

    private void VerifyMemberSms(String login_id, String activation_code) {

        FWAPIService.VerifyMemberSms(this, new APIService.APICallback() {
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
            public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
                // Unlike the other outcomes, success leaves the loading dialog open; it is closed
                // only when the bundle task calls onDone or onNeedActivate.
                alert(getString(R.string.forgot_password_sms_sent));
                // The logged-in flag is set before the bundle task runs, so the task and any
                // screen it leads to already see the user as logged in.
                LoginManager.updateIsLoggedIn(getActivity(), true);

                GetDataTaskBundle loginTask = new GetDataTaskBundle(getActivity(),
                        new GetDataTaskBundle.LoginBundleCallback() {
                            @Override
                            public void onDone() {
                                closeLoadingDialog();
                                // When the flow began at app start, there is no earlier screen to
                                // return to, so MainActivity is launched as this activity
                                // finishes; otherwise finishing returns to the caller.
                                if (isFromStart) {
                                    getActivity().finish();
                                    Intent intent = new Intent(getActivity(), MainActivity.class);
                                    getActivity().startActivity(intent);
                                } else {
                                    getActivity().finish();
                                }
                            }

                            @Override
                            public void onNeedActivate() {
                                // start SMS Verify page
                                closeLoadingDialog();
                                // This uses the login ID from the stored member info rather than
                                // the loginID field, so the new screen follows whatever account
                                // the bundle task loaded.
                                Fragment mLoginRegisterSMSFragment = newInstance(getActivity(), isFromStart, LoginManager.getMemberInfo(getActivity()).login_id);
                                FragmentHelper.startChildFragment(getActivity(), mLoginRegisterSMSFragment);

                            }
                        }
                        , true);

                loginTask.startTask();

            }
        }, login_id, activation_code);


    }
}
