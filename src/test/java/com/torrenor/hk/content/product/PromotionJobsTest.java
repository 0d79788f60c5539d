/*
 * Drives the promotion tab under Robolectric. It borrows a ProductJobsTest instance for its screen
 * helpers and uses that instance's AppDriver as this class's rule, so both work on one driven app.
 * Each test starts the app or launches a deep link, opens promotion rows with promotion(i), and
 * checks the screen, external link or Facebook feed that results. Two tests edit cached JSON with
 * ui.cache after ui.start and before the row is tapped.
 */
package com.torrenor.hk.content.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.torrenor.hk.AppDriver;
import com.torrenor.hk.R;
import com.torrenor.hk.content.login.LoginActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Promotions, from the app's start; the screen helpers are ProductJobsTest's. */
@RunWith(RobolectricTestRunner.class)
public class PromotionJobsTest {
	/**
	 * Built during field initialisation, so its app field already exists when the rule field below
	 * reads it.
	 */
	final ProductJobsTest ui = new ProductJobsTest();
	/**
	 * The same driver as ui.app: JUnit applies it around each test, and ui's helpers act on that
	 * app.
	 */
	@Rule
	public final AppDriver app = ui.app;

	@After
	public void noFacebook() {
		ui.noFacebook();
	}

	/** Opens promotion i of the promotion tab's list. */
	void promotion(int i) {
		// Reselects the tab each time, so calls in a row go back to the list first.
		app.click(R.id.bottombar_tab4);
		ui.tap(ui.row(R.id.promotion_listview, i));
	}

	@Test
	public void promotionListOpensEachKindOfTarget() {
		ui.start(null, null);
		app.click(R.id.bottombar_tab4);
		// Rows are indexed from 0, and indexes 1 to 3 below each reach a different kind of target.
		assertEquals(4, ((ListView) ui.v(R.id.promotion_listview)).getAdapter().getCount()); // PR4 has no banner
		promotion(1);
		// Index 1 leaves the app: the driver keeps the outgoing intent in app.external rather than
		// showing a page.
		assertEquals(ui.web("open-day"), app.external.get(0).getDataString());
		promotion(2); // refers to PR1
		assertEquals("Winter Hydration Week", ui.text(R.id.promotion_detail_title));
		promotion(3); // a hero product
		assertEquals("Eye Cream", ui.text(R.id.product_details_productname_en));
	}

	@Test
	public void promotionDetailAndItsCallToAction() {
		ui.start(null, null);
		// PR1 gets an empty toExternalURL, and the test then expects its call to action to open a
		// product, not an external page.
		ui.cache("ContentBeanJson", "\"id\":\"PR1\"", "\"id\":\"PR1\",\"toExternalURL\":\"\""); // an empty external URL
		ui.cache("ContentBeanJson", "A free", "Our #1 offer: a free");
		ui.cache("productPackingBeanJson", "\"is_product_hero\":\"N\",\"unit\":\"100ml\"", "\"unit\":\"100ml\""); // Foam Cleanser has no hero flag
		promotion(0);
		// The "#" text is checked in the description's rendered HTML.
		assertTrue(app.html(R.id.promotion_detail_description1).contains("Our #1 offer: a free"));
		assertEquals("Winter Hydration Week", ui.text(R.id.promotion_detail_title));
		assertTrue(ProductJobsTest.hasVideo(ui.v(R.id.promotion_detail_image)));
		ui.tap(ui.v(R.id.promotion_detail_submit));
		assertEquals("Foam Cleanser", ui.text(R.id.product_details_productname_en));
	}

	@Test
	public void promotionWithoutTargetOrShareTextHidesItsButtons() {
		// Reaches PR4, which has no list row, straight from a deep link without ui.start.
		app.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("neodermapp://PromotionDetailPage?referenceId=PR4")));
		assertEquals("Members' Gift Month", ui.text(R.id.promotion_detail_title));
		assertEquals(View.GONE, ui.v(R.id.promotion_detail_submit).getVisibility());
		assertEquals(View.GONE, ui.v(R.id.promotion_detail_sharefb).getVisibility());
	}

	@Test
	public void sharePromotionOnFacebookAfterLogin() {
		ui.start(null, null);
		promotion(0);
		ui.tap(ui.v(R.id.promotion_detail_sharefb));
		// A share while signed out goes to login first, so the second tap below is the one that
		// publishes.
		assertTrue(app.front() instanceof LoginActivity);
		ui.login("ben@example.com", "Ben12345");
		ui.facebook();
		ui.tap(ui.v(R.id.promotion_detail_sharefb));
		// ui.lastFeed is the newest Feed recorded by the Facebook library, and the link is the
		// promotion's detail image.
		assertEquals("Winter Hydration Week", ui.lastFeed().name);
		assertEquals("Free cleanser with every Hydra Serum.", ui.lastFeed().description);
		assertTrue(ui.lastFeed().link.endsWith("img/promo-pr1-detail.jpg"));
	}
}
