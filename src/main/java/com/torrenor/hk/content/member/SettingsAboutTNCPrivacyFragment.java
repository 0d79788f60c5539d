package com.torrenor.hk.content.member;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torrenor.hk.Logger;
import com.torrenor.hk.R;
import com.torrenor.hk.TorrenorUtils;

/**
 * Shows an HTML string from the arguments in a WebView; "mode" is only used as the logged screen
 * name.
 */
public class SettingsAboutTNCPrivacyFragment extends AbstractMemberFragment {

    WebView webView;

    public static Fragment newInstance(Context context, String htmlText, String mode) {
        Fragment f = new SettingsAboutTNCPrivacyFragment();

        Bundle b = new Bundle();
        b.putString("htmlText", htmlText);
        b.putString("mode", mode);
        f.setArguments(b);

        return f;
    }

    @Override
    protected int getSection() {
        return 5564;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.setting_setting_abouttncprivacy, null);

        Logger.logScreen(getActivity(), getArguments().getString("mode"));

        webView = (WebView) root.findViewById(R.id.setting_abouttncprivacy_webview);
        String html = getArguments().getString("htmlText");

        // The HTML goes in as base64, so a "#" or "%" in it is not read as URL syntax; the charset
        // in the MIME type makes the decoded bytes read as UTF-8.
        webView.loadData(TorrenorUtils.toBase64(html), "text/html; charset=UTF-8", "base64");

        return root;
    }
}
