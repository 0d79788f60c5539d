package com.torrenor.hk.content.beautybox;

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
import com.torrenor.hk.content.product.AbstractProductFragment;

/**
 * Shows caller-supplied HTML in a web view. The isAboutFAQ flag changes only which screen name is
 * logged.
 */
public class BeautyBoxFAQFragment extends AbstractProductFragment {
    WebView webView;

    public static Fragment newInstance(Context context, String html, boolean isAboutFAQ) {
        BeautyBoxFAQFragment f = new BeautyBoxFAQFragment();
        Bundle b = new Bundle();
        b.putString("html", html);
        b.putBoolean("isAboutFAQ", isAboutFAQ);
        f.setArguments(b);
        return f;
    }

    @Override
    protected int getSection() {
        return 5551;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.beautybox_faq, null);
        if(getArguments().getBoolean("isAboutFAQ")) {
            Logger.logScreen(getActivity(), "BB About FAQ Screen");
        }else {
            Logger.logScreen(getActivity(), "BB Referral TnC Screen");
        }

        webView = (WebView) root.findViewById(R.id.bb_faq_webview);
        String html= getArguments().getString("html");
        // The charset is given in the MIME type. The HTML is passed as base64, so that '#' and '%' in
        // it are not read as URL syntax. A null html stays null and shows a blank page.
        webView.loadData(TorrenorUtils.toBase64(html), "text/html; charset=UTF-8", "base64");
        return root;
    }
}
