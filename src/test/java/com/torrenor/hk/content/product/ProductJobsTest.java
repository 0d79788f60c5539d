/*
 * Walks the product side of the app from launch under Robolectric: home shelves, hero products,
 * the catalogue with its filter and sort, product details, wish list, sharing and comments. Small
 * helpers turn each step into a tap plus a settle, find views in the front fragment before the
 * activity or dialog, and read state back from shown dialogs, adapters, the web view client and
 * Facebook's published feeds. Some tests rewrite the cached JSON in shared preferences to put the
 * app into cases its normal data lacks. The facebook helper sets global state, so the @After
 * method clears it after every test.
 */
package com.torrenor.hk.content.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.facebook.Session;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Feed;
import com.torrenor.hk.AppDriver;
import com.torrenor.hk.CacheManager;
import com.torrenor.hk.R;
import com.torrenor.hk.content.login.LoginActivity;
import com.torrenor.hk.helper.view.MTELChoiceSpinner;
import com.torrenor.hk.helper.view.StarRatingView;
import com.torrenor.hk.helper.view.YoutubeView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Home shelves, hero products, catalogue and product details, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ProductJobsTest {
	/**
	 * JUnit builds a new instance per test, so each test has its own driver.
	 */
	@Rule
	public final AppDriver app = new AppDriver();

	@After
	public void noFacebook() {
		// The system property and the active session outlive a test, so they are cleared here;
		// otherwise a test that called facebook() would leave an account signed in for the next
		// test.
		System.clearProperty("fb.id");
		Session.setActiveSession(null);
	}

	/** From the launcher into the app as a guest (null) or a member; the ad is closed. */
	void start(String email, String pw) {
		app.launch();
		if (email == null)
			app.click(R.id.member_login_loginguest);
		else
			login(email, pw);
		// Any dialog in front right after entering is treated as the ad and closed with its cancel
		// button.
		if (AppDriver.dialog() != null)
			app.click(R.id.ad_cancel);
	}

	void login(String email, String pw) {
		app.type(R.id.member_login_email, email);
		app.type(R.id.member_login_password, pw);
		app.click(R.id.member_login_login);
	}

	/** The Facebook app on the phone and a Facebook account to sign in with. */
	void facebook() {
		// Registering a package under the Facebook app's name with the package manager shadow
		// makes the app find it installed; the property set next is what noFacebook clears.
		PackageInfo fb = new PackageInfo();
		fb.packageName = "com.facebook.katana";
		shadowOf(app.front().getPackageManager()).installPackage(fb);
		System.setProperty("fb.id", "1000000001");
	}

	Feed lastFeed() {
		// The newest feed is the last one published; with nothing published the index is -1.
		return SimpleFacebook.PUBLISHED.get(SimpleFacebook.PUBLISHED.size() - 1);
	}

	/** Messages of the alerts showing. */
	String alerts() {
		String all = "";
		// getShownDialogs also keeps dialogs that have since closed, so only those still showing
		// are counted. Each message is followed by "|": alerts "A" and "B" give "A|B|", and
		// callers only test contains.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog)
				all += shadowOf((AlertDialog) d).getMessage() + "|";
		return all;
	}

	Fragment top() {
		// Gives null when the front activity has no support fragment manager, and also when
		// nothing sits in the main container.
		return app.front() instanceof FragmentActivity
				? ((FragmentActivity) app.front()).getSupportFragmentManager().findFragmentById(R.id.main) : null;
	}

	/** A view of the screen in front: in the top fragment first, else in the activity or dialog. */
	<T extends View> T v(int id) {
		// The fragment's view is searched first, so an id that occurs in both the fragment and the
		// activity resolves to the fragment's view.
		View found = top() == null ? null : top().getView().findViewById(id);
		return found != null ? (T) found : (T) app.view(id);
	}

	String text(int id) {
		return ((TextView) v(id)).getText().toString();
	}

	void tap(View view) {
		view.performClick();
		// Settling after the click runs the work the click posted before the caller asserts
		// anything.
		app.settle();
	}

	/** Row i of a list or grid, as its adapter builds it. */
	View row(int list, int i) {
		AdapterView<?> view = v(list);
		// The row is built fresh by the adapter with no view to reuse, so rows that are off screen
		// can be read and clicked; the row is not attached to the list.
		return view.getAdapter().getView(i, null, view);
	}

	/** Picks item i from a choice spinner's list. */
	void choose(MTELChoiceSpinner spinner, int i) {
		// The click opens the spinner's alert first, so an item can then be picked from its list
		// through the shadow.
		spinner.performClick();
		shadowOf(spinner.alert).clickOnItem(i);
		app.settle();
	}

	static boolean hasVideo(View view) {
		boolean found = view instanceof YoutubeView;
		// The loop only runs for view groups, so the search checks the view itself and then each
		// child, depth first.
		for (int c = 0; view instanceof ViewGroup && c < ((ViewGroup) view).getChildCount(); c++)
			found |= hasVideo(((ViewGroup) view).getChildAt(c));
		return found;
	}

	/** Swipes a home shelf until item i is near and taps its banner. */
	void banner(int pager, int i) {
		ViewPager shelf = v(pager);
		// A ViewPager keeps only a few pages as children at a time. Each round looks among them,
		// then moves the current item on by three. The four rounds look near offsets 0, 3, 6 and 9
		// from the start, and after that the test fails.
		for (int swipes = 0; swipes < 4; swipes++) {
			for (int c = 0; c < shelf.getChildCount(); c++) {
				View image = shelf.getChildAt(c).findViewById(R.id.landing_viewpager_item_image);
				// Integer.valueOf(i).equals gives false for a null or non-Integer tag instead of
				// throwing.
				if (Integer.valueOf(i).equals(image.getTag())) {
					tap(image);
					return;
				}
			}
			shelf.setCurrentItem(shelf.getCurrentItem() + 3);
			app.settle();
		}
		throw new AssertionError("no banner " + i);
	}

	/** Opens the catalogue tab and lets its one-second poll of the product list run. */
	void catalogue() {
		app.click(R.id.bottombar_tab5);
		// Idling the main looper for a second lets the tab's poll fire once, and the settle runs
		// what that poll posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		app.settle();
	}

	String names() {
		String all = "";
		// Each name is followed by a comma, so three products give "A,B,C," and an empty list
		// gives "", which is why the expected strings end in a comma.
		for (int i = 0; i < ((AdapterView<?>) v(R.id.skincareproduct_list)).getAdapter().getCount(); i++)
			all += ((TextView) row(R.id.skincareproduct_list, i).findViewById(R.id.skincareproduct_item_productname_en)).getText() + ",";
		return all;
	}

	/** Opens the catalogue tile of the product named. */
	void product(String name) {
		catalogue();
		// split drops the trailing empty string after the last comma, so indexOf returns the
		// tile's position in the adapter.
		tap(row(R.id.skincareproduct_list, java.util.Arrays.asList(names().split(",")).indexOf(name)));
	}

	WebView web() {
		return v(R.id.HeroProduct_webView);
	}

	/** A link tapped in the page the in-app browser shows. */
	void link(String url) {
		shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), url);
		app.settle();
	}

	String web(String page) {
		// String.replace swaps every "fw/" in the server's URL for "web/" plus the page, so a URL
		// ending "fw/" with page "shop" ends "web/shop".
		return AppDriver.server.fwUrl().replace("fw/", "web/" + page);
	}

	/** Changes a text in the app's cached data, as another answer of the server could have it. */
	void cache(String key, String from, String to) {
		SharedPreferences data = app.front().getSharedPreferences("TORRENOR_DATA", 0);
		// The text is checked to be present first, so changed cache data fails here instead of
		// leaving the cache as it was.
		assertTrue(data.getString(key, "").contains(from));
		// commit writes at once, so the next screen reads the edited value; every match of the
		// text is replaced.
		data.edit().putString(key, data.getString(key, "").replace(from, to)).commit();
	}

	@Test
	public void homeShelvesOpenTheirTargets() {
		start(null, null);
		assertTrue(top() instanceof LandingFragment);
		banner(R.id.vpProdShelf, 5);
		// Shelf item 5 stands for a product the app cannot show, so only an alert appears.
		assertTrue(alerts().contains("This product is not available."));
		banner(R.id.vpProdShelf, 6);
		// Item 6 leaves the app: the shop page goes out as an external intent, which the driver
		// records.
		assertEquals(web("shop"), app.external.get(0).getDataString());
		banner(R.id.vpProdShelf, 0);
		assertEquals("Foam Cleanser", text(R.id.product_details_productname_en));
		app.click(R.id.bottombar_tab1);
		banner(R.id.vpProdShelf, 2);
		assertEquals("Winter Hydration Week", text(R.id.promotion_detail_title));
		app.click(R.id.bottombar_tab1);
		banner(R.id.vpBeautyBoxShelf, 0);
		assertEquals("BeautyBoxMainPageFragment", top().getClass().getSimpleName());
		app.click(R.id.bottombar_tab1);
		int shown = ShadowDialog.getShownDialogs().size();
		banner(R.id.vpBeautyBoxShelf, 1);
		assertEquals("21", text(R.id.bb_share_num));
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size()); // one reviews page loads, once
		app.click(R.id.bottombar_tab1);
		// After leaving the beauty box page, no progress dialog may still be spinning.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d instanceof ProgressDialog && d.isShowing());
		banner(R.id.vpProdShelf, 1);
		assertTrue(top() instanceof SkinCareProductMainPageFragment);
		cache("ContentBeanJson", "\"BeautyBoxShelf\"", "\"\""); // no Beauty Box shelf
		app.click(R.id.bottombar_tab1);
		assertTrue(top() instanceof LandingFragment);
		banner(R.id.vpHeroProdShelf, 0); // hero shelf links go to Skin CV, which needs a login
		assertTrue(app.front() instanceof LoginActivity);
	}

	@Test
	public void inAppBrowserOpensWithTheMemberSessionAfterLogin() {
		start(null, null);
		banner(R.id.vpHeroProdShelf, 2);
		login("amy@example.com", "Amy12345");
		// The hero banner sends a guest to log in; after login the target opens in the in-app
		// browser through an sso ticket URL. That URL ends with the target page, encoded.
		app.until("the in-app browser", () -> top() instanceof LandingWebViewFragment);
		String url = shadowOf(web()).getLastLoadedUrl();
		assertTrue(url, url.startsWith(web("sso?ticket=")) && url.endsWith(Uri.encode(web("my-favourites"))));
	}

	@Test
	public void skinCvOpensAfterLoginAndSharesItsResult() {
		start(null, null);
		// after a screen over Main was opened and closed too
		app.click(R.id.btnMenu);
		app.click(R.id.right_drawer_9);
		// Finishing the settings activity returns to the main screen, where the tab is pressed
		// next.
		app.front().finish();
		app.settle();
		app.click(R.id.bottombar_tab3);
		login("amy@example.com", "Amy12345");
		app.until("the Skin CV page", () -> top() instanceof SkinCVWebViewFragment);
		assertTrue(shadowOf(web()).getLastLoadedUrl().endsWith(Uri.encode(web("skincv"))));
		link("neodermapp://Facebook_SkinCVResult");
		// Without the Facebook package installed, the share link only shows the install alert.
		assertTrue(alerts().contains("Please install the Facebook app first."));
		facebook();
		link("neodermapp://Facebook_SkinCVBookingRecord");
		assertEquals("I booked my Skin CV test", lastFeed().name);
		assertTrue(lastFeed().picture.endsWith("img/skincv-share.jpg"));
		link("neodermapp://Facebook_SkinCVResult");
		assertEquals("My Skin CV result", lastFeed().name);
		assertTrue(lastFeed().link.endsWith("web/skincv/result"));
		// a Skin CV page cached without content: nothing is shared
		int shared = SimpleFacebook.PUBLISHED.size();
		// The content cache is replaced by a single SkinCV page entry with an empty content list;
		// the feed count shows that the next share link publishes nothing.
		CacheManager.saveContent(app.front(), "[{\"moduleType\":\"SkinCV\",\"itemType\":\"SkinCVPage\",\"content\":[]}]");
		link("neodermapp://Facebook_SkinCVResult");
		assertEquals(shared, SimpleFacebook.PUBLISHED.size());
	}

	@Test
	public void heroProductsFromADeepLink() {
		// A view intent on the app's scheme opens the hero product page directly on launch.
		app.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("neodermapp://HeroProductHomePage")));
		assertTrue(top() instanceof HeroProductMainPageFragment);
		assertEquals("Retired Toner", text(R.id.heroproduct_3_productname_en));
		app.click(R.id.heroproduct_mainpage_row3);
		assertTrue(alerts().contains("This product is not available."));
		app.click(R.id.heroproduct_mainpage_row1);
		assertEquals("50ml", text(R.id.product_details_description_volume));
		assertEquals("HK$560", text(R.id.product_details_description_price));
	}

	@Test
	public void catalogueShowsWhatMembersMaySeeAndOpensATile() {
		start(null, null);
		catalogue();
		// A guest's list in popularity order; the staff test below shows one more product, so the
		// list depends on who is signed in.
		assertEquals("Hydra Serum,Foam Cleanser,Eye Cream,Body Lotion,Sun Shield SPF50,", names());
		tap(row(R.id.skincareproduct_list, 2));
		assertTrue(top() instanceof ProductDetailsFragment);
		assertEquals("Eye Cream", text(R.id.product_details_productname_en));
	}

	/** A catalogue left empty by a failed load is loaded again, and shown once it has come. */
	@Test
	public void emptyCatalogueLoadsAgain() {
		start(null, null);
		// Clearing the cached product list makes the catalogue's load come up empty, and that
		// shows the load-failed alert.
		CacheManager.clearProductPacking(app.front());
		catalogue();
		assertTrue(alerts().contains("The product list could not be loaded."));
		// The alert's positive button loads the list again; the names check shows that the
		// reloaded list is displayed.
		tap(((AlertDialog) AppDriver.dialog()).getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(names().contains("Body Lotion"));
	}

	@Test
	public void staffSeeStaffProductsAndTheirPrice() {
		start("sam@example.com", "Sam12345");
		catalogue();
		assertEquals("Hydra Serum,Foam Cleanser,Eye Cream,Body Lotion,Sun Shield SPF50,Night Mask,", names());
		View tile = row(R.id.skincareproduct_list, 0);
		// For staff the tile's display price is the staff price, and the normal price is struck
		// through, as the paint flag bit shows.
		assertEquals("HK$190", ((TextView) tile.findViewById(R.id.skincareproduct_item_display_price)).getText());
		assertTrue((((TextView) tile.findViewById(R.id.skincareproduct_item_price)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
	}

	/** Sets the filter's function, skin, brand and sort spinners (-1 leaves one) and confirms. */
	void filter(int... picks) {
		app.click(R.id.skincareproduct_filter);
		Dialog d = AppDriver.dialog();
		int[] ids = { R.id.skincareproduct_filter_dialog_function, R.id.skincareproduct_filter_dialog_skin,
				R.id.skincareproduct_filter_dialog_brand, R.id.skincareproduct_filter_dialog_sort };
		// picks must hold at least four values, one per spinner in the order of ids; a negative
		// value leaves that spinner as it is.
		for (int k = 0; k < 4; k++)
			if (picks[k] >= 0)
				choose((MTELChoiceSpinner) d.findViewById(ids[k]), picks[k]);
		tap(d.findViewById(R.id.skincareproduct_filter_dialog_submit));
	}

	@Test
	public void filterAndSortTheCatalogue() {
		start(null, null);
		catalogue();
		filter(-1, 1, -1, 2); // dry skin (one of a product's several), low to high by member price
		assertEquals("Sun Shield SPF50,Body Lotion,Hydra Serum,", names());
		filter(-1, -1, -1, 1); // high to low
		assertEquals("Hydra Serum,Body Lotion,Sun Shield SPF50,", names());
		filter(-1, -1, -1, 0); // most popular keeps the server's order: most sold first
		assertEquals("Hydra Serum,Body Lotion,Sun Shield SPF50,", names());
		app.click(R.id.skincareproduct_filter);
		// Clear resets all four spinners, and submitting then gives the full list in popularity
		// order.
		tap(AppDriver.dialog().findViewById(R.id.skincareproduct_filter_dialog_clear));
		tap(AppDriver.dialog().findViewById(R.id.skincareproduct_filter_dialog_submit));
		assertEquals("Hydra Serum,Foam Cleanser,Eye Cream,Body Lotion,Sun Shield SPF50,", names()); // all, most popular
		filter(6, -1, 1, -1); // dry-skin sun protection by Aurelle
		// An empty result shows an alert and leaves the list empty.
		assertTrue(alerts().contains("No product matches your choice."));
		assertEquals("", names());
	}

	@Test
	public void detailsWithMediaGuideAndVolumes() {
		start(null, null);
		product("Hydra Serum");
		assertEquals("Aurelle", text(R.id.product_details_brandname));
		assertEquals("30ml", text(R.id.product_details_description_volume));
		assertEquals("HK$380", text(R.id.product_details_description_price));
		// The media pager has three pages, and a YouTube view sits somewhere in its view tree.
		assertEquals(3, ((ViewPager) v(R.id.product_details_description_viewpager)).getAdapter().getCount());
		assertTrue(hasVideo(v(R.id.product_details_description_viewpager)));
		tap(v(R.id.product_details_description_readguide));
		assertEquals(3, ((ViewPager) v(R.id.product_details_guide_viewpager)).getAdapter().getCount());
		assertTrue(app.screen().contains("[Step 1]"));
		app.front().onBackPressed();
		// Picking the second volume changes the volume and the price together and hides the guide
		// link.
		choose((MTELChoiceSpinner) v(R.id.product_details_description_volume), 1);
		assertEquals("50ml", text(R.id.product_details_description_volume));
		assertEquals("HK$560", text(R.id.product_details_description_price));
		assertEquals(View.GONE, v(R.id.product_details_description_readguide).getVisibility());
	}

	@Test
	public void regimenVariantFromAPageLink() {
		start("amy@example.com", "Amy12345");
		banner(R.id.vpHeroProdShelf, 2);
		// An unknown product id only raises an alert; a known product and package open the regimen
		// view on that package's volume, without the recommended tab.
		link("neodermapp://Regimentproduct?productId=P999&packageId=P999-1");
		assertTrue(alerts().contains("This product is not available."));
		link("neodermapp://Regimentproduct?productId=P002&packageId=P002-200");
		assertTrue(top() instanceof RegimentFragment);
		assertEquals("200ml", text(R.id.product_details_description_volume));
		assertEquals(View.GONE, v(R.id.product_details_tab_recommended).getVisibility());
	}

	@Test
	public void wishListAddAndRemove() {
		start("ben@example.com", "Ben12345");
		product("Foam Cleanser");
		View heart = v(R.id.product_details_description_addfav);
		// Each tap on the heart flips its selected state; the first tap also confirms with an
		// alert.
		assertFalse(heart.isSelected());
		tap(heart);
		assertTrue(alerts().contains("Added to your wish list."));
		assertTrue(heart.isSelected());
		tap(heart);
		assertFalse(heart.isSelected());
	}

	@Test
	public void wishListAndLikeOfAGuest() {
		start(null, null);
		product("Foam Cleanser");
		// A guest's tap is refused with a login alert, and the heart stays unselected.
		tap(v(R.id.product_details_description_addfav));
		assertTrue(alerts().contains("Please log in first."));
		assertFalse(v(R.id.product_details_description_addfav).isSelected());
		View like = v(R.id.product_details_likeView);
		// The like view's private objectId is read through reflection; it is the shop URL built
		// from brand, product id and package id.
		assertEquals("http://shop.example/Shop/Brand/Velisse/All/Product/P002/P002-100", ReflectionHelpers.getField(like, "objectId"));
		// Tapping the inner child of the like view sends no intent out of the app for a guest.
		tap(((ViewGroup) ((ViewGroup) like).getChildAt(0)).getChildAt(0));
		assertTrue(app.external.isEmpty());
	}

	void share(int button) {
		tap(v(R.id.product_details_description_share));
		// In the share dialog the positive button mails, the negative one goes to WhatsApp and the
		// neutral one to Facebook.
		tap(((AlertDialog) AppDriver.dialog()).getButton(button));
	}

	Intent sent() {
		// A chooser intent carries the real intent in EXTRA_INTENT, so the mail and WhatsApp
		// intents are unwrapped from the last one sent.
		return app.external.get(app.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void shareByMailWhatsAppAndFacebookUnlocksTheBeautyBoxPacking() {
		start(null, null);
		cache("productPackingBeanJson", "\"is_product_hero\":\"Y\",\"unit\":\"30ml\"", "\"unit\":\"30ml\""); // Hydra Serum 30ml has no hero flag
		product("Hydra Serum");
		String link = "http://shop.example/Shop/Brand/Aurelle/All/Product/P001/P001-30";
		share(AlertDialog.BUTTON_POSITIVE);
		assertEquals("mailto:", sent().getDataString());
		assertTrue(sent().getStringExtra(Intent.EXTRA_TEXT).endsWith("Hydra Boost Serum\n\n" + link));
		share(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("com.whatsapp", sent().getPackage());
		share(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(alerts().contains("Please install the Facebook app first."));
		facebook();
		share(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Have a look at this product.", lastFeed().name);
		assertEquals(link, lastFeed().link);
		// Once the Facebook share succeeds, the volume spinner shows the Beauty Box packing that
		// the share unlocks.
		assertEquals("10ml Beauty Box special", text(R.id.product_details_description_volume));
	}

	@Test
	public void beautyBoxShelfSharesAndUnlocks() {
		start(null, null);
		banner(R.id.vpBeautyBoxShelf, 4);
		// The first tap on the shelf item only asks for the Facebook app; after it is installed,
		// the same item shares the product and unlocks its packing.
		assertTrue(alerts().contains("Please install the Facebook app first."));
		facebook();
		banner(R.id.vpBeautyBoxShelf, 4);
		assertTrue(lastFeed().link.endsWith("/P001/P001-30"));
		assertEquals("10ml Beauty Box special", text(R.id.product_details_description_volume));
	}

	@Test
	public void readCommentsButAddingNeedsALogin() {
		start(null, null);
		product("Hydra Serum");
		tap(v(R.id.product_details_tab_comment));
		// The comment tab shows the total count, and its first row is the newest comment.
		assertEquals("12", text(R.id.product_details_comment_num));
		View newest = row(R.id.product_details_comment_listview, 0);
		assertEquals("Helen", ((TextView) newest.findViewById(R.id.product_details_comment_item_name)).getText());
		assertEquals("Helped my dry patches.", ((TextView) newest.findViewById(R.id.product_details_comment_item_content)).getText());
		tap(v(R.id.product_details_comment_addcomment));
		assertTrue(alerts().contains("Please log in first."));
	}

	@Test
	public void writeARatingAndComment() {
		start("amy@example.com", "Amy12345");
		product("Eye Cream");
		tap(v(R.id.product_details_tab_comment));
		tap(v(R.id.product_details_comment_addcomment));
		// The name comes prefilled for a member and can be changed before submitting.
		assertEquals("Amy", text(R.id.product_details_addcomment_name));
		app.type(R.id.product_details_addcomment_name, "");
		// Submitting checks the name first and then the comment, each with its own alert, so both
		// empty fields are tried in that order.
		tap(v(R.id.product_details_addcomment_submit));
		assertTrue(alerts().contains("Please enter your name."));
		app.type(R.id.product_details_addcomment_name, "Amy W");
		tap(v(R.id.product_details_addcomment_submit));
		assertTrue(alerts().contains("Please write your comment."));
		app.type(R.id.product_details_addcomment_content, "Calms my eyes & skin 100%");
		// Tapping the fourth star child, index 3, sets a rating of four, as the new row's star
		// count shows.
		tap(((StarRatingView) v(R.id.product_details_addcomment_rating)).getChildAt(3));
		tap(v(R.id.product_details_addcomment_submit));
		assertTrue(alerts().contains("Done."));
		// After the submit the count and the first row show the new comment.
		assertEquals("2", text(R.id.product_details_comment_num));
		View mine = row(R.id.product_details_comment_listview, 0);
		assertEquals("Amy W", ((TextView) mine.findViewById(R.id.product_details_comment_item_name)).getText());
		assertEquals("Calms my eyes & skin 100%", ((TextView) mine.findViewById(R.id.product_details_comment_item_content)).getText());
		assertEquals(4, ((StarRatingView) mine.findViewById(R.id.product_details_comment_item_rating)).getNumStars());
	}

	@Test
	public void relatedProductsSkipMissingAndMalformedEntries() {
		start(null, null);
		cache("productPackingBeanJson", "\"is_product_hero\":\"N\",\"unit\":\"250ml\"", "\"unit\":\"250ml\""); // Body Lotion has no hero flag
		new ProductDetailsRecommendedView(app.front()).thumbnail1.performClick(); // a tap before the list comes does nothing
		product("Foam Cleanser");
		tap(v(R.id.product_details_tab_recommended));
		assertEquals("Hydra Serum", text(R.id.product_details_recommended_productname_en));
		// Tapping a thumbnail changes the recommended product shown; tapping the large image then
		// opens that product's details.
		tap(v(R.id.product_details_recommended_thumbnail2));
		assertEquals("Body Lotion", text(R.id.product_details_recommended_productname_en));
		tap(v(R.id.product_details_recommended_thumbnail3)); // P999 is not in the catalogue
		assertEquals("Body Lotion", text(R.id.product_details_recommended_productname_en));
		tap(v(R.id.product_details_recommended_image));
		assertEquals("Body Lotion", text(R.id.product_details_productname_en));
		app.click(R.id.bottombar_tab1);
		product("Eye Cream"); // "P004/P004-50,P002,P001/P001-50/x"
		tap(v(R.id.product_details_tab_recommended));
		assertEquals("Sun Shield SPF50", text(R.id.product_details_recommended_productname_en));
		// Tapping the second thumbnail leaves the first entry shown, so of this list only the
		// first entry is offered.
		tap(v(R.id.product_details_recommended_thumbnail2));
		assertEquals("Sun Shield SPF50", text(R.id.product_details_recommended_productname_en));
	}
}
