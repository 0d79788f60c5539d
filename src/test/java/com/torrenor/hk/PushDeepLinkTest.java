/*
 * Robolectric tests that drive the app through AppDriver and check which screen push messages,
 * deep-link intents and links tapped in a WebView lead to. The helpers share one AppDriver rule
 * and the application context. push() broadcasts a GCM receive intent and compares the
 * notification list before and after. open() closes every activity and relaunches with the
 * notification's saved intent. shown() reads the fragment in R.id.main of the front activity. Most
 * tests first enter as a guest through guest().
 */
package com.torrenor.hk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.google.android.gcm.GCMRegistrar;
import com.torrenor.hk.content.login.LoginActivity;
import com.torrenor.hk.content.product.LandingFragment;
import com.torrenor.hk.content.product.ProductDetailsFragment;
import com.torrenor.hk.content.product.PromotionDetailFragment;
import com.torrenor.hk.content.product.PromotionMainPageFragment;
import com.torrenor.hk.content.product.SkinCVWebViewFragment;
import com.torrenor.hk.content.product.SkinCareProductMainPageFragment;
import com.torrenor.hk.object.jsonbean.mtel.PackingObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Push registration and messages through the GCM stand-in, deep links and in-page links. */
@RunWith(RobolectricTestRunner.class)
public class PushDeepLinkTest {
	@Rule
	public final AppDriver app = new AppDriver();
	/**
	 * The application context outlives the activities, so it stays usable for broadcasts, the
	 * notification service and CacheManager while close() finishes every activity.
	 */
	final Context ctx = RuntimeEnvironment.getApplication();

	Fragment shown() {
		// The front activity must be a FragmentActivity. With no activity open, the call on the
		// null cast fails the test with a NullPointerException instead of returning null.
		return ((FragmentActivity) app.front()).getSupportFragmentManager().findFragmentById(R.id.main);
	}

	void guest() {
		// Starts the app and goes in as a guest, then clicks R.id.ad_cancel so that later steps
		// start from the screen behind it.
		app.launch();
		app.click(R.id.member_login_loginguest);
		app.click(R.id.ad_cancel);
	}

	void close() {
		// Finishes front activities one at a time until none is left, settling after each so the
		// next one comes to the front. open() and the link tests rely on this to start with no
		// activity open.
		while (app.front() != null) {
			app.front().finish();
			app.settle();
		}
	}

	List<Notification> notifications() {
		// Every notification the shadowed NotificationManager has recorded so far. push() compares
		// two of these lists to find the new one.
		return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** A push as GCM delivers it to the app's receiver; returns the notification it made, or null. */
	Notification push(String... extras) {
		// This snapshot is taken before the broadcast, so the list left after removeAll holds only
		// the notifications this push created.
		List<Notification> before = notifications();
		// The message extra is the text that pushNotifiesOnlyWhileTurnedOn expects as the
		// notification's content text.
		Intent in = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.torrenor.hk")
				.putExtra("message", "News for you");
		// Extras come as key/value pairs, so the array must have an even length. For example,
		// ("ToAppPage", "6", "ProductId", "P002") puts ToAppPage=6 and ProductId=P002.
		for (int i = 0; i < extras.length; i += 2)
			in.putExtra(extras[i], extras[i + 1]);
		ctx.sendBroadcast(in);
		app.settle();
		List<Notification> made = notifications();
		made.removeAll(before);
		// If several notifications appear, only the first is returned. Null means the app made
		// none, as when push is turned off in settings.
		return made.isEmpty() ? null : made.get(0);
	}

	/** Taps the notification. */
	void open(Notification n) {
		// Closing everything first makes the saved intent start the app with no activity open.
		close();
		// getSavedIntent is the Intent the PendingIntent was built from, so its extras are the
		// ones the app put into the notification.
		app.launch(shadowOf(n.contentIntent).getSavedIntent());
	}

	String packingShown() {
		// Reads the PackingObject passed under the "PackingObject" argument key. It works only
		// when the shown fragment received one, such as ProductDetailsFragment.
		return ((PackingObject) shown().getArguments().getSerializable("PackingObject")).packing_id;
	}

	Intent link(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	@Test
	public void registrationIdReachesServer() {
		guest();
		String regId = GCMRegistrar.getRegistrationId(ctx);
		assertFalse(regId.isEmpty());
		// The guest's registration is stored on the server under an empty login id.
		assertEquals(regId, AppDriver.server.pushRegs.get(""));
		// a member's later runs send the same id under the login id
		close();
		app.launch();
		app.type(R.id.member_login_email, "amy@example.com");
		app.type(R.id.member_login_password, "Amy12345");
		app.click(R.id.member_login_login);
		assertEquals(regId, AppDriver.server.pushRegs.get("amy@example.com"));
	}

	@Test
	public void pushNotifiesOnlyWhileTurnedOn() {
		guest();
		assertEquals("News for you", shadowOf(push("ToAppPage", "1")).getContentText());
		app.click(R.id.btnMenu);
		// The drawer's ninth entry leads to settings, where setting_push_enable toggles the stored
		// push flag.
		app.click(R.id.right_drawer_9);
		app.click(R.id.setting_push_enable);
		assertFalse(CacheManager.loadPushEnable(ctx));
		// With the flag off the broadcast still arrives but makes no new notification, so push
		// returns null.
		assertNull(push("ToAppPage", "1"));
		app.click(R.id.setting_push_enable);
		assertNotNull(push("ToAppPage", "1"));
	}

	@Test
	public void pushOpensItsProduct() {
		guest();
		open(push("ToAppPage", "6", "ProductId", "P002", "PackingId", "P002-100"));
		assertTrue(shown() instanceof ProductDetailsFragment);
		assertEquals("P002-100", packingShown());
		// a product that is gone: a message, then Home
		open(push("ToAppPage", "4", "ProductId", "P999", "PackingId", "P999-1"));
		assertTrue(app.screen().contains(ctx.getString(R.string.product_not_exists)));
		assertTrue(shown() instanceof LandingFragment);
	}

	@Test
	public void pushUrlOpensBrowserOnlyWithoutAppPage() {
		guest();
		String url = AppDriver.server.baseUrl() + "web/shop";
		// Code 11 with a URL sends a view intent out of the app, which is recorded in
		// app.external, and leaves the login screen in front.
		open(push("ToAppPage", "11", "ToExternalURL", url));
		assertEquals(url, app.external.get(0).getDataString());
		assertTrue(app.front() instanceof LoginActivity);
		// With code 8 the URL is ignored: no second external intent is sent and the promotions
		// page opens instead.
		open(push("ToAppPage", "8", "ToExternalURL", url));
		assertEquals(1, app.external.size());
		assertTrue(shown() instanceof PromotionMainPageFragment);
		// With no ToAppPage and a non-web URL, nothing is sent out either.
		open(push("ToExternalURL", "ftp://example.com/x"));
		assertEquals(1, app.external.size());
	}

	/** On a first run the content is loaded before the linked page opens; no login is asked. */
	@Test
	public void deepLinkOnFirstRun() {
		// The link is launched without guest() first, so there is no cached content or login yet.
		app.launch(link("neodermapp://PromotionDetailPage?referenceId=PR1"));
		assertTrue(shown() instanceof PromotionDetailFragment);
		assertFalse(CacheManager.loadContent(ctx).isEmpty());
	}

	/** On a first run a product link's packing is looked up once the catalogue has come. */
	@Test
	public void productLinkOnFirstRun() {
		app.launch(link("neodermapp://ProductDetailPage?productId=P006&packingId=P006-250"));
		assertEquals("P006-250", packingShown());
	}

	@Test
	public void deepLinkProductAndPushPrecedence() {
		guest();
		close();
		app.launch(link("neodermapp://HeroProductDetailPage?productId=P003&packingId=P003-15"));
		assertEquals("P003-15", packingShown());
		close();
		// When a link and a ToAppPage extra come together, the extra wins: code 5 opens the
		// skin-care list, not the promotions home the link names.
		app.launch(link("neodermapp://PromotionHomePage").putExtra("ToAppPage", "5"));
		assertTrue(shown() instanceof SkinCareProductMainPageFragment);
		// login-gated sections still ask a guest to log in
		close();
		app.launch(link("neodermapp://InboxMessageDetailPage"));
		assertTrue(app.front() instanceof LoginActivity);
	}

	@Test
	public void inPageAppLinks() throws Exception {
		app.launch();
		app.type(R.id.member_login_email, "ben@example.com");
		app.type(R.id.member_login_password, "Ben12345");
		app.click(R.id.member_login_login);
		app.click(R.id.ad_cancel);
		app.click(R.id.bottombar_tab3);
		assertTrue(shown() instanceof SkinCVWebViewFragment);
		Fragment page = shown();
		// packingId instead of packageId: ignored
		tap(page, "neodermapp://ProductDetailPage?productId=P002&packingId=P002-100");
		// The same instance, not just the same class, proves that no new fragment replaced the
		// page.
		assertTrue(shown() == page);
		// packageId is the key the page reads, so a product the catalogue lacks brings up the
		// not-exists message.
		tap(page, "neodermapp://ProductDetailPage?productId=P999&packageId=P999-1");
		assertTrue(app.screen().contains(ctx.getString(R.string.product_not_exists)));
		// the links of the page as the server serves it
		List<String> links = appLinks(page);
		// The first two app links in the served page must be a product and then the promotions
		// home, in that order.
		tap(page, links.get(0));
		assertEquals("P002-100", packingShown());
		tap(page, links.get(1));
		assertTrue(shown() instanceof PromotionMainPageFragment);
	}

	/** The app links of the page the WebView shows, as the server serves it after the sign-on. */
	static List<String> appLinks(Fragment page) throws IOException {
		// page.getView() must be non-null, that is, the fragment's view must have been created.
		WebView web = (WebView) page.getView().findViewById(R.id.HeroProduct_webView);
		List<String> links = new ArrayList<String>();
		// Fetches the last URL the WebView was told to load over a new connection, so the links
		// come from the HTML as served and not from the WebView.
		try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
			// The \A delimiter makes Scanner return the whole stream as one token. The regex
			// collects every neodermapp href in document order, stopping at the closing quote.
			Matcher href = Pattern.compile("href=\"(neodermapp://[^\"]+)\"").matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			while (href.find())
				links.add(href.group(1));
		}
		return links;
	}

	/** A link tapped in the page's WebView. */
	void tap(Fragment page, String url) {
		WebView web = (WebView) page.getView().findViewById(R.id.HeroProduct_webView);
		// Calls the page's WebViewClient directly, as a tap would. True means the client handled
		// the link itself instead of letting the WebView load it, and settling lets the navigation
		// it started finish.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		app.settle();
	}
}
