package com.torrenor.hk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.FragmentManager;

import com.torrenor.hk.helper.view.YoutubeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The faults that matter in the base classes: the loading dialog, the video page. */
@RunWith(RobolectricTestRunner.class)
public class BaseClassesTest {

	public static class Host extends AbstractFragmentActivity {
	}

	public static class Frag extends AbstractFragment {
	}

	private final Host host = Robolectric.buildActivity(Host.class).setup().get();

	private static Frag add(FragmentManager fm) {
		Frag f = new Frag();
		fm.beginTransaction().add(f, null).commit();
		fm.executePendingTransactions();
		return f;
	}

	/** Two requests' onStart show it twice; the first outcome's close must leave none showing. */
	@Test
	public void loadingDialogNeverStacks() {
		Frag f = add(host.getSupportFragmentManager());
		f.closeLoadingDialog();
		f.showLoadingDialog();
		f.showLoadingDialog();
		f.closeLoadingDialog();
		assertFalse(ShadowDialog.getShownDialogs().isEmpty());
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d.isShowing());
	}

	/** Leaving a product page stops its video: the embed page is loaded afresh over what played. */
	@Test
	public void videoStopsOnCallOnStop() {
		YoutubeView video = new YoutubeView(host);
		video.setYoutubeEmbdedLink("https://video.example/embed/abc");
		video.loadUrl("https://video.example/embed/abc?autoplay=1");
		video.callOnStop();
		assertEquals("https://video.example/embed/abc", shadowOf(video).getLastLoadedUrl());
	}
}
