package com.torrenor.hk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;

import com.torrenor.hk.helper.view.YoutubeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The faults that matter in the base classes: the loading dialog, results for nested fragments, the video page. */
@RunWith(RobolectricTestRunner.class)
public class BaseClassesTest {

	public static class Host extends AbstractFragmentActivity {
	}

	/** A screen fragment that notes the results it gets. */
	public static class Frag extends AbstractFragment {
		final List<String> results = new ArrayList<String>();

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			results.add(requestCode + " " + resultCode + " " + data.getData());
			super.onActivityResult(requestCode, resultCode, data);
		}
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

	/** A photo picked from a fragment inside fragments (BeautyBoxAddShareFragment) comes back to it, not to another. */
	@Test
	public void resultReachesNestedChild() {
		Frag other = add(host.getSupportFragmentManager());
		Frag page = add(host.getSupportFragmentManager());
		Frag child = add(page.getChildFragmentManager());
		Frag share = add(child.getChildFragmentManager());
		share.startActivityForResult(new Intent(Intent.ACTION_PICK), 7);
		ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		assertEquals(asList("7 -1 content://media/1"), share.results);
		assertTrue(other.results.isEmpty());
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
