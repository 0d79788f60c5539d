/*
 * Runs cart and checkout flows end to end through the real activities, driven by the AppDriver
 * rule against the test server at AppDriver.server. Each test logs in or enters as a guest, opens
 * the catalogue, and taps tiles to fill the cart. It then checks the cart JSON kept by
 * CacheManager, the totals shown, the alerts, and which cart step fragment is on screen. PayPal is
 * handled outside the app: payPal() fetches the page the WebView was sent to over HTTP, and
 * returnTo() passes the resulting return URL back to the WebView's client. Payments can mark an
 * invoice paid before that return.
 */
package com.torrenor.hk.content.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrenor.hk.AppDriver;
import com.torrenor.hk.CacheManager;
import com.torrenor.hk.MainActivity;
import com.torrenor.hk.R;
import com.torrenor.hk.content.login.LoginActivity;
import com.torrenor.hk.content.member.MemberActivity;
import com.torrenor.hk.helper.http.APIService;
import com.torrenor.hk.helper.http.FWAPIService;
import com.torrenor.hk.object.jsonbean.fw.CheckInvoicePaypalStatusResponse;
import com.torrenor.hk.stub.Payments;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Cart and checkout, run from the app's start on the servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CartJobsTest {
	/**
	 * A new driver per test; the server it talks to is the static AppDriver.server, which Payments
	 * calls also use.
	 */
	@Rule
	public final AppDriver app = new AppDriver();

	/**
	 * Adding the same packing twice raises its quantity instead of adding a line; a packing that
	 * is not for sale is refused without touching the cart or leaving the main screen.
	 */
	@Test
	public void addToCartMergesLinesAndRefusesPackingNotForSale() {
		login("ben@example.com", "Ben12345");
		catalogue();
		tap("Hydra Serum", R.id.skincareproduct_item_cart);
		assertEquals("The product was added to your cart.", msg());
		tap("Hydra Serum", R.id.skincareproduct_item_cart);
		tap("Foam Cleanser", R.id.skincareproduct_item_cart);
		// Compared as an exact string, so line order, key order and spacing in the cached JSON all
		// matter.
		String cart = "[{\"qty\":2,\"ProductId\":\"P001\",\"PackingId\":\"P001-30\"},{\"qty\":1,\"ProductId\":\"P002\",\"PackingId\":\"P002-100\"}]";
		assertEquals(cart, CacheManager.loadCart(app.front()));
		tap("Sun Shield SPF50", R.id.skincareproduct_item_buynow);
		assertEquals("This product cannot be bought now.", msg());
		assertTrue(app.front() instanceof MainActivity);
		assertEquals(cart, CacheManager.loadCart(app.front()));
	}

	/**
	 * Buy now adds Hydra Serum to a cart that already holds Foam Cleanser and opens CartActivity;
	 * 560 is 380 for the serum plus 180 for the cleanser.
	 */
	@Test
	public void buyNowOpensTheCartAtTheServerPrice() {
		login("ben@example.com", "Ben12345");
		catalogue();
		tap("Foam Cleanser", R.id.skincareproduct_item_cart);
		tap("Hydra Serum", R.id.skincareproduct_item_buynow);
		assertTrue(app.front() instanceof CartActivity);
		assertEquals("HK$560", text(R.id.cart_mycart_total));
		assertEquals(2, ((ListView) app.view(R.id.cart_mycart_listview)).getAdapter().getCount());
	}

	/**
	 * Writes a cart into the cache directly before opening it, so the cart screen has to clean up
	 * what it loaded.
	 */
	@Test
	public void cartDropsUnknownPackingsAndCollapsesDuplicates() {
		login("ben@example.com", "Ben12345");
		catalogue();
		CacheManager.saveCart(app.front(), "[{\"qty\":1,\"ProductId\":\"P999\",\"PackingId\":\"P999-1\"},"
				+ "{\"qty\":4,\"ProductId\":\"P002\",\"PackingId\":\"P002-100\"},{\"qty\":2,\"ProductId\":\"P002\",\"PackingId\":\"P002-100\"}]");
		tap("Foam Cleanser", R.id.skincareproduct_item_buynow);
		// The P999 line is gone. The two P002 lines become one line of 3, not 4 + 2 + 1, and 540
		// is 3 × 180.
		assertEquals("[{\"qty\":3,\"ProductId\":\"P002\",\"PackingId\":\"P002-100\"}]", CacheManager.loadCart(app.front()));
		assertEquals("HK$540", text(R.id.cart_mycart_total));
	}

	@Test
	public void quantityChangeAndSwipeRemoveReprice() {
		login("ben@example.com", "Ben12345");
		catalogue();
		tap("Foam Cleanser", R.id.skincareproduct_item_cart);
		tap("Hydra Serum", R.id.skincareproduct_item_buynow);
		// Option 2 of the quantity picker gives 3 serums: 3 × 380 + 180 = 1320.
		choose(row(1).findViewById(R.id.cart_mycart_item_quantity), 2);
		assertEquals("HK$1320", text(R.id.cart_mycart_total));
		// Removing row 1, the serum, leaves only the cleanser at 180; settle lets the cart save
		// and reprice before the checks.
		row(1).findViewById(R.id.cart_mycart_item_delete).performClick();
		app.settle();
		assertEquals("[{\"qty\":1,\"ProductId\":\"P002\",\"PackingId\":\"P002-100\"}]", CacheManager.loadCart(app.front()));
		assertEquals("HK$180", text(R.id.cart_mycart_total));
		row(0).findViewById(R.id.cart_mycart_item_delete).performClick();
		app.settle();
		assertEquals("[]", CacheManager.loadCart(app.front()));
		assertEquals("HK$0", text(R.id.cart_mycart_total));
		// the emptied cart has nothing to pay for
		app.click(R.id.cart_mycart_pay);
		assertTrue(step() instanceof CartMyCartFragment);
	}

	/**
	 * A guest can fill a cart, but Pay only shows the login alert and stays on the cart step.
	 */
	@Test
	public void payAsGuestAsksToLogIn() {
		app.launch();
		app.click(R.id.member_login_loginguest);
		catalogue();
		tap("Hydra Serum", R.id.skincareproduct_item_buynow);
		app.click(R.id.cart_mycart_pay);
		assertEquals("Please log in first.", msg());
		assertTrue(step() instanceof CartMyCartFragment);
	}

	/**
	 * This account has not finished SMS activation, so Pay leads, after the alert, to
	 * LoginActivity showing the SMS form.
	 */
	@Test
	public void payBeforeSmsActivationOpensTheSmsScreen() {
		login("eve@example.com", "Eve12345");
		catalogue();
		tap("Eye Cream", R.id.skincareproduct_item_buynow);
		app.click(R.id.cart_mycart_pay);
		assertEquals("Please verify your phone number with the code sent to you by SMS.", msg());
		ok();
		assertTrue(app.front() instanceof LoginActivity);
		assertTrue(app.view(R.id.member_register_sms_submit).isShown());
	}

	@Test
	public void deliveryFormPreviewsTotalsWithNMoneyAndDeliveryCharge() {
		// Gives the account an active subscription, which is what the 10% below depends on.
		Payments.payWaitingSubscription(AppDriver.server, "ben@example.com");
		toDelivery("ben@example.com", "Ben12345", "Hydra Serum");
		assertEquals("N-Money available: 50", text(R.id.cart_delivery_nmoney_available));
		// 24 hours: HK$380 less the Beauty Box 10%, plus HK$80 delivery
		assertEquals("80", text(R.id.cart_delivery_shipping));
		// 380 − 38 = 342, plus 80 delivery = 422.
		assertEquals("422", text(R.id.cart_delivery_total));
		app.click(R.id.cart_delivery_details);
		assertTrue(msg().startsWith("Your order will be delivered in this time slot: by "));
		ok();
		app.click(R.id.cart_delivery_2days);
		assertEquals("Mon 21 Dec, 10:00-13:00", text(R.id.cart_delivery_timeslot));
		assertEquals("40", text(R.id.cart_delivery_shipping));
		// The 2-day option lowers delivery to 40: 342 + 40 = 382.
		assertEquals("382", text(R.id.cart_delivery_total));
		// Two keystrokes, then 900 ms of clock: the total is still 382, so the N-money entry has
		// not been applied yet.
		app.type(R.id.cart_delivery_nmoney_touse, "5");
		app.type(R.id.cart_delivery_nmoney_touse, "50");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertEquals("382", text(R.id.cart_delivery_total));
		// At 1000 ms after the last keystroke the 50 N-money is taken off: 382 − 50 = 332.
		later(100);
		assertEquals("332", text(R.id.cart_delivery_total));
		assertEquals("29", text(R.id.cart_delivery_gain));
		// More than the balance of 50 is refused; the field is reset to 50 and the total stays at
		// 332.
		app.type(R.id.cart_delivery_nmoney_touse, "500");
		later(1000);
		assertEquals("You do not have that much N-Money.", msg());
		assertEquals("50", text(R.id.cart_delivery_nmoney_touse));
		assertEquals("332", text(R.id.cart_delivery_total));
		ok();
		// A negative amount gets the same alert; the field drops to 0 and the total returns to
		// 382.
		app.type(R.id.cart_delivery_nmoney_touse, "-5");
		later(1000);
		assertEquals("You do not have that much N-Money.", msg());
		assertEquals("0", text(R.id.cart_delivery_nmoney_touse));
		assertEquals("382", text(R.id.cart_delivery_total));
	}

	/**
	 * The invoice is created, but PayPal is never marked paid. The return shows "Failed", the
	 * server still reports the invoice unpaid, and the cart is kept.
	 */
	@Test
	public void checkoutByPayPalLeavesTheInvoiceUnpaid() {
		toDelivery("ben@example.com", "Ben12345", "Foam Cleanser");
		// Choosing a new address with an empty form is refused before anything is sent.
		app.click(R.id.cart_delivery_use_new_addr);
		app.click(R.id.cart_delivery_submit);
		assertEquals("Please enter a delivery address.", msg());
		ok();
		app.type(R.id.cart_delivery_name, "Ben Wong");
		app.type(R.id.cart_delivery_tel, "23456789");
		app.type(R.id.cart_delivery_building, "Tower 1");
		choose(app.view(R.id.cart_delivery_area), 1);
		app.click(R.id.cart_delivery_submit);
		assertTrue(step() instanceof CartPaypalFragment);
		String[] pay = payPal();
		returnTo(pay[1]);
		assertEquals("Failed", msg());
		// Asks the server through the app's own API call, not through the screen.
		CheckInvoicePaypalStatusResponse status = status(pay[0]);
		assertEquals("PENDING", status.paypal_tx_status);
		assertEquals("Unpaid", status.invoice_status_desc);
		assertEquals("[{\"qty\":1,\"ProductId\":\"P002\",\"PackingId\":\"P002-100\"}]", CacheManager.loadCart(app.front()));
	}

	/**
	 * Stopping the server after the cart has loaded means the delivery step never gets its time
	 * slots, so submit must refuse.
	 */
	@Test
	public void submitWithoutTimeslotsIsRefused() {
		login("ben@example.com", "Ben12345");
		catalogue();
		tap("Hydra Serum", R.id.skincareproduct_item_buynow);
		// the network drops: the timeslots never load
		AppDriver.server.stop();
		app.click(R.id.cart_mycart_pay);
		app.click(R.id.cart_delivery_2days);
		app.click(R.id.cart_delivery_submit);
		assertEquals("Please choose a delivery time slot.", msg());
		assertTrue(step() instanceof CartDeliveryFragment);
	}

	@Test
	public void paidOrderShowsTheThankYouPage() {
		toDelivery("ben@example.com", "Ben12345", "Hydra Serum");
		app.click(R.id.cart_delivery_2days);
		choose(app.view(R.id.cart_delivery_timeslot), 2);
		app.click(R.id.cart_delivery_submit);
		String[] pay = payPal();
		// Marked paid before the return, so the app's check after the return finds the invoice
		// paid.
		Payments.markPaid(AppDriver.server, pay[0]);
		returnTo(pay[1]);
		assertEquals("Thank you for your order. Your order number is " + pay[0] + ".", text(R.id.cart_thankyou_text));
		// A paid order empties the cached cart.
		assertEquals("[]", CacheManager.loadCart(app.front()));
		app.click(R.id.cart_thankyou_check);
		assertTrue(app.front() instanceof MemberActivity);
		// the order table shows the items' sum
		assertTrue(app.screen().contains("[" + pay[0] + "] [$380] [Paid] [Tue 22 Dec, 14:00-18:00]"));
	}

	/**
	 * This staff account has quota. The cart shows the regular price struck through next to the
	 * quota price, delivery becomes a pickup point, and the order is placed without PayPal.
	 */
	@Test
	public void staffWithQuotaPaysCashAtAPickupPoint() {
		login("sam@example.com", "Sam12345");
		catalogue();
		tap("Hydra Serum", R.id.skincareproduct_item_cart);
		tap("Hydra Serum", R.id.skincareproduct_item_buynow);
		// staff see the quota price, the regular one struck through
		TextView price = row(0).findViewById(R.id.cart_mycart_item_price);
		// The line holds two serums, 2 × 380 = 760 struck through, while the line and the cart
		// total show 380.
		assertEquals("HK$760", price.getText().toString());
		assertTrue((price.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals("HK$380", ((TextView) row(0).findViewById(R.id.cart_mycart_item_display_price)).getText().toString());
		assertEquals("HK$380", text(R.id.cart_mycart_total));
		app.click(R.id.cart_mycart_pay);
		assertTrue(step() instanceof CartStaffDeliveryFragment);
		// The N-money field is not shown on the staff step for this account.
		assertFalse(app.view(R.id.cart_staff_delivery_nDollars).isShown());
		app.click(R.id.cart_staff_delivery_submit);
		assertEquals("Please choose a pickup point.", msg());
		ok();
		choose(app.view(R.id.cart_staff_pickup_point), 1);
		app.click(R.id.cart_staff_delivery_submit);
		// The invoice number is cut out of the text first, so the whole sentence can then be
		// compared.
		String invoice = text(R.id.cart_staff_thankyou_text).replaceAll(".* is (INV\\d+)\\..*", "$1");
		assertEquals("Thank you for your order. Your order number is " + invoice + ". You will pick it up at the chosen point.",
				text(R.id.cart_staff_thankyou_text));
		assertEquals("[]", CacheManager.loadCart(app.front()));
		// One unit of quota is left after this order.
		assertEquals(1, CacheManager.loadSraffQuotaLeft_int(app.front()));
		app.click(R.id.cart_staff_thankyou_check);
		assertTrue(app.front() instanceof MemberActivity);
		assertTrue(app.screen().contains("[" + invoice + "] [$380] [Pay on pickup]"));
	}

	/**
	 * A staff account without quota still picks a pickup point but pays by PayPal. Its N-money
	 * field rejects a negative amount the same way the regular form does.
	 */
	@Test
	public void staffWithoutQuotaPaysByPayPal() {
		login("tom@example.com", "Tom12345");
		catalogue();
		tap("Foam Cleanser", R.id.skincareproduct_item_buynow);
		app.click(R.id.cart_mycart_pay);
		// Waits for the staff delivery step to load its totals before reading them.
		later(1000);
		assertEquals("126", text(R.id.cart_staff_delivery_total));
		app.type(R.id.cart_delivery_nmoney_touse, "-5");
		later(1000);
		assertEquals("You do not have that much N-Money.", msg());
		assertEquals("0", text(R.id.cart_delivery_nmoney_touse));
		ok();
		choose(app.view(R.id.cart_staff_pickup_point), 2);
		app.click(R.id.cart_staff_delivery_submit);
		String[] pay = payPal();
		Payments.markPaid(AppDriver.server, pay[0]);
		returnTo(pay[1]);
		assertEquals("Thank you for your order. Your order number is " + pay[0] + ". You will pick it up at the chosen point.",
				text(R.id.cart_staff_thankyou_text));
		assertFalse(CacheManager.loadStaffQuotaLeft(app.front()));
	}

	// ---- helpers

	/** Logs in, buys a product now and taps Pay. */
	private void toDelivery(String email, String password, String product) {
		// Ends on the delivery step of the account, as chosen by the app; nothing is checked on
		// the way.
		login(email, password);
		catalogue();
		tap(product, R.id.skincareproduct_item_buynow);
		app.click(R.id.cart_mycart_pay);
	}

	/**
	 * Does what the PayPal page in the WebView does for a person who taps "Pay with PayPal": the payment's reference
	 * and the return URL PayPal sends the WebView to.
	 */
	private String[] payPal() {
		try {
			// The URL the app last asked the WebView to load; the shadow records it without
			// loading anything.
			URL url = new URL(shadowOf((WebView) app.view(R.id.cart_payment_webview)).getLastLoadedUrl());
			// A real HTTP read, so the server must still be running.
			String page = new String(url.openStream().readAllBytes(), "UTF-8");
			// The reference is the text of the element with id "ref"; the link is the href of the
			// element with id "pay".
			Matcher ref = Pattern.compile("id=\"ref\">([^<]+)<").matcher(page), link = Pattern.compile("id=\"pay\" href=\"([^\"]+)\"").matcher(page);
			assertTrue(ref.find() && link.find());
			// The pay link may be relative, so it is resolved against the page URL.
			HttpURLConnection approve = (HttpURLConnection) new URL(url, link.group(1)).openConnection();
			// Redirects are not followed, so the Location header read next is the return URL
			// itself; reading a header sends the request.
			approve.setInstanceFollowRedirects(false);
			return new String[] { ref.group(1), approve.getHeaderField("Location") };
		} catch (IOException e) {
			// Any I/O failure fails the test.
			throw new AssertionError(e);
		}
	}

	/** The WebView is sent to url: its client sees it as the WebView would show it. */
	private void returnTo(String url) {
		WebView web = app.view(R.id.cart_payment_webview);
		// The client decides as it would for a navigation, so the app acts on the return URL.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		// Lets the work started by the return finish before the checks.
		app.settle();
	}

	/** The PayPal state of an invoice, as the app asks the stand-in. */
	private CheckInvoicePaypalStatusResponse status(String invoice) {
		// A one-slot array lets the anonymous callback hand back its result. The slot stays null,
		// and so does the return, on a network error or an error reply.
		final Object[] out = new Object[1];
		// The current step fragment is passed as the caller.
		FWAPIService.CheckInvoicePaypalStatus(step(), new APIService.APICallback() {
			public void onStart() {
			}

			public void onNetworkError() {
			}

			public void onErrorReturned(int errorCode, String errorMessage) {
			}

			public void onSuccess(String raw, Object response, String dataJson) {
				out[0] = response;
			}
		}, invoice);
		// The response arrives only after settle runs the pending work.
		app.settle();
		return (CheckInvoicePaypalStatusResponse) out[0];
	}

	/** Logs in from the app's start. */
	private void login(String email, String password) {
		// Starts again from the login screen, so each call begins a fresh run of the app.
		app.launch();
		app.type(R.id.member_login_email, email);
		app.type(R.id.member_login_password, password);
		app.click(R.id.member_login_login);
	}

	/** Lets ms of the clock pass (the catalogue's poll, the N-money debounce), then settles. */
	private void later(long ms) {
		// Moves the main looper's clock forward, running tasks due by then; settle then lets the
		// rest finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		app.settle();
	}

	/**
	 * Tab 5 opens the product grid; 1500 ms lets its poll fill the grid.
	 */
	private void catalogue() {
		app.click(R.id.bottombar_tab5);
		later(1500);
	}

	/** Taps a button on the catalogue tile of a product. */
	private void tap(String product, int button) {
		GridView grid = app.view(R.id.skincareproduct_list);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// A fresh tile is built from the adapter, so products below the visible part of the
			// grid are found too.
			View tile = grid.getAdapter().getView(i, null, grid);
			if (((TextView) tile.findViewById(R.id.skincareproduct_item_productname_en)).getText().toString().equals(product)) {
				// The click goes to the built tile, whose listeners come from the adapter, not to
				// a view on screen.
				tile.findViewById(button).performClick();
				app.settle();
				return;
			}
		}
		// Fails the test when no tile has that English name.
		throw new AssertionError("no tile " + product);
	}

	/** A line of the cart list, as the list shows it when scrolled to. */
	private View row(int i) {
		ListView list = app.view(R.id.cart_mycart_listview);
		// Built fresh with no recycled view, so each call returns a new view for the same line.
		return list.getAdapter().getView(i, null, list);
	}

	private void choose(View spinner, int index) {
		// Opens the spinner's choice dialog; the newest dialog is then taken to be that list.
		spinner.performClick();
		((AlertDialog) AppDriver.dialog()).getListView().performItemClick(null, index, index);
		app.settle();
	}

	private String text(int id) {
		return ((TextView) app.view(id)).getText().toString();
	}

	/** The message of the alert in front, or null. */
	private static String msg() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed alert counts as none.
		return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	private void ok() {
		// Presses the positive button of the newest alert, which must exist.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.settle();
	}

	/** The cart step on screen. */
	private Fragment step() {
		// The step sits in the container with id sub, inside the child fragments of the fragment
		// in main. This throws when the front screen is not a FragmentActivity or has no fragment
		// there.
		return ((FragmentActivity) app.front()).getSupportFragmentManager().findFragmentById(R.id.main)
				.getChildFragmentManager().findFragmentById(R.id.sub);
	}
}
