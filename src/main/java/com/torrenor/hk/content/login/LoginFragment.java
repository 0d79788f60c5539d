/*
 * Runs the member login screen. It reads launch flags from its arguments, sends every button to
 * one click handler, and from there starts password login, Facebook login, plain or Facebook
 * registration, guest entry, or account recovery screens. Password and Facebook logins call the
 * API service, mark the cached session logged in through LoginManager, then run a
 * GetDataTaskBundle. When that task reports done, the hosting activity is finished, and
 * MainActivity is started first when isFromStart is set. A rejected password login is retried once
 * after a new app token is fetched, and a rejected Facebook login falls through to Facebook
 * registration.
 */
package com.torrenor.hk.content.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.torrenor.hk.CacheManager;
import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.GetDataTaskBundle;
import com.torrenor.hk.Logger;
import com.torrenor.hk.MainActivity;
import com.torrenor.hk.R;
import com.torrenor.hk.helper.http.APIService;
import com.torrenor.hk.helper.http.FWAPIService;
import com.torrenor.hk.object.jsonbean.fw.AppAuth;
import com.torrenor.hk.object.jsonbean.fw.MemberInfo;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LoginFragment extends AbstractLoginFragment implements View.OnClickListener{
	
	TextView loginButton;
	
	EditText loginEmail;
	EditText loginPW;
	
	TextView forgetAC;
	TextView forgetPW;
	
	TextView loginFBButton;
	TextView loginGuestButton;
	TextView registerButton;
	TextView registerFBButton;
	
	/**
	 * When true, every completed login or guest entry starts MainActivity after finishing the host
	 * activity; when false, the host activity is only finished.
	 */
	boolean isFromStart = false;
	/**
	 * When true, onCreateView opens SMS registration for the cached member as soon as the view is
	 * built.
	 */
	boolean isReirectToSMS = false;
	
	/**
	 * Leaves isReirectToSMS out of the arguments, so Bundle.getBoolean returns false for it in
	 * onCreateView.
	 */
	public static Fragment newInstance(Context context, boolean isFromStart) {
		LoginFragment f = new LoginFragment();
		Bundle b = new Bundle();
		b.putBoolean("isFromStart", isFromStart);
		f.setArguments(b);
		return f;
	}
	
	/**
	 * Same as the two-argument factory, but also stores isReirectToSMS.
	 */
	public static Fragment newInstance(Context context, boolean isFromStart, boolean isReirectToSMS) {
		LoginFragment f = new LoginFragment();
		Bundle b = new Bundle();
		b.putBoolean("isFromStart", isFromStart);
		b.putBoolean("isReirectToSMS", isReirectToSMS);
		f.setArguments(b);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.login_main, null);
		
		Logger.logScreen(getActivity(), "Login Screen");
		
        // getArguments() must be non-null here, so the fragment has to be created through one of
        // the newInstance factories.
        isFromStart = getArguments().getBoolean("isFromStart");
        isReirectToSMS = getArguments().getBoolean("isReirectToSMS");
        
		loginEmail = (EditText) root.findViewById(R.id.member_login_email);
		loginPW = (EditText) root.findViewById(R.id.member_login_password);
		
		forgetAC= (TextView) root.findViewById(R.id.member_login_forgetac);
		forgetPW = (TextView) root.findViewById(R.id.member_login_forgetpw);
		
		loginButton = (TextView) root.findViewById(R.id.member_login_login);
		loginFBButton = (TextView) root.findViewById(R.id.member_login_loginfb);
		loginGuestButton = (TextView) root.findViewById(R.id.member_login_loginguest);
		
		registerButton =  (TextView) root.findViewById(R.id.member_login_register);
		registerFBButton = (TextView) root.findViewById(R.id.member_login_registerfb);
		
		// Prefills the email that login's onSuccess caches, so only a successful password login
		// changes it.
		loginEmail.setText(CacheManager.loadLoginEmail(getActivity()));
		
		forgetAC.setOnClickListener(this);
		forgetPW.setOnClickListener(this);
		loginGuestButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		loginFBButton.setOnClickListener(this);
		registerFBButton.setOnClickListener(this);
		
		// getMemberInfo returns null unless the cached session is logged in with an unexpired
		// token, so this redirect needs such a session or the login_id read fails.
		if (isReirectToSMS) {
			MemberInfo memberInfo = LoginManager.getMemberInfo(getActivity());
			Fragment mLoginRegisterSMSFragment = LoginRegisterSMSFragment.newInstance(getActivity(), isFromStart, memberInfo.login_id);
			FragmentHelper.changeSection(getActivity(), mLoginRegisterSMSFragment);
		}
		
		return root;
	}
	
	/**
	 * Sends the email and APIService.md5(password) to the login API. shouldRetry allows one silent
	 * retry. The click handler passes true. If the server rejects that call, no alert is shown,
	 * the cached login is cleared, a new app token is fetched, and login runs again with false. If
	 * the second call is also rejected, its message is alerted and a token is fetched again, but
	 * there is no further retry, so one click makes at most two login calls.
	 */
	private void login(final String username, final String password, final boolean shouldRetry){
		FWAPIService.Login(this, new APIService.APICallback() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}
			
			@Override
			public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
				// Marks the cached LoginInfo logged in before the follow-up task runs. The email
				// is cached only after success, so a failed attempt never replaces the prefilled
				// address.
				LoginManager.updateIsLoggedIn(getActivity(), true);
				CacheManager.saveLoginEmail(getActivity(), username);
				Logger.logEvent(getActivity(), "Application", "Login", null);
				
				// Both callbacks here end the same way, so on the password path a member needing
				// activation is let in just like one who doesn't.
				GetDataTaskBundle loginTask = new GetDataTaskBundle(getActivity(), new GetDataTaskBundle.LoginBundleCallback() {
					
					@Override
					public void onNeedActivate() {
						closeLoadingDialog();
						if (isFromStart) {
				        	getActivity().finish();
				        	Intent intent = new Intent(getActivity(), MainActivity.class);
				        	getActivity().startActivity(intent);
				        } else {
				        	getActivity().finish();
				        }
					}
					
					@Override
					public void onDone() {
						closeLoadingDialog();
						if (isFromStart) {
				        	getActivity().finish();
				        	Intent intent = new Intent(getActivity(), MainActivity.class);
				        	getActivity().startActivity(intent);
				        } else {
				        	getActivity().finish();
				        }
					}
				}, true);
				// This path uses startTaskforLogin, while the Facebook and guest paths call
				// startTask.
				loginTask.startTaskforLogin();
			}
			
			@Override
			public void onNetworkError() {
				// Closes the dialog that onStart opened before the alert is shown.
				closeLoadingDialog();
				alert(getString(R.string.network_error));
			}
			
			@Override
			public void onErrorReturned(int errorCode, String errorMessage) {
				// On the first, retrying attempt the error stays silent, so the user only sees the
				// message from the final attempt.
				if (!shouldRetry) {
					alert(errorMessage);
				}
				// The cached login is cleared before a new app token is requested; updateToken
				// below creates a fresh LoginInfo if none is cached.
				LoginManager.logout(getActivity());
				// The loading dialog from onStart stays open until this token request ends. Each
				// of its outcomes closes the dialog, and a retry's own onStart shows it again.
				FWAPIService.AppAuth(new APIService.APICallback() {
					
					@Override
					public void onStart() {
						
					}
					
					@Override
					public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
						closeLoadingDialog();
						LoginManager.updateToken(getActivity(), (AppAuth) responseObject);
						if (shouldRetry) {
							login(username, password, false);
						}
					}
					
					@Override
					public void onNetworkError() {
						closeLoadingDialog();
					}
					
					@Override
					public void onErrorReturned(int errorCode, String errorMessage) {
						closeLoadingDialog();
					}
				});
			}
		}, username, APIService.md5(password));
	}
	
	/**
	 * Logs in by Facebook profile id alone. Unlike password login, a member needing activation is
	 * sent to SMS registration. Any server error is treated as an account not yet registered and
	 * starts Facebook registration.
	 */
	private void loginWithFacebook(String login_id){
		
		FWAPIService.FacebookLogin(this, new APIService.APICallback() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}
			
			@Override
			public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
				LoginManager.updateIsLoggedIn(getActivity(), true);
				
				Logger.logEvent(getActivity(), "Application", "Login", null);
				
				GetDataTaskBundle loginTask = new GetDataTaskBundle(getActivity(), new GetDataTaskBundle.LoginBundleCallback() {
					
					@Override
					public void onNeedActivate() {
						closeLoadingDialog();
						
						// Read after updateIsLoggedIn(true), so it returns the member only while
						// the cached token is still unexpired.
						MemberInfo memberInfo = LoginManager.getMemberInfo(getActivity());
						Fragment mLoginRegisterSMSFragment = LoginRegisterSMSFragment.newInstance(getActivity(), isFromStart, memberInfo.login_id);
			        	FragmentHelper.startChildFragment(getActivity(), mLoginRegisterSMSFragment);
					}
					
					@Override
					public void onDone() {
						closeLoadingDialog();
						if (isFromStart) {
				        	getActivity().finish();
				        	Intent intent = new Intent(getActivity(), MainActivity.class);
				        	getActivity().startActivity(intent);
				        } else {
				        	getActivity().finish();
				        }
					}
				}, true);
				loginTask.startTask();
			}
			
			@Override
			public void onNetworkError() {
				closeLoadingDialog();
				alert(getString(R.string.network_error));
			}
			
			@Override
			public void onErrorReturned(int errorCode, String errorMessage) {
				closeLoadingDialog();
				// No alert is shown here. The user goes through Facebook sign-in again, and the
				// profile collected there prefills the registration screen.
				onClickFacebookRegister();
			}
		}, login_id);
	
	}
	
	@Override
	public void onClick(View v) {
		// One handler serves all seven listeners set in onCreateView, dispatched by view id; any
		// other id reaches default and does nothing.
		switch (v.getId()) {
		case R.id.member_login_forgetac:
			
			Fragment mMemberLoginForgetACFragment = LoginForgetACFragment.newInstance(getActivity());
			FragmentHelper.startChildFragment(getActivity(), mMemberLoginForgetACFragment);
			
			break;
		case R.id.member_login_forgetpw:
			
			Fragment mMemberLoginForgetPWFragment = LoginForgetPWFragment.newInstance(getActivity());
			FragmentHelper.startChildFragment(getActivity(), mMemberLoginForgetPWFragment);
			
			break;
		case R.id.member_login_login:
			
			// No network check is made first; a connection failure arrives through onNetworkError
			// instead.
			login(loginEmail.getText().toString(), loginPW.getText().toString(), true);
			
			break;
		case R.id.member_login_loginfb:
			// The Facebook paths check connectivity up front because their SDK failure callbacks
			// only log and never alert.
			if (isNetworkConnected()) {
				onClickFacebookLogin();
			} else {
				alert(getString(R.string.network_error));
			}
			break;
		case R.id.member_login_loginguest:
			
			// Guest entry shows the dialog itself because no API call's onStart does it here, and
			// the task runs with no login call.
			showLoadingDialog();
			GetDataTaskBundle getDataTask = new GetDataTaskBundle(LoginFragment.this.getActivity(), new GetDataTaskBundle.LoginBundleCallback() {
				
				@Override
				public void onNeedActivate() {
					// A guest needing activation only has the dialog closed and stays on this
					// screen.
					closeLoadingDialog();
				}
				
				@Override
				public void onDone(){
					closeLoadingDialog();
					if (isFromStart) {
			        	LoginFragment.this.getActivity().finish();
			        	Intent intent = new Intent(LoginFragment.this.getActivity(), MainActivity.class);
			        	getActivity().startActivity(intent);
			        } else {
			        	LoginFragment.this.getActivity().finish();
			        }
				}
			}, true);
			getDataTask.startTask();
			
			break;
		case R.id.member_login_register:
			
			// Called with false and null here; onClickFacebookRegister calls the same factory with
			// true and a profile Bundle.
			Fragment mMemberLoginRegisterFragment = LoginRegisterFragment.newInstance(getActivity(), isFromStart, false, null);
			FragmentHelper.startChildFragment(getActivity(), mMemberLoginRegisterFragment);

			break;
		case R.id.member_login_registerfb:
			if (isNetworkConnected()) {
				onClickFacebookRegister();
			} else {
				alert(getString(R.string.network_error));
			}
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * First closes the active Facebook session and clears its token, so the SDK login does not
	 * reuse a cached token. On login it fetches the profile and passes the profile id to
	 * loginWithFacebook. The failure callbacks only log, and no loading dialog is open at that
	 * point.
	 */
	private void onClickFacebookLogin() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
		OnLoginListener onLoginListener = new OnLoginListener() {

			@Override
			public void onFail(String reason) {
				Log.d("SimpleFacebook", "onFail: " + reason);
			}

			@Override
			public void onException(Throwable throwable) {
			}

			@Override
			public void onThinking() {
				Log.d("SimpleFacebook", "onThinking");
			}

			@Override
			public void onNotAcceptingPermissions(Permission.Type type) {
				Log.d("SimpleFacebook", String.format("You didn't accept %s permissions", type.name()));
			}

			@Override
			public void onLogin() {
				Log.d("SimpleFacebook", "Logged in");
				OnProfileListener onProfileListener = new OnProfileListener() {
					/**
					 * At this moment the profile has fulfilled with your requested
					 * fields.
					 * 
					 * @param profile
					 *            The requested profile that has been fulfilled.
					 */
					public void onComplete(Profile profile) {
						Log.i("SimpleFacebook", "On MyComplete GetProfile");
						// Control returns to the API login here, on the profile id only.
						loginWithFacebook(profile.getId());
					}
				};
				SimpleFacebook.getInstance().getProfile(onProfileListener);
			}
		};
		SimpleFacebook.getInstance().login(onLoginListener);
	}

	/**
	 * Runs Facebook sign-in without clearing any existing session. It then copies profile fields,
	 * the access token and the expiry into a Bundle that opens LoginRegisterFragment with the
	 * Facebook flag set to true.
	 */
	private void onClickFacebookRegister() {
		// login
		OnLoginListener onLoginListener = new OnLoginListener() {

			@Override
			public void onFail(String reason) {
				Log.d("SimpleFacebook", "onFail: " + reason);
			}

			@Override
			public void onException(Throwable throwable) {
				throwable.printStackTrace();
			}

			@Override
			public void onThinking() {
				Log.d("SimpleFacebook", "onThinking");
			}

			@Override
			public void onNotAcceptingPermissions(Permission.Type type) {
				Log.d("SimpleFacebook", String.format("You didn't accept %s permissions", type.name()));
			}

			@Override
			public void onLogin() {
				Log.d("SimpleFacebook", "Logged in");
				OnProfileListener onProfileListener = new OnProfileListener() {
					/**
					 * At this moment the profile has fulfilled with your requested
					 * fields.
					 * 
					 * @param profile
					 *            The requested profile that has been fulfilled.
					 */
					public void onComplete(Profile profile) {
						Log.i("SimpleFacebook", "On MyComplete GetProfile");
						
						Bundle b = new Bundle();
						b.putString("FacebookId", profile.getId());
						b.putString("FacebookEmail", profile.getEmail());
						// The token and expiry come from the SimpleFacebook session, not from the
						// profile.
						b.putString("FacebookAccessToken", SimpleFacebook.getInstance().getSession().getAccessToken());
						// The expiry is sent as text in the pattern yyyy-MM-dd HH:mm:ss, 24-hour,
						// in the device's default time zone and without a zone marker.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date expiry = SimpleFacebook.getInstance().getSession().getExpirationDate();
						b.putString("FacebookExpires", sdf.format(expiry));
						b.putString("firstName", profile.getFirstName());
						b.putString("lastName", profile.getLastName());
						b.putString("username", profile.getName());
						b.putString("birthday", profile.getBirthday());
						
						Log.d("SimpleFacebook", 
								"id: " + profile.getId()
								+ " email: " + profile.getEmail()
								+ " expires: " + sdf.format(expiry)
								+ " firstname: " + profile.getFirstName()
								+ " lastname: " + profile.getLastName()
								+ " name: " + profile.getName()
								+ " birthday: " + profile.getBirthday()
								);
						
						
						Fragment mMemberLoginRegisterFragment = LoginRegisterFragment.newInstance(getActivity(), isFromStart, true, b);
						FragmentHelper.startChildFragment(getActivity(), mMemberLoginRegisterFragment);
					}
				};
				SimpleFacebook.getInstance().getProfile(onProfileListener);
			}
		};
		SimpleFacebook.getInstance().login(onLoginListener);
	}
}
