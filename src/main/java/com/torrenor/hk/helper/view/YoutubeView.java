package com.torrenor.hk.helper.view;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A media page that plays a YouTube embed URL in its web page.
 */
public class YoutubeView extends WebView {

	String embedLink;

	public YoutubeView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		setWebChromeClient(new WebChromeClient());
	}

	public void setYoutubeEmbdedLink(String url) {
		embedLink = url;
		loadUrl(url);
	}

	/** Stops the playing video by loading the embed page afresh. */
	public void callOnStop() {
		loadUrl(embedLink);
	}
}
