/*
 * Runs the member area end to end through the real screens, driven by the AppDriver rule against
 * the test server. Tests open sections from the right drawer and switch accounts by logging out in
 * Settings. Views are found only when shown, so assertNull(shown(...)) checks that something is
 * hidden. Alerts are read through Robolectric's list of shown dialogs: submit() and date() return
 * the message an action brought up and close it with the positive button. Other apps, such as the
 * camera and the scanner, are played by answering the last intent the driver recorded.
 */
package com.torrenor.hk.content.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrenor.hk.AppDriver;
import com.torrenor.hk.MainActivity;
import com.torrenor.hk.R;
import com.torrenor.hk.content.cart.CartActivity;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.stub.Payments;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

/** The member jobs run from the app's start on the servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MemberJobsTest {
	/** What both date-range alerts, purchase history's and N-money's, say. */
	private static final String WRONG_DATE_RANGE = "Please choose a date range that starts no later than it ends and ends no later than today.";

	/**
	 * A new driver per test; app.external collects the intents the app sent to other apps.
	 */
	@Rule
	public final AppDriver app = new AppDriver();

	/**
	 * Covers taking a photo with the camera and a gallery pick that finds nothing. It then checks
	 * that mismatched new passwords are refused, that the change is saved with the current
	 * password, and that the old password no longer works.
	 */
	@Test
	public void profileEditWithPhotoAndNewPassword() throws Exception {
		login("amy@example.com", "Amy12345");
		app.click(R.id.right_drawer_profilepic_frame);
		assertEquals("Amy Chan", text(R.id.member_myprofile_name));
		assertEquals("Wan Chai8 Harbour RoadHarbour View212A", text(R.id.member_myprofile_address));
		tap(R.id.member_myprofile_edit);
		// Registers an app that handles image capture, so the app can start the camera.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = camera.activityInfo.name = "camera";
		shadowOf(app.front().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		tap(R.id.member_myprofile_edit_image);
		// The negative button chooses the camera; its capture intent then becomes the last
		// external intent.
		button(DialogInterface.BUTTON_NEGATIVE);
		Intent shot = last();
		// Writes a 3000 × 2000 JPEG to the path the app asked the camera to save to, as a camera
		// would.
		ImageIO.write(new BufferedImage(3000, 2000, BufferedImage.TYPE_INT_RGB), "jpg",
				new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		answer(shot, Activity.RESULT_OK, null);
		// a gallery pick that the provider gives no row for keeps the photo
		tap(R.id.member_myprofile_edit_image);
		// The positive button chooses the gallery.
		button(DialogInterface.BUTTON_POSITIVE);
		answer(last(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		app.type(R.id.member_myprofile_edit_nickname, "Amie");
		app.type(R.id.member_myprofile_edit_newpw, "NewPass99");
		app.type(R.id.member_myprofile_edit_newpwagain, "NewPass98");
		assertEquals("The new passwords do not match.", submit(R.id.member_myprofile_edit_submit));
		app.type(R.id.member_myprofile_edit_newpwagain, "NewPass99");
		app.type(R.id.member_myprofile_edit_currentpw, "Amy12345");
		assertEquals("Your profile has been updated.", submit(R.id.member_myprofile_edit_submit));
		assertEquals("Amie", text(R.id.member_myprofile_nickname));
		// The saved avatar is an uploaded file under the server's avatar path.
		assertTrue(LoginManager.getMemberInfo(app.front()).Avatar.contains("/img/avatar-M001-"));
		// the old password no longer opens a change
		tap(R.id.member_myprofile_edit);
		app.type(R.id.member_myprofile_edit_currentpw, "Amy12345");
		app.type(R.id.member_myprofile_edit_newpw, "Other123");
		app.type(R.id.member_myprofile_edit_newpwagain, "Other123");
		assertEquals("The current password is not correct.", submit(R.id.member_myprofile_edit_submit));
	}

	/**
	 * On this account the area is checked first. A new password must be 8 to 15 letters or digits.
	 * When both new-password fields are blank, the rest of the profile is saved.
	 */
	@Test
	public void profileEditChecksAreaThenNewPassword() {
		login("fay@example.com", "Fay12345");
		app.click(R.id.right_drawer_profilepic_frame);
		tap(R.id.member_myprofile_edit);
		assertEquals("Please choose your area.", submit(R.id.member_myprofile_edit_submit));
		// Option 15 of the area list, shown afterwards as Sha Tin.
		pick(R.id.member_myprofile_edit_area, 15);
		app.type(R.id.member_myprofile_edit_newpw, "Fay-1234");
		app.type(R.id.member_myprofile_edit_newpwagain, "Fay-1234");
		// The hyphen makes this password fail the letters-or-digits rule.
		assertEquals("The password must be 8 to 15 letters or digits.", submit(R.id.member_myprofile_edit_submit));
		app.type(R.id.member_myprofile_edit_newpw, "");
		app.type(R.id.member_myprofile_edit_newpwagain, "");
		assertEquals("Your profile has been updated.", submit(R.id.member_myprofile_edit_submit));
		assertEquals("Sha Tin", text(R.id.member_myprofile_address));
	}

	@Test
	public void facebookLinkAndUnlink() {
		login("ben@example.com", "Ben12345");
		app.click(R.id.right_drawer_profilepic_frame);
		assertFalse(shown(R.id.member_myprofile_fb_link).isSelected());
		try {
			// The Facebook id taken by the link comes from the fb.id system property, as the
			// FacebookId check below shows. The finally clears it so later tests see none.
			System.setProperty("fb.id", "1000000001");
			assertEquals("This Facebook account is already linked to another member.", submit(R.id.member_myprofile_fb_link));
			System.setProperty("fb.id", "2000000002");
			tap(R.id.member_myprofile_fb_link);
		} finally {
			System.clearProperty("fb.id");
		}
		assertTrue(shown(R.id.member_myprofile_fb_link).isSelected());
		assertEquals("2000000002", LoginManager.getMemberInfo(app.front()).FacebookId);
		// Tapping again on a linked account unlinks it.
		tap(R.id.member_myprofile_fb_link);
		assertFalse(shown(R.id.member_myprofile_fb_link).isSelected());
	}

	@Test
	public void referralCode() {
		login("ben@example.com", "Ben12345");
		app.click(R.id.right_drawer_profilepic_frame);
		tap(R.id.member_register_referral_confirm);
		// Confirming with an empty code: id 0 presses the positive button of the confirm dialog.
		assertEquals("The referral code is not valid.", submit(0));
		app.type(R.id.member_profile_referral, "amy2026");
		tap(R.id.member_register_referral_confirm);
		button(DialogInterface.BUTTON_POSITIVE);
		// After a valid code the referral field is no longer shown.
		assertNull(shown(R.id.member_profile_referral));
		assertTrue(LoginManager.getMemberInfo(app.front()).isProductAppReferralCodeAssigned);
	}

	/**
	 * Three accounts show the three states: active with a pickup location, suspended with no
	 * cancel button, and not subscribed with a Subscribe button.
	 */
	@Test
	public void myBeautyBoxInEachStatus() {
		Payments.payWaitingSubscription(AppDriver.server, "amy@example.com");
		login("amy@example.com", "Amy12345");
		section(R.id.right_drawer_1);
		assertEquals("Active", text(R.id.member_mybeautybox_status));
		assertEquals("Central Clinic, 10 Queen's Road Central", text(R.id.member_mybeautybox_pickup_location));
		// login() logs out through Settings first, since an app is already in front.
		login("cara@example.com", "Cara1234");
		section(R.id.right_drawer_1);
		assertEquals("Suspended", text(R.id.member_mybeautybox_status));
		assertNull(shown(R.id.member_mybeautybox_cancel_subscription));
		login("sam@example.com", "Sam12345");
		section(R.id.right_drawer_1);
		assertEquals("Not subscribed", text(R.id.member_mybeautybox_status));
		assertEquals("Subscribe", text(R.id.member_mybeautybox_inactive_resubscribe));
	}

	/**
	 * Edits delivery twice: first to a pickup shop, which must be chosen, then to home delivery
	 * with a new street and area.
	 */
	@Test
	public void changePickupPointThenDelivery() {
		Payments.payWaitingSubscription(AppDriver.server, "amy@example.com");
		login("amy@example.com", "Amy12345");
		section(R.id.right_drawer_1);
		tap(R.id.member_mybeautybox_edit_delivery);
		assertEquals("Please choose a pickup shop.", submit(R.id.member_mybeautybox_edit_confirm));
		pick(R.id.member_mybeautybox_pickup_point, 1);
		assertEquals("Done.", submit(R.id.member_mybeautybox_edit_confirm));
		assertEquals("Tsim Sha Tsui Shop, 20 Nathan Road", text(R.id.member_mybeautybox_pickup_location));
		tap(R.id.member_mybeautybox_edit_delivery);
		// The street and area fields used next are found through shown(), so they must be visible
		// after this second tap.
		tap(R.id.member_mybeautybox_edit_delivery);
		app.type(R.id.member_mybeautybox_delivery_street, "1 Main Street");
		pick(R.id.member_mybeautybox_delivery_area, 0);
		assertEquals("Done.", submit(R.id.member_mybeautybox_edit_confirm));
		assertEquals("Home delivery", text(R.id.member_mybeautybox_delivery_method));
		// The address parts are joined with no separators, area first.
		assertEquals("Central and Western1 Main StreetHarbour View212A", text(R.id.member_mybeautybox_address));
	}

	@Test
	public void resubscribeOpensTheSubscriptionPage() {
		login("cara@example.com", "Cara1234");
		section(R.id.right_drawer_1);
		tap(R.id.member_mybeautybox_inactive_resubscribe);
		assertTrue(app.front() instanceof MainActivity);
		// Resubscribing opens the subscription page in the main screen's WebView, with a ticket in
		// its URL.
		assertTrue(shadowOf((WebView) shown(R.id.HeroProduct_webView)).getLastLoadedUrl().contains("/web/subscribe?ticket="));
	}

	@Test
	public void unsubscribeNeedsAReason() {
		Payments.payWaitingSubscription(AppDriver.server, "amy@example.com");
		login("amy@example.com", "Amy12345");
		section(R.id.right_drawer_1);
		tap(R.id.member_mybeautybox_cancel_subscription);
		// With no reason ticked, confirm is refused; ticking one reason and typing a comment then
		// cancels the subscription.
		assertEquals("Please tick at least one reason.", submit(R.id.member_mybeautybox_unsubscribe_confirm));
		tap(R.id.member_mybeautybox_unsubscribe_answer2);
		app.type(R.id.member_mybeautybox_unsubscribe_free, "Too many boxes");
		assertEquals("Your Beauty Box subscription has been cancelled.", submit(R.id.member_mybeautybox_unsubscribe_confirm));
		assertEquals("Suspended", text(R.id.member_mybeautybox_status));
	}

	@Test
	public void wishList() {
		login("amy@example.com", "Amy12345");
		section(R.id.right_drawer_2);
		// Two products at first; deleting the first leaves one, which can be added to the cart or
		// bought now.
		assertEquals(2, rows(R.id.member_wishlist_listview));
		assertEquals("Hydra Serum", text(R.id.member_wishlist_productname_en));
		tap(R.id.member_wishlist_delete);
		assertEquals(1, rows(R.id.member_wishlist_listview));
		assertEquals("The product was added to your cart.", submit(R.id.member_wishlist_addcart));
		tap(R.id.member_wishlist_buynow);
		assertTrue(app.front() instanceof CartActivity);
	}

	@Test
	public void reorderThenCheckMyOrders() {
		login("sam@example.com", "Sam12345");
		section(R.id.right_drawer_3);
		assertEquals("Clinic Night Mask", text(R.id.member_purchasehistory_product_productname_tc));
		// Buy now from purchase history, then the staff path with pickup point 0; the history
		// afterwards shows two orders.
		tap(R.id.member_purchasehistory_buynow);
		tap(R.id.cart_mycart_pay);
		pick(R.id.cart_staff_pickup_point, 0);
		tap(R.id.cart_staff_delivery_submit);
		tap(R.id.cart_staff_thankyou_check);
		assertEquals(2, rows(R.id.member_purchasehistory_listview));
		assertEquals("Pay on pickup", text(R.id.member_purchasehistory_status));
	}

	@Test
	public void ordersByDateAndDetails() {
		login("amy@example.com", "Amy12345");
		section(R.id.right_drawer_4);
		// Kept so the field can be shown unchanged after each refused date.
		String to = text(R.id.member_purchasehistory_filter_to);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		// An end date after today is refused, and so is a start date after today.
		assertEquals(WRONG_DATE_RANGE, date(R.id.member_purchasehistory_filter_to, tomorrow));
		assertEquals(to, text(R.id.member_purchasehistory_filter_to));
		assertEquals(WRONG_DATE_RANGE, date(R.id.member_purchasehistory_filter_from, tomorrow));
		Calendar from = Calendar.getInstance();
		from.add(Calendar.DATE, -46); // the seed's 1 November
		// null means no alert, so the date was taken.
		assertNull(date(R.id.member_purchasehistory_filter_from, from));
		from.add(Calendar.DATE, -1);
		// An end date before the chosen start date is refused.
		assertEquals(WRONG_DATE_RANGE, date(R.id.member_purchasehistory_filter_to, from));
		assertEquals(to, text(R.id.member_purchasehistory_filter_to));
		tap(R.id.member_purchasehistory_filter_search);
		assertEquals(2, rows(R.id.member_purchasehistory_listview));
		ListView list = shown(R.id.member_purchasehistory_listview);
		// Opens the second order's details.
		list.performItemClick(list.getChildAt(1), 1, 0);
		app.settle();
		assertEquals("Amy Chan", text(R.id.member_purchasehistory_order_receiver));
		assertEquals("N$20", text(R.id.member_purchasehistory_order_nmoney_used));
		assertEquals("Gentle Foam Cleanser", text(R.id.member_purchasehistory_order_product));
	}

	@Test
	public void cancelUnpaidOrder() {
		login("amy@example.com", "Amy12345");
		section(R.id.right_drawer_4);
		// The message is the confirm question; submit closes it with the positive button, which
		// confirms the cancel.
		assertEquals("Cancel this order?", submit(R.id.member_purchasehistory_cancel));
		// After cancelling, the order shows no cancel button and has the status Cancelled.
		assertNull(shown(R.id.member_purchasehistory_cancel));
		assertEquals("Cancelled", text(R.id.member_purchasehistory_status));
	}

	@Test
	public void payUnpaidOrderAgain() {
		login("amy@example.com", "Amy12345");
		section(R.id.right_drawer_4);
		tap(R.id.member_purchasehistory_paynow);
		assertTrue(app.front() instanceof CartActivity);
		assertTrue(shadowOf((WebView) shown(R.id.cart_payment_webview)).getLastLoadedUrl().contains("/paypal/checkout?token=EC-"));
		app.front().onBackPressed();
		app.settle();
		// paid elsewhere while the list is open
		section(R.id.right_drawer_4);
		// Paid on the server after the list has loaded, so the screen still offers Pay now until
		// it asks the server again.
		Payments.markPaid(AppDriver.server, "INV1002");
		assertEquals("This order is no longer waiting for payment.", submit(R.id.member_purchasehistory_paynow));
		assertNull(shown(R.id.member_purchasehistory_paynow));
	}

	@Test
	public void nMoneyBalanceAndHistory() {
		login("amy@example.com", "Amy12345");
		section(R.id.right_drawer_5);
		assertEquals("120.0", text(R.id.member_nmoney_table_current));
		assertEquals(AppDriver.day(195), text(R.id.member_nmoney_current_item_right));
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		assertEquals(WRONG_DATE_RANGE, date(R.id.member_nmoney_filter_to, tomorrow));
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		assertNull(date(R.id.member_nmoney_filter_to, yesterday));
		String start = text(R.id.member_nmoney_filter_from);
		// With the end set to yesterday, a start of today is refused and the start field keeps its
		// value.
		assertEquals(WRONG_DATE_RANGE, date(R.id.member_nmoney_filter_from, Calendar.getInstance()));
		assertEquals(start, text(R.id.member_nmoney_filter_from));
		// An end of today is then taken.
		assertNull(date(R.id.member_nmoney_filter_to, Calendar.getInstance()));
		// Type option 3 narrows the list to one FRD_SHOP_GAIN entry; type 0 with an earlier start
		// date gives three.
		pick(R.id.member_nmoney_filter_type, 3);
		tap(R.id.member_nmoney_filter_search);
		assertEquals(1, rows(R.id.member_nmoney_listview));
		assertEquals("FRD_SHOP_GAIN", text(R.id.member_nmoney_type));
		pick(R.id.member_nmoney_filter_type, 0);
		Calendar from = Calendar.getInstance();
		from.add(Calendar.DATE, -46); // the seed's 1 November
		// The message is not checked; the date only widens the search.
		date(R.id.member_nmoney_filter_from, from);
		tap(R.id.member_nmoney_filter_search);
		assertEquals(3, rows(R.id.member_nmoney_listview));
	}

	@Test
	public void activityHistory() {
		login("amy@example.com", "Amy12345");
		section(R.id.right_drawer_7);
		assertEquals(4, rows(R.id.member_activityhistory_listview));
		assertEquals("Skin CV test booked", text(R.id.member_activityhistory_details));
	}

	@Test
	public void inboxFromPushAndReadMark() {
		login("amy@example.com", "Amy12345");
		// The ToAppPage extra "9" opens the message list directly, as a push would.
		app.launch(new Intent().putExtra("ToAppPage", "9"));
		assertEquals(4, rows(R.id.member_message_listview));
		ListView list = shown(R.id.member_message_listview);
		// A bold title marks an unread message; after opening it and going back, the same row is
		// no longer bold.
		assertTrue(bold(list, 1));
		list.performItemClick(list.getChildAt(1), 1, 0);
		app.settle();
		assertEquals("Hydration Week starts", text(R.id.member_message_details_title));
		assertTrue(app.html(R.id.member_message_details_webview).contains("until 31 December.</p></body>"));
		app.front().onBackPressed();
		app.settle();
		assertFalse(bold((ListView) shown(R.id.member_message_listview), 1));
		// Sam gets the messages for all, none of Amy's own, and reads them for himself
		login("sam@example.com", "Sam12345");
		app.launch(new Intent().putExtra("ToAppPage", "9"));
		assertEquals(2, rows(R.id.member_message_listview));
		assertTrue(bold((ListView) shown(R.id.member_message_listview), 0));
	}

	@Test
	public void scanAProduct() {
		login("amy@example.com", "Amy12345");
		// Each visit to this section starts the scanner again, so last() is a new request every
		// time.
		section(R.id.right_drawer_6);
		// A cancelled scan gives an alert, an unknown barcode gives another, and a known one opens
		// the product's details.
		answer(last(), Activity.RESULT_CANCELED, null);
		assertEquals("No barcode was read.", said());
		section(R.id.right_drawer_6);
		answer(last(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4890000000000"));
		assertEquals("This product is not available.", said());
		section(R.id.right_drawer_6);
		assertEquals("com.google.zxing.client.android.SCAN", last().getAction());
		answer(last(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4891234500017"));
		assertTrue(app.front() instanceof MainActivity);
		assertEquals("Hydra Serum", text(R.id.product_details_productname_en));
	}

	// ---- a person's steps

	/** Starts the app (or logs out in Settings) and logs in. */
	private void login(String email, String password) {
		// No app in front means this is the first login of the test; otherwise the account is
		// logged out first.
		if (app.front() == null)
			app.launch();
		else {
			section(R.id.right_drawer_9);
			tap(R.id.setting_logout);
		}
		app.type(R.id.member_login_email, email);
		app.type(R.id.member_login_password, password);
		app.click(R.id.member_login_login);
		// Closes every dialog the login brings up, one at a time, settling after each so that a
		// dialog shown next is caught too.
		for (Dialog d; (d = AppDriver.dialog()) != null; app.settle())
			d.dismiss();
	}

	/** A drawer entry of the front screen, hidden or not. */
	private void section(int drawerItem) {
		// Found by id on the front screen without a visibility check, so a closed drawer's entries
		// can still be clicked.
		app.front().findViewById(drawerItem).performClick();
		app.settle();
	}

	private <T extends View> T shown(int id) {
		// Searches the whole window, dialogs aside.
		return find(app.front().getWindow().getDecorView(), id);
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, int id) {
		// A view that is not shown cuts off its whole subtree, so a visible child of a hidden
		// parent is not found.
		if (!v.isShown())
			return null;
		if (v.getId() == id)
			return (T) v;
		// Depth first, in child order; the first match wins.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), id);
			if (found != null)
				return (T) found;
		}
		return null;
	}

	private String text(int id) {
		// Throws when the view is not shown, because shown() returns null.
		return ((TextView) shown(id)).getText().toString();
	}

	private int rows(int listId) {
		return ((ListView) shown(listId)).getAdapter().getCount();
	}

	private void tap(int id) {
		shown(id).performClick();
		app.settle();
	}

	/** Taps (id 0: the dialog's positive button) and returns the message then shown, closing it. */
	private String submit(int id) {
		// Id 0 means the action is the positive button of the alert already open.
		if (id == 0)
			button(DialogInterface.BUTTON_POSITIVE);
		else
			tap(id);
		// After the tap, a null message means no alert came up, and nothing is closed.
		String message = said();
		if (message != null)
			button(DialogInterface.BUTTON_POSITIVE);
		return message;
	}

	private static AlertDialog alert() {
		// Scans from the newest dialog back, skipping closed ones and those that are not
		// AlertDialogs, so the alert on top is found.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog)
				return (AlertDialog) shown.get(i);
		return null;
	}

	private static String said() {
		AlertDialog alert = alert();
		// String.valueOf turns an alert with no message into the text "null", not null.
		return alert == null ? null : String.valueOf(shadowOf(alert).getMessage());
	}

	private void button(int which) {
		// Throws when no alert is open.
		alert().getButton(which).performClick();
		app.settle();
	}

	private void pick(int spinner, int index) {
		tap(spinner);
		ListView list = alert().getListView();
		// The list's visible child at that position is passed, so the index must be among the rows
		// laid out.
		list.performItemClick(list.getChildAt(index), index, 0);
		app.settle();
	}

	/** Picks a date; returns the message it gave (closed), or null. */
	private String date(int spinner, Calendar c) {
		tap(spinner);
		((DatePickerDialog) alert()).getDatePicker().updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
		button(DialogInterface.BUTTON_POSITIVE);
		// The alert found now is the one that followed the date choice, since the picker has
		// closed.
		String message = said();
		if (message != null)
			button(DialogInterface.BUTTON_POSITIVE);
		return message;
	}

	private static boolean bold(ListView list, int row) {
		Typeface t = ((TextView) list.getChildAt(row).findViewById(R.id.member_message_title)).getTypeface();
		// A null typeface counts as not bold.
		return t != null && t.getStyle() == Typeface.BOLD;
	}

	private Intent last() {
		// The newest intent the app sent to another app.
		return app.external.get(app.external.size() - 1);
	}

	/** The other app (camera, scanner) answers the request it was started with. */
	private void answer(Intent request, int resultCode, Intent data) {
		// Delivers the result to the front activity as if the other app had finished; settle lets
		// the app act on it.
		shadowOf(app.front()).receiveResult(request, resultCode, data);
		app.settle();
	}
}
