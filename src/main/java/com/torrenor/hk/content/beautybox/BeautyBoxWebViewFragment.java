package com.torrenor.hk.content.beautybox;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.torrenor.hk.content.product.LandingWebViewFragment;

/**
 * The Beauty Box subscription or treatment sign-up page: LandingWebViewFragment's page, whose
 * "neodermapp://" links open app sections, shown in the Beauty Box section.
 */
public class BeautyBoxWebViewFragment extends LandingWebViewFragment {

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
}
