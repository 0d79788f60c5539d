/*
 * Builds the settings screen: it shows the installed version name, opens the about, disclaimer and
 * privacy pages, toggles the stored push preference and logs out. Each page button reads HTML from
 * the cached InitObject and passes it, with a screen name that the page fragment logs, to
 * SettingsAboutTNCPrivacyFragment through FragmentHelper. Logout clears the local login through
 * LoginManager first, then calls FWAPIService.AppAuth; whichever callback fires, it closes any
 * active Facebook session, sets result 5566 and finishes the activity, and only a success stores
 * the returned AppAuth token.
 */
package com.torrenor.hk.content.member;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.torrenor.hk.CacheManager;
import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.Logger;
import com.torrenor.hk.R;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.helper.http.APIService;
import com.torrenor.hk.helper.http.FWAPIService;
import com.torrenor.hk.object.jsonbean.fw.AppAuth;
import com.torrenor.hk.object.jsonbean.mtel.InitObject;

public class SettingsFragment extends AbstractMemberFragment {

    RelativeLayout about, tnc, privacy;
    ImageView pushOnOff;
    TextView logoutButton;
    TextView version;

    public static Fragment newInstance(Context context) {
        return new SettingsFragment();
    }

    @Override
    protected int getSection() {
        return 5564;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.setting_setting, null);

        Logger.logScreen(getActivity(), "Setting Screen");

        about = (RelativeLayout) root.findViewById(R.id.setting_about);
        tnc = (RelativeLayout) root.findViewById(R.id.setting_tnc);
        privacy = (RelativeLayout) root.findViewById(R.id.setting_privacy);

        version = (TextView) root.findViewById(R.id.setting_version);
        // Looking up the app's own package; if that fails the stack trace is printed and the
        // version text keeps its layout default.
        try {
            PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),
                    0);
            String appVersion = pinfo.versionName;
            // The version name fills the placeholder in the setting_version string, e.g. "1.2" in
            // place of its format argument.
            version.setText(String.format(getString(R.string.setting_version), appVersion));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The init data is loaded at click time, so the page shows whatever the cache
                // holds then; a null aboutTorreNor would be passed on unchanged.
                InitObject initObject = CacheManager.loadInit(getActivity());
                Fragment mSettingsAboutTNCPrivacyFragment = SettingsAboutTNCPrivacyFragment.newInstance(
                        getActivity(), initObject.aboutTorreNor, "Setting About Screen");

                FragmentHelper.startChildFragment(getActivity(), mSettingsAboutTNCPrivacyFragment);
            }
        });
        tnc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InitObject initObject = CacheManager.loadInit(getActivity());
                Fragment mSettingsAboutTNCPrivacyFragment = SettingsAboutTNCPrivacyFragment.newInstance(
                        getActivity(), initObject.disclaimer, "Setting Disclaimer Screen");

                FragmentHelper.startChildFragment(getActivity(), mSettingsAboutTNCPrivacyFragment);
            }
        });
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InitObject initObject = CacheManager.loadInit(getActivity());
                Fragment mSettingsAboutTNCPrivacyFragment = SettingsAboutTNCPrivacyFragment.newInstance(
                        getActivity(), initObject.privacyPolicy, "Setting Privacy Screen");

                FragmentHelper.startChildFragment(getActivity(), mSettingsAboutTNCPrivacyFragment);
            }
        });

        pushOnOff = (ImageView) root.findViewById(R.id.setting_push_enable);
        // The toggle's selected state mirrors the stored push flag when the screen opens.
        pushOnOff.setSelected(CacheManager.loadPushEnable(getActivity()));
        pushOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The inverse of the current state is saved and then read back, so the view shows
                // what was actually stored, e.g. selected true saves false, reads false and
                // deselects.
                CacheManager.savePushEnable(getActivity(), !v.isSelected());
                v.setSelected(CacheManager.loadPushEnable(getActivity()));

                // Only switching notifications off is logged; switching on sends no event.
                if (!v.isSelected()) {
                    Logger.logEvent(getActivity(), "Setting", "Set_notification_off", null);
                }
            }
        });

        logoutButton = (TextView) root.findViewById(R.id.setting_logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local logout happens before the request, so the user stays logged out
                // locally even if AppAuth fails.
                LoginManager.logout(getActivity());

                FWAPIService.AppAuth(new APIService.APICallback() {
                    @Override
                    public void onStart() {
                        showLoadingDialog();
                    }

                    @Override
                    public void onErrorReturned(int errorCode, String errorMessage) {
                        closeLoadingDialog();

                        // The Facebook session is closed and its token cleared in each of the
                        // three outcomes, so no path leaves it open.
                        Session session = Session.getActiveSession();
                        if (session != null) {
                            session.closeAndClearTokenInformation();
                        }

                        // All three outcomes give the caller the same result code, so it cannot
                        // tell a failed request from a successful one.
                        getActivity().setResult(5566);
                        getActivity().finish();
                    }

                    @Override
                    public void onNetworkError() {
                        closeLoadingDialog();

                        Session session = Session.getActiveSession();
                        if (session != null) {
                            session.closeAndClearTokenInformation();
                        }

                        getActivity().setResult(5566);
                        getActivity().finish();
                    }

                    @Override
                    public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
                        closeLoadingDialog();

                        Session session = Session.getActiveSession();
                        if (session != null) {
                            session.closeAndClearTokenInformation();
                        }
                        LoginManager.updateToken(getActivity(), (AppAuth) responseObject);

                        getActivity().setResult(5566);
                        getActivity().finish();
                    }
                });
            }
        });
        // INVISIBLE keeps the button's space in the layout while hiding it for guests.
        if (LoginManager.isLoggedIn(getActivity())) {
            logoutButton.setVisibility(View.VISIBLE);
        } else {
            logoutButton.setVisibility(View.INVISIBLE);
        }

        return root;
    }
}
