package com.torrenor.hk.content.product;

import android.content.Context;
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
import com.torrenor.hk.object.jsonbean.mtel.PackingObject;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

public class LandingWebViewFragment extends AbstractProductFragment {
	String url;
	WebView mWebView;

	/**
	 * Stores the page address under the "url" key that onCreateView reads back, the same way the
	 * one-argument overload does; the Context is not kept.
	 */
	public static Fragment newInstance(Context context, String url) 
    {		
		LandingWebViewFragment f = new LandingWebViewFragment();
		Bundle b = new Bundle();
		b.putSerializable("url", url);
		f.setArguments(b);
		return f;
	}
	
	public static Fragment newInstance(String url) {
		LandingWebViewFragment f = new LandingWebViewFragment();
		Bundle b = new Bundle();
		b.putSerializable("url", url);
		f.setArguments(b);
		return f;
	}

	@Override
	protected int getSection() {
		return 5580;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.landing_webview_fragment, null);
		// The value was saved with putSerializable, and since it is a String getString returns it.
		// The fragment must be built through newInstance, because otherwise getArguments() has no
		// bundle to read.
		url = getArguments().getString("url");
		
		mWebView = (WebView)root.findViewById(R.id.HeroProduct_webView);
		//  - TorrenorApp
		String user_agent = mWebView.getSettings().getUserAgentString() + " TorreNorApp"; 
		mWebView.getSettings().setUserAgentString(user_agent);
		Log.d("kelvin", mWebView.getSettings().getUserAgentString() );
		
		mWebView.setWebViewClient(new WebViewClient() 
		{

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				// "neodermapp://" links are handled in-app
				if(url.toLowerCase().startsWith("neodermapp://")) {
					String path = url.substring(13);
					int idx = url.indexOf("?");
					String target;
					if(idx > 0) {
						target = url.substring(13, idx);
					} else {
						target = path;
					}
					
					Log.d("Tim", "Target: " + target);
					
					// Codes the switch does not list fall out with no action, so those links are
					// swallowed.
					int section = TorrenorUtils.mapSectionCode(target);
					switch(section) {
						case 5550:
						case 5551:
						case 5552:
						case 5553:
						case 5554:
						case 5581:
							((AbstractContentFragmentActivity)getActivity()).gotoSection(section, null);
							break;
						case 5568:
						case 5579:
							// productId and packageId must both be present and non-empty, or the
							// link is dropped without a message. A pair with no matching packing
							// shows the not-exists alert instead.
							Uri uri = Uri.parse(url);
							String product_id = uri.getQueryParameter("productId");
							String packageId = uri.getQueryParameter("packageId");
							
							Log.d("Tim", "product_id : " + product_id + "   packageId : " + packageId);
							
							if(product_id != null && packageId != null
									&& !product_id.isEmpty() && !packageId.isEmpty()) {
								PackingObject packing = TorrenorUtils.findPacking(getActivity(), product_id, packageId);
								if(packing != null) {
									((AbstractContentFragmentActivity)getActivity()).gotoSection(section, packing);
								} else {
									//Product not exist
									alert(getString(R.string.product_not_exists));
								}
								
							}
							break;
						case 5582:
							// Both share codes take the same path, and each passes its own code to
							// NativeFacebookShare, which forwards it to facebookSkinCV.
							if(isFaceBookInstalled()) {
								NativeFacebookShare(5582);
							} else {
								alert(getString(R.string.no_facebook_installed));
							}
							break; 
						case 5583:
							if(isFaceBookInstalled()) {
								NativeFacebookShare(5583);
							} else {
								alert(getString(R.string.no_facebook_installed));
							}
							break; 
					}
					
				} else {
					// Every other link is loaded into this same WebView rather than handed to
					// another app.
					view.loadUrl(url);
	                Log.d("webViewClient", "shouldOverrideUrlLoading: " + url);
				}
					
				return true;
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
					SslError error) {
				// Any certificate error cancels the load, so a page with an invalid certificate
				// stays blank.
				handler.cancel();
			}

		});
		// A wide viewport with overview mode fits the page width to the screen, and the initial
		// scale of 100 starts it at 100 percent.
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.setInitialScale(100);
		mWebView.loadUrl(url);
		
		return root;
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	

	
	/**
	 * With an existing SimpleFacebook session the share starts at once. Otherwise login runs
	 * first, then the profile is fetched, and the share starts from its onComplete. A refused
	 * permission, an exception or a failure is only logged, so no share follows.
	 */
	public void NativeFacebookShare(final int section) {
		if(SimpleFacebook.getInstance().isLogin()) {
			TorrenorUtils.facebookSkinCV(getActivity(), section);
		} else {
			OnLoginListener onLoginListener = new OnLoginListener() 
			{
	
					@Override
					public void onLogin() {
	
						Log.d("SimpleFacebook", "Logged in");
	
						OnProfileListener onProfileListener = new OnProfileListener() {
	
							@Override
							public void onComplete(Profile profile) {
								Log.i("SimpleFacebook", "On MyComplete GetProfile");
	
								TorrenorUtils.facebookSkinCV(getActivity(), section);
	
							}
							
						};
						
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
