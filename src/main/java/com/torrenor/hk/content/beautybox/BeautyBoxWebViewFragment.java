package com.torrenor.hk.content.beautybox;

import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torrenor.hk.AbstractContentFragmentActivity;
import com.torrenor.hk.R;
import com.torrenor.hk.TorrenorUtils;
import com.torrenor.hk.content.product.AbstractProductFragment;
import com.torrenor.hk.object.jsonbean.mtel.PackingObject;

/**
 * The Beauty Box subscription or treatment sign-up page, in the form of LandingWebViewFragment:
 * "neodermapp://" links open app sections.
 */
public class BeautyBoxWebViewFragment extends AbstractProductFragment {
	WebView mWebView;

	public static Fragment newInstance(Context context, String url) {
		BeautyBoxWebViewFragment f = new BeautyBoxWebViewFragment();
		Bundle b = new Bundle();
		b.putString("url", url);
		f.setArguments(b);
		return f;
	}

	@Override
	protected int getSection() {
		return 5551;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.landing_webview_fragment, null);

		mWebView = (WebView) root.findViewById(R.id.HeroProduct_webView);
		mWebView.getSettings().setUserAgentString(mWebView.getSettings().getUserAgentString() + " TorreNorApp");
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.toLowerCase().startsWith("neodermapp://")) {
					Uri uri = Uri.parse(url);
					int section = TorrenorUtils.mapSectionCode(uri.getHost());
					switch (section) {
						case 5550:
						case 5551:
						case 5552:
						case 5553:
						case 5554:
						case 5581:
							((AbstractContentFragmentActivity) getActivity()).gotoSection(section, null);
							break;
						case 5568:
						case 5579:
							PackingObject packing = TorrenorUtils.findPacking(getActivity(),
									uri.getQueryParameter("productId"), uri.getQueryParameter("packageId"));
							if (packing != null) {
								((AbstractContentFragmentActivity) getActivity()).gotoSection(section, packing);
							} else {
								alert(getString(R.string.product_not_exists));
							}
							break;
					}
				} else {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				handler.cancel();
			}
		});
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.setInitialScale(100);
		mWebView.loadUrl(getArguments().getString("url"));

		return root;
	}
}
