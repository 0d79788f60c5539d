package com.torrenor.hk.content.product;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torrenor.hk.AbstractContentFragmentActivity;
import com.torrenor.hk.TorrenorUtils;
import com.torrenor.hk.R;
import com.torrenor.hk.helper.view.FitWidthImageView;
import com.torrenor.hk.object.jsonbean.mtel.PackingObject;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

public class SkinCVWebViewFragment extends AbstractProductFragment {

    /**
     * Created in onCreateView and null until then.
     */
    WebView mWebView;

    /**
     * Start URL read from the arguments under the key "url" each time the view is created.
     */
    String CMSurl;

    /**
     * Stores the URL under "url" so that onCreateView can read it back with getString, which works
     * because a String is what was stored.
     */
    public static Fragment newInstance(Context context, String url) {
        SkinCVWebViewFragment f = new SkinCVWebViewFragment();
        Bundle b = new Bundle();
        b.putSerializable("url", url);
        f.setArguments(b);
        return f;
    }

    /**
     * Gives the same arguments as the other overload. A fragment built without either has no
     * arguments, and onCreateView would then fail on getArguments().
     */
    public static Fragment newInstance(String url) {
        SkinCVWebViewFragment f = new SkinCVWebViewFragment();
        Bundle b = new Bundle();
        b.putSerializable("url", url);
        f.setArguments(b);
        return f;
    }

    /**
     * Section code of this page. A link in the page that maps to this same code, 5581, does
     * nothing.
     */
    @Override
    protected int getSection() {
        return 5581;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("Tim","Here is SkinCVWebViewFragment") ;
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.landing_webview_fragment, null);

        // Needs the arguments set by newInstance. The URL is loaded only at the end of this
        // method, after the client and settings are in place.
        CMSurl = getArguments().getString("url");
        mWebView = (WebView) root.findViewById(R.id.HeroProduct_webView);
        FitWidthImageView webview_top_banner = (FitWidthImageView) root.findViewById(R.id.webview_top_banner);
        webview_top_banner.setBackgroundColor(Color.TRANSPARENT);
        webview_top_banner.setImageResource(R.drawable.topbar_skin_cv);


        // Appends a marker to the default user agent, so every request made by this WebView
        // carries it.
        String user_agent = mWebView.getSettings().getUserAgentString() + " TorreNorApp";
        mWebView.getSettings().setUserAgentString( user_agent );
        Log.d("kelvin",mWebView.getSettings().getUserAgentString()) ;
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.toLowerCase().startsWith("neodermapp://")) {
                    String target ;
                    int splitSection = url.indexOf("?");
                    if(splitSection > 0) {
                        target = url.substring(13, splitSection);
                    } else {
                        target = url.substring(13);
                    }
                    Log.d("Tim", "Target: " + target);
                    // A code not listed in the switch does nothing, yet the link is still consumed
                    // by the true returned below.
                    int section = TorrenorUtils.mapSectionCode(target);
                    switch (section) {
                        case 5550:
                        case 5551:
                        case 5552:
                        case 5553:
                        case 5554:
                            ((AbstractContentFragmentActivity) getActivity()).gotoSection(section, null);
                            break;
                        case 5568:
                        case 5579:
                            Uri uri = Uri.parse(url);
                            // Both query values must be present and non-empty. If either is
                            // missing, the link is dropped silently with no alert.
                            String product_id = uri.getQueryParameter("productId");
                            String packageId = uri.getQueryParameter("packageId");
                            Log.d("Tim", "product_id : " + product_id + "   packageId : " + packageId);
                            if (product_id != null && packageId != null && !product_id.isEmpty() && !packageId.isEmpty()) {
                                // If no packing is found for the pair, the product_not_exists
                                // message is shown instead of navigating.
                                PackingObject packing = TorrenorUtils.findPacking(getActivity(), product_id, packageId);
                                if (packing != null) {
                                    ((AbstractContentFragmentActivity) getActivity()).gotoSection(section, packing);
                                } else {
                                    alert(getString(R.string.product_not_exists));
                                }
                            }
                            break;
                        case 5581:
                            break;
                        case 5582:
                            // Both share codes need the Facebook app. The code itself is passed
                            // on, so facebookSkinCV receives which of the two was tapped.
                            if (isFaceBookInstalled()) {
                                NativeFacebookShare(5582);
                            } else {
                                alert(getString(R.string.no_facebook_installed));
                            }
                            break;
                        case 5583:
                            if (isFaceBookInstalled()) {
                                NativeFacebookShare(5583);
                            } else {
                                alert(getString(R.string.no_facebook_installed));
                            }
                            break;
                    }
                } else {
                    view.loadUrl(url);   //This is to navigate the webview to next page
                    Log.d("webViewClient", "shouldOverrideUrlLoading: " + url);
                }
                // Returning true for every URL means the WebView never follows a link on its own.
                // Ordinary links open only through the loadUrl call above.
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load, so a page with such an error is not
                // shown.
                handler.cancel();
            }
        });
        // Together these make the page use its viewport width and start zoomed out to fit the
        // screen width.
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        // Scripts run, and pages get DOM storage (localStorage and sessionStorage); pages that use
        // either would not work with it turned off.
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.getSettings().setDomStorageEnabled(true);

        // to scale the level so that the loaded pages can fill the browser screen.
        mWebView.setInitialScale(100);

        // Loaded last, so the first navigation already goes through the client set above.
        mWebView.loadUrl(CMSurl);

        return root;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /*
     * Share To Facebook Method
     */
    public void NativeFacebookShare(final int section) {
        // When already logged in, shares at once. Otherwise it logs in, then fetches the profile,
        // and shares only once that fetch completes. Declined permissions, exceptions and failures
        // are only logged: nothing is shown to the user and no share happens.
        if (SimpleFacebook.getInstance().isLogin()) {
                TorrenorUtils.facebookSkinCV(getActivity(),section);
        } else {
            // Login listener
            final OnLoginListener onLoginListener = new OnLoginListener() {

                @Override
                public void onLogin() {
                    Log.d("SimpleFacebook", "Logged in");
                    OnProfileListener onProfileListener= new OnProfileListener() {
                        @Override
                        public void onComplete(Profile profile) {
                            Log.i("SimpleFacebook", "On MyComplete GetProfile");
                            TorrenorUtils.facebookSkinCV(getActivity(), section);
                        }
                    } ;
                    SimpleFacebook.getInstance().getProfile(onProfileListener);
                }

                @Override
                public void onNotAcceptingPermissions(Permission.Type type) {
                    Log.d("SimpleFacebook", String.format("You didn't accept %s permissions", type.name()));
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

            SimpleFacebook.getInstance().login(onLoginListener);

        }
    }
}
