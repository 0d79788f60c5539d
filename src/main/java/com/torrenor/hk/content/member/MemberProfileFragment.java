/*
 * Shows the logged-in member's profile and lets the member edit it, link or unlink Facebook, and
 * submit a referral code. Every server round trip ends in getMemberInfo, which stores the response
 * through LoginManager.updateMemberInfo; putMemberInfo then reads it back from LoginManager and
 * fills the views, the Facebook button state and the referral views. getMemberInfo runs on each
 * onResume, and in onHiddenChanged only when the CacheManager flag is set. Clicking the Facebook
 * button checks its selected state: selected calls disconnectFacebook, otherwise SimpleFacebook
 * logs in, loads the profile and connectFacebook sends the id, token and expiry. Each API callback
 * shows the loading dialog on start and closes it before alerting or continuing.
 */
package com.torrenor.hk.content.member;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.torrenor.hk.AbstractContentFragmentActivity;
import com.torrenor.hk.CacheManager;
import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.Logger;
import com.torrenor.hk.TorrenorUtils;
import com.torrenor.hk.R;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.helper.http.APIService;
import com.torrenor.hk.helper.http.FWAPIService;
import com.torrenor.hk.helper.utils.CalendarUtil;
import com.torrenor.hk.object.jsonbean.fw.AreaDetails;
import com.torrenor.hk.object.jsonbean.fw.MemberInfo;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MemberProfileFragment extends AbstractMemberFragment {

    ImageView editButton;
    TextView loginAccount;
    TextView name;
    TextView birthday;
    TextView sex;
    TextView contactNo;
    ImageView profilePic;
    /**
     * Set only in putMemberInfo from LoginManager's stored copy; the edit button passes it on, so
     * it is null until the first putMemberInfo run.
     */
    MemberInfo mMemberInfo;
    TextView nickname;
    TextView email;
    TextView password;
    TextView address;
    /**
     * Its selected state comes from putMemberInfo (non-empty FacebookId) and decides whether a
     * click unlinks or starts Facebook login.
     */
    ImageView fbButton;

    TextView referral_remark;
    TextView referral_confirm;
    TextView referral_detail;
    EditText referralET;
    ImageView referralIcon;

    /**
     * Returns a new fragment with no arguments set; all data is loaded later through
     * getMemberInfo.
     */
    public static Fragment newInstance(Context context) {

        return new MemberProfileFragment();

    }

    /**
     * Section number that onHiddenChanged passes to MemberActivity.updateCurrentSection when this
     * fragment is shown again.
     */
    @Override
    protected int getSection() {
        return 5555;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(
                R.layout.member_myprofile, null);

        Logger.logScreen(getActivity(), "Profile Screen");

        referralIcon = (ImageView) root.findViewById(R.id.member_myprofile_referralIcon);
        referralET = (EditText) root.findViewById(R.id.member_profile_referral);
        referral_remark = (TextView) root.findViewById(R.id.member_myprofile_referral_remark);
        referral_detail = (TextView) root.findViewById(R.id.member_myprofile_referral_detail);
        referral_confirm = (TextView) root.findViewById(R.id.member_register_referral_confirm);

        // All referral views start hidden; putMemberInfo shows them while the member has no
        // referral code assigned and hides them again once one is.
        referral_remark.setVisibility(View.GONE);
        referral_confirm.setVisibility(View.GONE);
        referral_detail.setVisibility(View.GONE);
        referralIcon.setVisibility(View.GONE);
        referralET.setVisibility(View.GONE);

        loginAccount = (TextView) root.findViewById(R.id.member_myprofile_account);
        name = (TextView) root.findViewById(R.id.member_myprofile_name);
        birthday = (TextView) root.findViewById(R.id.member_myprofile_birthday);
        sex = (TextView) root.findViewById(R.id.member_myprofile_sex);
        contactNo = (TextView) root.findViewById(R.id.member_myprofile_contactno);
        profilePic = (ImageView) root.findViewById(R.id.member_myprofile_image);
        editButton = (ImageView) root.findViewById(R.id.member_myprofile_edit);
        nickname = (TextView) root.findViewById(R.id.member_myprofile_nickname);
        email = (TextView) root.findViewById(R.id.member_myprofile_email);
        address = (TextView) root.findViewById(R.id.member_myprofile_address);
        password = (TextView) root.findViewById(R.id.member_myprofile_password);
        fbButton = (ImageView) root.findViewById(R.id.member_myprofile_fb_link);

        // Placeholder text for the masked password field
        password.setText("12345678");


        // The edit screen receives the MemberInfo held right now. This screen shows newer server
        // data only after getMemberInfo runs again, on resume or through the CacheManager flag in
        // onHiddenChanged.
        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Fragment mMemberProfileEditFragment =
                    MemberProfileEditFragment.newInstance(getActivity(), mMemberInfo);

                FragmentHelper.startChildFragment(getActivity(), mMemberProfileEditFragment);
            }

        });

        // The selected state is read at click time, so the branch follows whatever putMemberInfo
        // last set from the stored FacebookId.
        fbButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Selected state means the account is already linked to Facebook
                if (v.isSelected()) {
                    disconnectFacebook();

                } else {
                    onClickFacebookLogin();
                }


            }

        });

        return root;
    }

    /**
     * Fills the profile views from the MemberInfo stored by LoginManager, so it shows fresh data
     * only when it runs after LoginManager.updateMemberInfo, as getMemberInfo does. It first asks
     * the activity to refresh its login status.
     */
    private void putMemberInfo() {

        ((AbstractContentFragmentActivity) getActivity()).updateLoginStatus();

        mMemberInfo = LoginManager.getMemberInfo(getActivity());

        Log.d("Sam", "mMemberInfo.Avatar: " + mMemberInfo.Avatar);


        loginAccount.setText(mMemberInfo.login_id);
        name.setText(mMemberInfo.name);
        birthday.setText(CalendarUtil.formatStringDate(mMemberInfo.birthday_year,
                mMemberInfo.birthday_month, mMemberInfo.birthday_day));
        // Only "F" and "M" set the text; any other gender value leaves the sex view's previous
        // text unchanged.
        if (mMemberInfo.gender.equals("F")) {
            sex.setText(getActivity().getString(R.string.female));
        } else if (mMemberInfo.gender.equals("M")) {
            sex.setText(getActivity().getString(R.string.male));
        }
        contactNo.setText(mMemberInfo.phone_mobile_local_number);
        nickname.setText(mMemberInfo.name_nick);
        email.setText(mMemberInfo.addr_email);
        // The avatar is fetched by URL. Only a non-null bitmap is cropped through TorrenorUtils
        // and shown, so a failed load keeps the previous picture.
        UrlImageViewHelper.loadUrlDrawable(getActivity(), mMemberInfo.Avatar,
                new UrlImageViewCallback() {
                    @Override
                    public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url,
                                         boolean loadedFromCache) {
                        if (loadedBitmap != null) {
                            Bitmap profilePicCropped =
                                TorrenorUtils.cropProfilePic(getActivity(), loadedBitmap);
                            profilePic.setImageBitmap(profilePicCropped);
                        }
                    }
                });

        // The area name is looked up in CacheManager by residential area id. Street, building,
        // block, floor and flat are then appended in that order, and any null part adds an empty
        // string. When the area is not cached, the address view keeps its previous text.
        AreaDetails memberArea =
            CacheManager.getSysAddressById(getActivity(), mMemberInfo.addr_residential_area_id);
        if (memberArea != null) {
            address.setText(new StringBuilder().append(memberArea.name)
                    .append(mMemberInfo.addr_residential_street != null ? mMemberInfo.addr_residential_street
                            : "").append(mMemberInfo.addr_residential_bldg != null ? mMemberInfo.addr_residential_bldg
                            : "").append(mMemberInfo.addr_residential_block != null ? mMemberInfo.addr_residential_block
                            : "").append(mMemberInfo.addr_residential_floor != null ? mMemberInfo.addr_residential_floor
                            : "").append(mMemberInfo.addr_residential_flat != null ? mMemberInfo.addr_residential_flat
                            : "").toString());
        }

        // A null or empty FacebookId counts as not linked. This is the state the button's click
        // listener tests.
        if (mMemberInfo.FacebookId != null && !mMemberInfo.FacebookId.equals("")) {
            fbButton.setSelected(true);
        } else {
            fbButton.setSelected(false);
        }

        // The listeners are set again on each refresh. setOnClickListener replaces the earlier
        // listener, so repeated refreshes do not stack handlers.
        referral_detail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {



                ReferralDetailDialog();

            }
        });

        referral_confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                ReferralConfirmDialog();

            }

        });

        // One flag drives all five referral views. Example: with isProductAppReferralCodeAssigned
        // true they all become GONE; with false they all become VISIBLE.
        int referralVisibility = mMemberInfo.isProductAppReferralCodeAssigned ? View.GONE : View.VISIBLE;
        referral_remark.setVisibility(referralVisibility);
        referral_confirm.setVisibility(referralVisibility);
        referral_detail.setVisibility(referralVisibility);
        referralIcon.setVisibility(referralVisibility);
        referralET.setVisibility(referralVisibility);

    }


    /**
     * Sends the Facebook profile id, access token and formatted token expiry to the server. On
     * success it reloads the member, so putMemberInfo sets the button's selected state again from
     * the new FacebookId.
     */
    private void connectFacebook(String login_id,
                                 String channel_token_id, String datetime_channel_token_valid_to) {

        FWAPIService.ConnectFacebook(this, new APIService.APICallback() {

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
            public void onErrorReturned(int errorCode,
                                        String errorMessage) {
                closeLoadingDialog();
                alert(errorMessage);
            }

            @Override
            public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {

                closeLoadingDialog();
                getMemberInfo();
            }
        }, login_id, channel_token_id, datetime_channel_token_valid_to);

    }

    /**
     * Takes no arguments. After success, the member reload lets putMemberInfo clear the button's
     * selected state when the server no longer reports a FacebookId.
     */
    private void disconnectFacebook() {

        FWAPIService.DisconnectFacebook(this, new APIService.APICallback() {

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
            public void onErrorReturned(int errorCode,
                                        String errorMessage) {
                closeLoadingDialog();
                alert(errorMessage);
            }

            @Override
            public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {

                closeLoadingDialog();
                getMemberInfo();
            }
        });

    }


    /**
     * Shared refresh path for resume, hidden-change, Facebook link and unlink. On success the
     * response is stored first and then read back by putMemberInfo. Each failure path closes the
     * loading dialog and shows an alert, and the views keep their current data.
     */
    private void getMemberInfo() {

        FWAPIService.GetMemberInfo(this, new APIService.APICallback() {

            @Override
            public void onStart() {
                Log.d("Sam", "getMemberInfo onStart");
                showLoadingDialog();

            }

            @Override
            public void onNetworkError() {
                Log.d("Sam", "getMemberInfo onNetworkError");
                closeLoadingDialog();
                alert(getString(R.string.network_error));

            }

            @Override
            public void onErrorReturned(int errorCode,
                                        String errorMessage) {
                Log.d("Sam", "getMemberInfo onErrorReturned");
                closeLoadingDialog();
                alert(errorMessage);

            }

            @Override
            public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
                Log.d("Sam", "getMemberInfo onSuccess");
                closeLoadingDialog();
                LoginManager.updateMemberInfo(getActivity(), (MemberInfo) responseObject);
                putMemberInfo();
            }


        });

    }

    // For Facebook connect

    private void onClickFacebookLogin() {

        // Login works in two asynchronous steps: on login the listener requests the profile, and
        // connectFacebook runs only once the profile arrives. Refused permissions, exceptions and
        // failures are only logged, so the user gets no message and the button state stays as it
        // was.
        final OnLoginListener onLoginListener = new OnLoginListener() {

            @Override
            public void onLogin() {
                Log.d("SimpleFacebook", "Logged in");

                OnProfileListener onProfileListener = new OnProfileListener() {
                    @Override
                    public void onComplete(Profile profile) {

                        // The expiry is formatted as year-month-day hours:minutes:seconds in the
                        // device's default locale and time zone, the string that connectFacebook
                        // sends.
                        SimpleDateFormat sdf =
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // The token and its expiry come from the current SimpleFacebook session,
                        // read at the moment the profile arrives.
                        Session session = SimpleFacebook.getInstance().getSession();
                        Date expiry =
                            session.getExpirationDate();


                        connectFacebook(profile.getId(), session.getAccessToken(),
                                sdf.format(expiry));


                    }

                };

                SimpleFacebook.getInstance().getProfile(onProfileListener);

            }

            @Override
            public void onNotAcceptingPermissions(Permission.Type type) {
                Log.d("SimpleFacebook", String.format(
                        "You didn't accept %s permissions", type.name()));
            }

            @Override
            public void onThinking() {
                Log.d("SimpleFacebook", "onThinking");
            }

            @Override
            public void onException(Throwable throwable) {
                throwable.printStackTrace();
            }

            @Override
            public void onFail(String reason) {
                Log.d("SimpleFacebook", "onFail: " + reason);
            }

        };

        // Starts the login. The rest of the flow runs from the listener's callbacks.
        SimpleFacebook.getInstance().login(onLoginListener);


    }

    /**
     * Reloads the member each time the fragment resumes. The request is started before
     * super.onResume.
     */
    @Override
    public void onResume() {
        Log.d("Sam", "Calling getMemberInfo from onResume");
        getMemberInfo();
        super.onResume();
    }

    /**
     * Runs when the fragment is shown again. It refreshes only if CacheManager's flag asks for it,
     * then clears the flag so the next show does not reload, and reports this section to the host.
     * The cast requires the host to be a MemberActivity.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (CacheManager.loadIsGetMemberInfo(getActivity())) {
                getMemberInfo();
                CacheManager.saveIsGetMemberInfo(getActivity(), false);
                ((MemberActivity) getActivity()).updateCurrentSection(getSection());
            }
        }
    }

    /**
     * Informational dialog. Its only button has an empty handler, so clicking it just dismisses
     * the dialog.
     */
    private void ReferralDetailDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.member_register_referral_detail_content)
                .setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.create().show();
    }
    /**
     * Asks before submitting. Only the positive button calls submitReferralCode; cancel just
     * dismisses.
     */
    private void ReferralConfirmDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.member_register_referral_confirm_content)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        submitReferralCode();

                    }

                }).setNegativeButton(R.string.cancel, null);

        builder.create().show();
    }

    /**
     * Hides the keyboard, then sends the referral field's text as typed. On success it starts a
     * new profile fragment as a child. That fragment reloads the member in onResume, so
     * putMemberInfo hides the referral views if the server now reports a code as assigned.
     */
    private void submitReferralCode() {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getView() supplies the window token, so this needs the fragment's view to still exist
        // when the dialog is confirmed.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        FWAPIService.UseProductAppReferralCode(this, new APIService.APICallback() {

            @Override
            public void onNetworkError() {
                closeLoadingDialog();
                alert(getString(R.string.network_error));

            }

            @Override
            public void onStart() {
                showLoadingDialog();
            }

            @Override
            public void onErrorReturned(int errorCode,
                                        String errorMessage) {
                closeLoadingDialog();
                alert(errorMessage);

            }

            @Override
            public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
                closeLoadingDialog();

                Fragment mMemberProfileFragment = MemberProfileFragment.newInstance(getActivity());

                FragmentHelper.startChildFragment(getActivity(), mMemberProfileFragment);
            }

        }, referralET.getText().toString());
    }


}
