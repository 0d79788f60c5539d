/*
 * Robolectric tests that walk the Beauty Box tab through AppDriver. They cover the about page, FAQ
 * and order flow, referral sharing, the review feed with its paging and posting, the hero product
 * and treatment, and the subscription web page. A test may first have paid() mark a seed member's
 * subscription paid on the server; this must come before login(), which launches the app and signs
 * in as a guest or a member. Helpers read the screen (text, counter, main and sub fragments) and
 * close alerts through said() and button(). They also answer for other apps: intents sent out land
 * in app.external, and answer() returns a result to the front activity. Pages shown in the WebView
 * are fetched again with page() so that their links can be found and followed through the
 * WebViewClient.
 */
package com.torrenor.hk.content.beautybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.Session;
import com.google.gson.Gson;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Feed;
import com.torrenor.hk.AppDriver;
import com.torrenor.hk.CacheManager;
import com.torrenor.hk.R;
import com.torrenor.hk.TorrenorUtils;
import com.torrenor.hk.content.login.LoginActivity;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.content.product.ProductDetailsFragment;
import com.torrenor.hk.content.product.PromotionMainPageFragment;
import com.torrenor.hk.object.jsonbean.fw.BeautyBoxSubscriptionInfo;
import com.torrenor.hk.object.jsonbean.fw.BeautyBoxWOMFeed;
import com.torrenor.hk.object.jsonbean.fw.MemberInfo;
import com.torrenor.hk.object.jsonbean.mtel.GetContentResponse;
import com.torrenor.hk.stub.Payments;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** The Beauty Box jobs run from the app's start on the servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BeautyBoxJobsTest {
	@Rule
	public final AppDriver app = new AppDriver();

	@After
	public void signOutOfFacebook() {
		// Some tests set the fb.id system property and may open a Facebook session. System
		// properties and the active session live for the whole JVM, so both are cleared after
		// every test to keep them out of the next one.
		System.clearProperty("fb.id");
		Session.setActiveSession(null);
	}

	@Test
	public void aboutShowsSubscriberCounterLikeAndShopLink() {
		paid("amy@example.com");
		login(null, null);
		app.click(R.id.bottombar_tab2);
		assertEquals("Beauty Box", text(R.id.beautybox_main_title));
		// The payment taken before launch gives one subscriber, which reads as 0000001 across the
		// seven digit views.
		assertEquals("0000001", counter());
		// The like button's objectId is read by reflection.
		assertEquals("http://beautybrand.example/BeautyBox", ReflectionHelpers.getField(app.view(R.id.bb_about_likeview), "objectId"));
		app.click(R.id.bb_about_icon3);
		assertEquals("Pick up or home delivery", text(R.id.bb_about_sellingpoint));
		app.click(R.id.beautybox_main_transition_image);
		// The shop image sends a view intent out of the app, so last() holds its URL.
		assertEquals("http://shop.example/BeautyBox", last().getDataString());
		app.click(R.id.beautybox_about_toright);
		assertTrue(sub() instanceof BeautyBoxShareFragment);
	}

	@Test
	public void faqTermsAndOrderFlow() {
		login(null, null);
		app.click(R.id.bottombar_tab2);
		app.click(R.id.bb_about_question);
		assertTrue(app.html(R.id.bb_faq_webview).contains("When is my box sent?"));
		back();
		app.click(R.id.bb_about_tnc);
		assertEquals("<p>The plan renews monthly until you stop it.</p>", app.html(R.id.bb_faq_webview));
		back();
		app.click(R.id.bb_about_flow);
		// The flow pager has one page per step in the cached content: four here, and three after
		// the edit below.
		assertEquals(4, ((ViewPager) app.view(R.id.bb_flow_viewpager)).getAdapter().getCount());
		assertTrue(app.screen().contains("[Step 1] [Step 2]"));
		back();
		app.click(R.id.beautybox_main_order);
		app.click(R.id.beautybox_order_referral_step3);
		assertEquals("Step 3: you both get N$50.", text(R.id.beautybox_order_referral_stepcontent));
		app.click(R.id.beautybox_order_referral_tnc);
		assertTrue(app.html(R.id.bb_faq_webview).contains("first payment"));
		// content whose order flow has three steps and whose FAQ has a colour code and a percentage
		ArrayList<GetContentResponse> content = CacheManager.loadContent(app.front());
		for (GetContentResponse c : content)
			if ("BeautyBoxInfo".equals(c.itemType)) {
				// Removing index 3 drops the fourth step, leaving three. The FAQ is replaced with
				// HTML holding a colour code and a percent sign, to check that it reaches the
				// WebView unchanged.
				c.subscriptionFlow.remove(3);
				c.content.get(0).faq = "<p style=\"color:#a88765\">100% natural</p>";
			}
		// Saving the edited list as JSON replaces the cached content. The test expects that
		// switching tabs away and back shows the edited content.
		CacheManager.saveContent(app.front(), new Gson().toJson(content));
		app.click(R.id.bottombar_tab1);
		app.click(R.id.bottombar_tab2);
		app.click(R.id.bb_about_question);
		assertEquals("<p style=\"color:#a88765\">100% natural</p>", app.html(R.id.bb_faq_webview));
		back();
		app.click(R.id.bb_about_flow);
		assertEquals(3, ((ViewPager) app.view(R.id.bb_flow_viewpager)).getAdapter().getCount());
	}

	@Test
	public void referFriendsAfterLoggingIn() {
		paid("ben@example.com");
		login(null, null);
		app.click(R.id.bottombar_tab2);
		// As a guest, the Facebook share opens the login screen first.
		app.click(R.id.bb_about_sharefb);
		assertTrue(app.front() instanceof LoginActivity);
		enter("ben@example.com", "Ben12345");
		String bb = "I love my Beauty Box! Join with my reference number BB1002 and get a welcome gift.";
		String link = "http://shop.example/BeautyBox?ref=BB1002";
		app.click(R.id.bb_about_sharefb);
		// The neutral button of the share dialog chooses Facebook. With no Facebook app installed,
		// an alert says so.
		button(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(app.front().getString(R.string.no_facebook_installed), said());
		// Installing the package and setting fb.id lets the share go through.
		// SimpleFacebook.PUBLISHED keeps each posted feed, newest last.
		shadowOf(app.front().getPackageManager()).installPackage(pkg("com.facebook.katana"));
		System.setProperty("fb.id", "1000000002");
		app.click(R.id.bb_about_sharefb);
		button(DialogInterface.BUTTON_NEUTRAL);
		Feed feed = SimpleFacebook.PUBLISHED.get(SimpleFacebook.PUBLISHED.size() - 1);
		// The text and the link both carry the member's own reference number, BB1002.
		assertEquals(bb + "|" + link, feed.description + "|" + feed.link);
		app.click(R.id.beautybox_main_order);
		app.click(R.id.beautybox_order_referral_facebook_share);
		// The positive button chooses email. With no account on the device, an alert asks to set
		// one up.
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.front().getString(R.string.setup_email_address), said());
		shadowOf(AccountManager.get(app.front())).addAccount(new Account("ben@example.com", "com.google"));
		app.click(R.id.beautybox_order_referral_facebook_share);
		button(DialogInterface.BUTTON_POSITIVE);
		// The intent sent out wraps the mail intent in EXTRA_INTENT. Its text joins the message
		// and the link with a blank line.
		Intent mail = last().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:|" + bb + "\n\n" + link, mail.getDataString() + "|" + mail.getStringExtra(Intent.EXTRA_TEXT));
		app.click(R.id.beautybox_order_referral_facebook_share);
		// The negative button sends the same text to the com.whatsapp package.
		button(DialogInterface.BUTTON_NEGATIVE);
		Intent whatsApp = last().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.whatsapp|" + bb + "\n\n" + link, whatsApp.getPackage() + "|" + whatsApp.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareMessageAndLinkFollowTier() {
		paid("amy@example.com");
		login("amy@example.com", "Amy12345");
		String bb = "I love my Beauty Box! Join with my reference number BB1001 and get a welcome gift.";
		String plain = "Discover the Beauty Box: a box of skin care picked for you every month.|http://shop.example/BeautyBox";
		// An active subscriber with a referral id gets the referral message and a link ending in
		// ?ref= with that id.
		assertEquals(bb + "|http://shop.example/BeautyBox?ref=BB1001", share());
		BeautyBoxSubscriptionInfo bbInfo = LoginManager.getBBInfo(app.front());
		// Changing the plan mode alone keeps the referral share.
		bbInfo.subscribe_mode = "SUB1M120";
		LoginManager.updateBBInfo(app.front(), bbInfo);
		assertEquals(bb + "|http://shop.example/BeautyBox?ref=BB1001", share());
		// Statuses S, W and N each fall back to the plain share. The status is passed as the
		// assertion message so that a failure names it.
		for (String status : new String[] { "S", "W", "N" }) {
			bbInfo.subscription_status = status;
			LoginManager.updateBBInfo(app.front(), bbInfo);
			assertEquals(status, plain, share());
		}
		// With the status back at A, an empty referral_id alone gives the plain share, and so does
		// being logged out.
		bbInfo.subscription_status = "A";
		LoginManager.updateBBInfo(app.front(), bbInfo);
		MemberInfo member = LoginManager.getMemberInfo(app.front());
		member.referral_id = "";
		LoginManager.updateMemberInfo(app.front(), member);
		assertEquals(plain, share());
		LoginManager.logout(app.front());
		assertEquals(plain, share());
	}

	@Test
	public void reviewsFeedPagesAndShares() {
		login(null, null);
		app.click(R.id.bottombar_tab2);
		app.click(R.id.beautybox_main_share);
		// The count shows 21 reviews while the grid has loaded only the first page of 10.
		assertEquals("21", text(R.id.bb_share_num));
		GridView grid = app.view(R.id.bb_share_gridview);
		assertEquals(10, grid.getAdapter().getCount());
		assertTrue(app.screen().contains("[Amy] [" + AppDriver.day(11) + "] [Lovely texture, absorbs fast.]"));
		shadowOf(app.front().getPackageManager()).installPackage(pkg("com.facebook.katana"));
		System.setProperty("fb.id", "1000000009");
		// Shares the first two reviews: the first has a page URL and the second has none.
		grid.getChildAt(0).findViewById(R.id.beautybox_share_item_share).performClick();
		grid.getChildAt(1).findViewById(R.id.beautybox_share_item_share).performClick();
		app.settle();
		int n = SimpleFacebook.PUBLISHED.size();
		Feed withUrl = SimpleFacebook.PUBLISHED.get(n - 2), withoutUrl = SimpleFacebook.PUBLISHED.get(n - 1);
		// The review's link is the fw base URL with fw/ replaced by web/wom/W001.
		assertEquals("Amy|Lovely texture, absorbs fast.|" + AppDriver.server.fwUrl().replace("fw/", "web/wom/W001"),
				withUrl.name + "|" + withUrl.description + "|" + withUrl.link);
		// Without a URL, the share uses an empty name, a default text and the shop link.
		assertEquals("|Have a look at my Beauty Box.|http://shop.example/BeautyBox", withoutUrl.name + "|" + withoutUrl.description + "|" + withoutUrl.link);
		View readAll = grid.getChildAt(0).findViewById(R.id.beautybox_share_item_readall);
		// Read-all shows only for the review that has a URL, and it opens that URL outside the
		// app.
		assertTrue(readAll.isShown() && !grid.getChildAt(1).findViewById(R.id.beautybox_share_item_readall).isShown());
		readAll.performClick();
		app.settle();
		assertEquals(withUrl.link, last().getDataString());
		// Each scroll to the last row loads one more page: 10 rows, then 20, then 21 when the last
		// page holds one.
		scroll(grid);
		assertEquals(20, grid.getAdapter().getCount());
		scroll(grid);
		assertEquals(21, grid.getAdapter().getCount());
		app.click(R.id.bb_share_addcomment);
		// A guest who tries to add a review gets the login prompt and stays on the feed.
		assertEquals(app.front().getString(R.string.require_login), said());
		assertTrue(sub() instanceof BeautyBoxShareFragment);
	}

	@Test
	public void pagingStopsAfterEmptyPage() {
		login("ben@example.com", "Ben12345");
		app.click(R.id.bottombar_tab2);
		app.click(R.id.beautybox_main_share);
		GridView grid = app.view(R.id.bb_share_gridview);
		scroll(grid);
		scroll(grid);
		// After two scrolls all 21 reviews are loaded. asked counts the loading dialogs shown so
		// far.
		int asked = pagesAsked();
		// The third scroll asks once more, gets an empty page and adds no rows.
		scroll(grid);
		assertEquals(21, grid.getAdapter().getCount());
		assertEquals(asked + 1, pagesAsked());
		// After the empty page, further scrolls ask for nothing.
		scroll(grid);
		scroll(grid);
		assertEquals(asked + 1, pagesAsked());
	}

	@Test
	public void postReviewWithGalleryPhoto() throws Exception {
		login("amy@example.com", "Amy12345");
		app.click(R.id.bottombar_tab2);
		app.click(R.id.beautybox_main_share);
		app.click(R.id.bb_share_addcomment);
		// The name field starts with the member's nickname.
		assertEquals("Amy", text(R.id.bb_share_addcomment_name));
		// Submit checks the text before the image, so each alert names the first missing field.
		app.click(R.id.bb_share_addcomment_submit);
		assertEquals(app.front().getString(R.string.bb_share_input_content), said());
		app.type(R.id.bb_share_addcomment_content, "Glowing after a week #glow");
		app.click(R.id.bb_share_addcomment_submit);
		assertEquals(app.front().getString(R.string.bb_share_input_image), said());
		app.click(R.id.bb_share_choosepic);
		// The positive button picks from the gallery with ACTION_PICK.
		button(DialogInterface.BUTTON_POSITIVE);
		Intent pick = last();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// the gallery holds the photo in the media store and answers with its content Uri
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "glow.jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// The inserted row gets a DATA path. The test writes an 800x600 JPEG there so the app can
		// decode the file behind the Uri.
		Uri photo = app.front().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Cursor c = app.front().getContentResolver().query(photo, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		c.moveToFirst();
		File file = new File(c.getString(0));
		c.close();
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", file);
		answer(pick, new Intent().setData(photo));
		// Cancelling the picture clears it, so submit asks for an image again.
		app.click(R.id.bb_share_cancelpic);
		app.click(R.id.bb_share_addcomment_submit);
		assertEquals(app.front().getString(R.string.bb_share_input_image), said());
		app.click(R.id.bb_share_choosepic);
		button(DialogInterface.BUTTON_POSITIVE);
		answer(last(), new Intent().setData(photo));
		// a photo gone from the gallery since: its query finds no row, and the photo chosen stays
		app.click(R.id.bb_share_choosepic);
		button(DialogInterface.BUTTON_POSITIVE);
		// Id 999 was never inserted, so the query for this Uri returns no row.
		answer(last(), new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 999)));
		app.click(R.id.bb_share_addcomment_submit);
		assertEquals(app.front().getString(R.string.success), said());
		assertEquals("22", text(R.id.bb_share_num));
		// The 800x600 photo arrives scaled to 512x384, keeping its 4:3 shape, and the count goes
		// from 21 to 22.
		assertEquals("Amy|Glowing after a week #glow|512x384", posted());
	}

	@Test
	public void postReviewWithCameraPhoto() throws Exception {
		login("ben@example.com", "Ben12345");
		app.click(R.id.bottombar_tab2);
		app.click(R.id.beautybox_main_share);
		app.click(R.id.bb_share_addcomment);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = camera.activityInfo.name = "camera";
		// Registers an activity for ACTION_IMAGE_CAPTURE so the app finds a camera to start.
		shadowOf(app.front().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		app.click(R.id.bb_share_choosepic);
		// The negative button starts the camera.
		button(DialogInterface.BUTTON_NEGATIVE);
		Intent shot = last();
		// the camera reports a photo but wrote none, which decodes to no bitmap as on a phone: nothing is chosen
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		answer(shot, null);
		// The file written to the EXTRA_OUTPUT path the app asked for is 2000x1000. It is posted
		// at 1024x512, keeping the 2:1 shape.
		ImageIO.write(new BufferedImage(2000, 1000, BufferedImage.TYPE_INT_RGB), "jpg",
				new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		answer(shot, null);
		// With the name cleared, submit asks for a name.
		app.type(R.id.bb_share_addcomment_name, "");
		app.type(R.id.bb_share_addcomment_content, "Box of the month, love it");
		app.click(R.id.bb_share_addcomment_submit);
		assertEquals(app.front().getString(R.string.bb_share_input_name), said());
		app.type(R.id.bb_share_addcomment_name, "Ben W");
		app.click(R.id.bb_share_addcomment_submit);
		assertEquals(app.front().getString(R.string.success), said());
		assertEquals("Ben W|Box of the month, love it|1024x512", posted());
	}

	@Test
	public void heroProduct() {
		login(null, null);
		app.click(R.id.bottombar_tab2);
		app.click(R.id.beautybox_main_bestselling);
		assertEquals("Hero product|December hero|Hydra Serum", text(R.id.beautybox_main_title) + "|"
				+ text(R.id.beautybox_hero_product_title) + "|" + text(R.id.beautybox_hero_product_subtitle));
		// The grid holds the three hero products.
		assertEquals(3, ((GridView) app.view(R.id.beautybox_hero_product_gridview)).getAdapter().getCount());
		app.click(R.id.beautybox_hero_product_treatment);
		assertTrue(sub() instanceof BeautyBoxHeroTreatmentFragment);
		// a push "12" tapped on the phone opens it too
		app.click(R.id.bottombar_tab1);
		app.launch(new Intent().putExtra("ToAppPage", "12"));
		assertTrue(sub() instanceof BeautyBoxHeroProductFragment);
	}

	@Test
	public void heroTreatmentForGuestAndSubscriber() throws Exception {
		paid("amy@example.com");
		login(null, null);
		app.click(R.id.bottombar_tab2);
		app.click(R.id.beautybox_main_bestselling);
		app.click(R.id.beautybox_hero_product_treatment);
		assertEquals("Hero treatment", text(R.id.beautybox_hero_treatment_title));
		// A guest who taps try gets the login alert.
		app.click(R.id.beautybox_hero_treatment_try);
		assertEquals("Please log in first.", said());
		// After logging in through buy now, the same page shows the treatment for the member's
		// plan.
		app.click(R.id.beautybox_main_buynow);
		enter("amy@example.com", "Amy12345");
		app.click(R.id.beautybox_main_bestselling);
		app.click(R.id.beautybox_hero_product_treatment);
		assertEquals("Hydra Lift Facial", text(R.id.beautybox_hero_treatment_title));
		app.click(R.id.beautybox_hero_treatment_try);
		// follow() taps the TR180 link and returns the page it led to. The server also mails the
		// member about the sign-up.
		assertTrue(follow("TR180").contains("You are signed up for Hydra Lift Facial."));
		assertTrue(AppDriver.server.lastMail("amy@example.com").contains("Hydra Lift Facial"));
	}

	@Test
	public void treatmentContentFollowsPlan() {
		paid("ben@example.com");
		login("ben@example.com", "Ben12345");
		app.click(R.id.bottombar_tab2);
		app.click(R.id.beautybox_main_bestselling);
		app.click(R.id.beautybox_hero_product_treatment);
		// This member's plan gives a different treatment title.
		assertEquals("Oxygen Facial", text(R.id.beautybox_hero_treatment_title));
	}

	@Test
	public void subscribeThroughSubscriptionPage() throws Exception {
		login(null, null);
		app.click(R.id.bottombar_tab2);
		app.click(R.id.beautybox_main_buynow);
		assertTrue(app.front() instanceof LoginActivity);
		enter("dan@example.com", "Dan12345");
		app.click(R.id.beautybox_main_buynow);
		// The subscription page greets the member by name.
		assertTrue(page(web()).contains("Choose your plan, Dan Ho:"));
		// Following plan SUB1M120 returns a page whose element with id ref holds the payment
		// reference. Marking that reference paid and reloading the tab makes the counter read
		// 0000001.
		Matcher ref = Pattern.compile("id=\"ref\">(\\w+)<").matcher(follow("SUB1M120"));
		assertTrue(ref.find());
		Payments.markPaid(AppDriver.server, ref.group(1));
		app.click(R.id.bottombar_tab1);
		app.click(R.id.bottombar_tab2);
		assertEquals("0000001", counter());
	}

	@Test
	public void subscriptionPageLinksWorkAsInLandingWebView() throws Exception {
		paid("amy@example.com");
		login("amy@example.com", "Amy12345");
		app.click(R.id.bottombar_tab2);
		app.click(R.id.beautybox_main_buynow);
		// A member who already subscribes sees the already-subscribed page.
		assertTrue(page(web()).contains("You already subscribe to the Beauty Box."));
		WebView web = app.view(R.id.HeroProduct_webView);
		// As in the landing WebView, the app reads packageId, and a missing product brings up the
		// alert.
		tapLink(web, "neodermapp://ProductDetailPage?productId=P999&packageId=P999-1");
		assertEquals(app.front().getString(R.string.product_not_exists), said());
		tapLink(web, "neodermapp://ProductDetailPage?productId=P002&packageId=P002-100");
		assertTrue(main() instanceof ProductDetailsFragment);
		app.click(R.id.bottombar_tab2);
		app.click(R.id.beautybox_main_buynow);
		// The view is looked up again after coming back to the tab.
		web = app.view(R.id.HeroProduct_webView);
		tapLink(web, "neodermapp://PromotionHomePage");
		assertTrue(main() instanceof PromotionMainPageFragment);
	}

	// ---- helpers

	/** PayPal has taken the seed member's waiting Beauty Box payment, before the app starts. */
	private static void paid(String email) {
		Payments.payWaitingSubscription(AppDriver.server, email);
	}

	/** Logs in (null: as a guest) from the start, or after logging out through Settings. */
	private void login(String email, String password) {
		// front() is null only before the first launch. Otherwise the drawer's ninth entry and
		// logout bring back the login screen.
		if (app.front() == null)
			app.launch();
		else {
			app.click(R.id.right_drawer_9);
			app.click(R.id.setting_logout);
		}
		if (email == null)
			app.click(R.id.member_login_loginguest);
		else
			enter(email, password);
	}

	private void enter(String email, String password) {
		app.type(R.id.member_login_email, email);
		app.type(R.id.member_login_password, password);
		app.click(R.id.member_login_login);
		// Closes each dialog that follows the login, settling after each so that a dialog opened
		// next is closed too, until AppDriver.dialog() returns none.
		for (Dialog d; (d = AppDriver.dialog()) != null; app.settle())
			d.dismiss();
	}

	private Fragment main() {
		return ((FragmentActivity) app.front()).getSupportFragmentManager().findFragmentById(R.id.main);
	}

	private Fragment sub() {
		// The page inside the main fragment's R.id.sub container. main() must be non-null.
		return main().getChildFragmentManager().findFragmentById(R.id.sub);
	}

	private String text(int id) {
		return ((TextView) app.view(id)).getText().toString();
	}

	private String counter() {
		// Joins the seven digit views in order, so a count of one reads 0000001.
		String digits = "";
		for (int id : new int[] { R.id.bb_num_ppl1, R.id.bb_num_ppl2, R.id.bb_num_ppl3, R.id.bb_num_ppl4, R.id.bb_num_ppl5, R.id.bb_num_ppl6, R.id.bb_num_ppl7 })
			digits += text(id);
		return digits;
	}

	private void back() {
		app.front().onBackPressed();
		app.settle();
	}

	private void button(int which) {
		((AlertDialog) AppDriver.dialog()).getButton(which).performClick();
		app.settle();
	}

	/** The message of the alert showing (then closed), or null. */
	private String said() {
		// Skips progress dialogs and closed ones. The first open alert is read, dismissed and
		// settled, so the next step sees no alert.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && !(d instanceof ProgressDialog) && d instanceof AlertDialog) {
				String message = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
				d.dismiss();
				app.settle();
				return message;
			}
		return null;
	}

	private Intent last() {
		// The newest intent sent out of the app. This fails if none has been sent.
		return app.external.get(app.external.size() - 1);
	}

	/** The other app (gallery, camera) answers the request it was started with. */
	private void answer(Intent request, Intent data) {
		// Delivers RESULT_OK and data to the front activity for that request. data may be null, as
		// with a camera that writes to EXTRA_OUTPUT.
		shadowOf(app.front()).receiveResult(request, Activity.RESULT_OK, data);
		app.settle();
	}

	private static PackageInfo pkg(String name) {
		// A PackageInfo holding only the package name is enough to make the package count as
		// installed.
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		return info;
	}

	private String share() {
		// Message and link are joined with | so that one assertion checks both.
		return TorrenorUtils.getShareContent(app.front()) + "|" + TorrenorUtils.getShareLink(app.front());
	}

	/** Scrolls the feed to its last row, as a finger does. */
	private void scroll(GridView grid) {
		// Moving the selection to the last row is what makes the feed load its next page in the
		// paging tests.
		grid.setSelection(grid.getAdapter().getCount() - 1);
		app.settle();
	}

	/** Each page request shows the loading dialog. */
	private static int pagesAsked() {
		// Counts every ProgressDialog shown, open or closed, so the number only grows. The paging
		// test compares it before and after a scroll.
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			n += d instanceof ProgressDialog ? 1 : 0;
		return n;
	}

	/** The nickname, text and photo size of the newest review in the feed shown. */
	private String posted() throws Exception {
		// The newest review is first in the fragment's feedList. Its CoverPhoto URL is fetched and
		// decoded to read the size that was stored.
		BeautyBoxWOMFeed top = ((BeautyBoxShareFragment) sub()).feedList.get(0);
		BufferedImage photo = ImageIO.read(new URL(top.CoverPhoto));
		return top.Nickname + "|" + top.Body + "|" + photo.getWidth() + "x" + photo.getHeight();
	}

	private String web() {
		return shadowOf((WebView) app.view(R.id.HeroProduct_webView)).getLastLoadedUrl();
	}

	private static String page(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// The \A delimiter makes Scanner return the whole page as one token.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	private void tapLink(WebView web, String url) {
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		app.settle();
	}

	/** Taps the link of this id on the page the web view shows; returns the page then loaded. */
	private String follow(String id) throws Exception {
		// The id attribute must come just before href in the served tag, or the pattern finds no
		// match.
		Matcher href = Pattern.compile("id=\"" + id + "\" href=\"([^\"]+)\"").matcher(page(web()));
		assertTrue(href.find());
		// A relative href is resolved against the URL of the page that holds it.
		String url = new URL(new URL(web()), href.group(1)).toString();
		WebView web = app.view(R.id.HeroProduct_webView);
		tapLink(web, url);
		// The app must have loaded that URL into the WebView after the tap.
		assertEquals(url, web());
		return page(url);
	}
}
