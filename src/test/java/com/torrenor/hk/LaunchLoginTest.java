/*
 * End-to-end tests of launch, login, registration, activation and account recovery, each started
 * from the launcher against a fresh stub server through the AppDriver rule. A test drives the app
 * by typing, clicking and answering alerts, then checks the front activity, the fragment in
 * R.id.main, what CacheManager and LoginManager hold, and what the stub server recorded (SMS,
 * mail, sessions). Facebook login is faked through fb.* system properties. Helpers such as answer
 * and pickArea expect the matching dialog to be showing when they are called.
 */
package com.torrenor.hk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.torrenor.hk.content.beautybox.BeautyBoxMainPageFragment;
import com.torrenor.hk.content.login.LoginActivity;
import com.torrenor.hk.content.login.LoginForgetACFragment;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.content.login.LoginRegisterFragment;
import com.torrenor.hk.content.login.LoginRegisterSMSFragment;
import com.torrenor.hk.content.product.LandingFragment;
import com.torrenor.hk.helper.http.APIService;
import com.torrenor.hk.object.jsonbean.fw.MemberInfo;
import com.torrenor.hk.stub.Payments;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Calendar;
import java.util.Map;

/** Launch and log in / register, from the launcher's start on the servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LaunchLoginTest {
	/**
	 * Each test gets a new driver, which starts a stub server with its seed state and, after the
	 * test, closes the app's screens and stops that server.
	 */
	@Rule
	public final AppDriver app = new AppDriver();
	final Context ctx = RuntimeEnvironment.getApplication();
	static final String STORE = "https://play.google.com/store/apps/details?id=com.torrenor.hk";

	/**
	 * fb.id is a JVM-wide system property, so without this a later test's Facebook button would
	 * find an earlier test's id.
	 */
	@After
	public void fbOff() {
		System.clearProperty("fb.id");
	}

	String str(int id) {
		return ctx.getString(id);
	}

	/**
	 * The fragment in the front activity's R.id.main container; this fails with ClassCastException
	 * when the front activity is no FragmentActivity.
	 */
	Fragment shown() {
		return ((FragmentActivity) app.front()).getSupportFragmentManager().findFragmentById(R.id.main);
	}

	/** The showing alert's text, after which its button is pressed. */
	String answer(int button) {
		// If no dialog is showing, this cast gives null and the getButton call below throws
		// NullPointerException.
		AlertDialog d = (AlertDialog) AppDriver.dialog();
		// The screen text is taken before the click, because the click dismisses the alert and its
		// texts would no longer be shown.
		String text = app.screen();
		d.getButton(button).performClick();
		// Settling lets the app react to the button, for example by leaving the screen or sending
		// an intent, before the caller checks the result.
		app.settle();
		return text;
	}

	void login(String email, String pw) {
		app.type(R.id.member_login_email, email);
		app.type(R.id.member_login_password, pw);
		// click settles, so the login request and any screen change it causes are finished on
		// return.
		app.click(R.id.member_login_login);
	}

	/** Closes the app (back out of every screen) and starts it again from the launcher. */
	void relaunch() {
		// Each pass finishes the front activity and settles, so the driver pops it and resumes the
		// one below; only launch runs once the stack is empty.
		while (app.front() != null) {
			app.front().finish();
			app.settle();
		}
		app.launch();
	}

	void relaunchLoggedOut() {
		// Logging out first makes the splash route to the login screen instead of MainActivity.
		LoginManager.logout(ctx);
		relaunch();
	}

	@Test
	public void firstLaunchCachesBootstrapAndOpensLogin() {
		app.launch();
		assertTrue(app.front() instanceof LoginActivity);
		assertEquals("1.0", CacheManager.loadInit(ctx).versionControlAOS);
		assertFalse(CacheManager.loadProductSolution(ctx).isEmpty());
		assertFalse(CacheManager.loadProductBrand(ctx).isEmpty());
		assertFalse(CacheManager.loadProductCategory(ctx).isEmpty());
		assertFalse(CacheManager.loadSysAddress(ctx).isEmpty());
		assertNotNull(LoginManager.getValidToken(ctx));
		// The launch obtained an app token, yet no member is logged in.
		assertFalse(LoginManager.isLoggedIn(ctx));
	}

	@Test
	public void softUpdateOffersStoreAndCancelGoesIn() {
		// The stub server is set to offer version 1.10 without forcing it, so the splash shows the
		// soft-update alert, whose negative button goes on to login.
		AppDriver.server.setUpdate("1.10", false);
		app.launch();
		assertTrue(answer(DialogInterface.BUTTON_NEGATIVE).contains(str(R.string.force_update_soft)));
		assertTrue(app.front() instanceof LoginActivity);
		// Update opens the store and leaves the splash without its dialog (as the code is written)
		relaunch();
		// The relaunch shows the same soft alert again; this time its positive button is pressed.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(app.front() instanceof SplashActivity);
		assertNull(AppDriver.dialog());
		// Index 0 holds because the earlier Cancel sent no intent outside the app.
		assertEquals(STORE, app.external.get(0).getDataString());
	}

	@Test
	public void hardUpdateOnlyLeavesForStore() {
		AppDriver.server.setUpdate("2.0", true);
		app.launch();
		// The forced alert hides its negative button, so the store is the only way on.
		assertFalse(((AlertDialog) AppDriver.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
		assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains(str(R.string.force_update_hard)));
		// After Update the splash finishes and nothing is left on the driver's stack.
		assertNull(app.front());
		assertEquals(STORE, app.external.get(0).getDataString());
	}

	@Test
	public void relaunchRoutesByLoginState() {
		// Marks the waiting subscription of this member as paid on the stub server, so the tier
		// checked after relaunch is the paid one and not NonBBUser.
		Payments.payWaitingSubscription(AppDriver.server, "ben@example.com");
		app.launch();
		login("ben@example.com", "Ben12345");
		relaunch();
		assertTrue(app.front() instanceof MainActivity);
		assertEquals("ben@example.com", LoginManager.getMemberInfo(ctx).login_id);
		assertEquals("OneMonth120BeautyBox", LoginManager.getWilliamTier(ctx));
		// a member still to be activated is let in too
		relaunchLoggedOut();
		// Logging out keeps the last login email, and the login screen prefills it.
		assertEquals("ben@example.com", text(R.id.member_login_email));
		login("eve@example.com", "Eve12345");
		relaunch();
		assertTrue(app.front() instanceof MainActivity);
		assertEquals("Y", LoginManager.getMemberInfo(ctx).is_activation_required);
		// with the new app token it asked for, as a first start stores it: no member's session
		Object session = ((Map<?, ?>) ReflectionHelpers.getField(AppDriver.server, "sessions")).get(LoginManager.getValidToken(ctx).token);
		assertNull(ReflectionHelpers.getField(session, "member"));
	}

	@Test
	public void noTokenAsksToRetry() {
		// With the server stopped, the token request fails, so the splash shows the network_error
		// alert.
		AppDriver.server.stop();
		app.launch();
		assertTrue(app.screen().contains(str(R.string.network_error)));
		// startServer also points the app's URL properties at the new server, whose address need
		// not match the stopped one.
		AppDriver.startServer();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(app.front() instanceof LoginActivity);
	}

	@Test
	public void bannerAdOpensItsPageOncePerDisplayPeriod() {
		app.launch();
		app.click(R.id.member_login_loginguest);
		assertTrue(app.front() instanceof MainActivity);
		assertEquals("GuestLogin", LoginManager.getWilliamTier(ctx));
		app.click(R.id.ad_image);
		assertNull(AppDriver.dialog());
		assertTrue(shown() instanceof BeautyBoxMainPageFragment);
		// not again within its display period (a day), and again after it
		relaunch();
		app.click(R.id.member_login_loginguest);
		assertNull(AppDriver.dialog());
		// Moving the stored last-show time back a day makes the next launch find the display
		// period over, without any real time passing.
		Calendar dayBefore = CacheManager.loadLastAdShow(ctx);
		dayBefore.add(Calendar.DATE, -1);
		CacheManager.saveLastAdShow(ctx, dayBefore);
		relaunch();
		app.click(R.id.member_login_loginguest);
		// The ad shows again; Cancel closes it and leaves the landing fragment.
		app.click(R.id.ad_cancel);
		assertNull(AppDriver.dialog());
		assertTrue(shown() instanceof LandingFragment);
	}

	@Test
	public void loginByEmailAndPassword() {
		app.launch();
		login("amy@example.com", "Amy12345");
		assertTrue(app.front() instanceof MainActivity);
		assertTrue(LoginManager.isLoggedIn(ctx));
		assertEquals("amy@example.com", CacheManager.loadLoginEmail(ctx));
		// her Beauty Box waits for its payment: no subscriber's content
		assertEquals("NonBBUser", LoginManager.getWilliamTier(ctx));
		// neither the password's hash sent nor the member's data received is logged
		for (ShadowLog.LogItem log : ShadowLog.getLogs())
			assertFalse(log.msg, log.msg.contains(APIService.md5("Amy12345"))
					|| log.msg.contains(LoginManager.getMemberInfo(ctx).phone_mobile_local_number));
	}

	@Test
	public void wrongPasswordShowsServerMessageAfterOneRetry() {
		app.launch();
		login("amy@example.com", "Amy00000");
		assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains("The login ID or password is not correct."));
		assertNull(AppDriver.dialog());
		assertTrue(app.front() instanceof LoginActivity);
		assertFalse(LoginManager.isLoggedIn(ctx));
		// The failed login keeps the app token, so the next attempt works without a relaunch.
		assertNotNull(LoginManager.getValidToken(ctx));
		login("amy@example.com", "Amy12345");
		assertTrue(app.front() instanceof MainActivity);
	}

	@Test
	public void loginWithLinkedFacebook() {
		// The fake Facebook profile carries an id that the stub server has already linked to a
		// member, so the button logs straight in.
		System.setProperty("fb.id", "1000000001");
		app.launch();
		app.click(R.id.member_login_loginfb);
		assertTrue(app.front() instanceof MainActivity);
		assertEquals("amy@example.com", LoginManager.getMemberInfo(ctx).login_id);
	}

	/** An unlinked Facebook id goes to the registration form, filled from the profile; it registers with the id. */
	@Test
	public void unlinkedFacebookRegisters() {
		fb("2000000002", "ivy@example.com");
		app.launch();
		app.click(R.id.member_login_loginfb);
		assertTrue(shown() instanceof LoginRegisterFragment);
		// These fields come from the fb.* properties set by fb(): the name is first and last name
		// joined, and the nickname is the first name.
		assertEquals("ivy@example.com", text(R.id.member_register_email));
		assertEquals("Ivy Ho", text(R.id.member_register_name));
		assertEquals("Ivy", text(R.id.member_register_nickname));
		fillRegistration("98887777", 1);
		assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains(str(R.string.member_register_success)));
		assertTrue(shown() instanceof LoginRegisterSMSFragment);
		// the profile's Facebook id now logs in (to activation first)
		relaunchLoggedOut();
		app.click(R.id.member_login_loginfb);
		// The new account still needs activation, so a Facebook login lands on the SMS screen.
		assertTrue(shown() instanceof LoginRegisterSMSFragment);
		activate("98887777");
		assertTrue(app.front() instanceof MainActivity);
		MemberInfo m = LoginManager.getMemberInfo(ctx);
		assertEquals("ivy@example.com", m.login_id);
		assertEquals("N", m.is_activation_required);
		// fb.birthday "05/20/1990" is read as month/day/year and stored as year 1990, month 5, day
		// 20, without leading zeros.
		assertEquals("1990-5-20", m.birthday_year + "-" + m.birthday_month + "-" + m.birthday_day);
	}

	@Test
	public void registerWithFacebookButton() {
		fb("3000000003", "gil@example.com");
		app.launch();
		app.click(R.id.member_login_registerfb);
		fillRegistration("97776666", 2);
		answer(DialogInterface.BUTTON_POSITIVE);
		activate("97776666");
		// The Facebook id used for registration is kept on the member record.
		assertEquals("3000000003", LoginManager.getMemberInfo(ctx).FacebookId);
	}

	@Test
	public void registerThenActivateBySms() {
		app.launch();
		app.click(R.id.member_login_register);
		app.type(R.id.member_register_email, "hal@example.com");
		app.type(R.id.member_register_name, "Hal Wu");
		fillRegistration("96665555", 0);
		answer(DialogInterface.BUTTON_POSITIVE);
		// an empty code is refused here; a wrong one by the server
		app.click(R.id.member_register_sms_submit);
		// An empty code is answered with member_register_sms_input, without the server's message.
		assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains(str(R.string.member_register_sms_input)));
		// A code with a letter in it that the stub does not accept, so the server's own rejection
		// text is shown.
		app.type(R.id.member_register_sms_sms, "000000x");
		app.click(R.id.member_register_sms_submit);
		assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains("The activation code is not correct."));
		int sent = AppDriver.server.sms.size();
		app.click(R.id.member_register_sms_resend);
		assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains(str(R.string.member_register_sms_sended)));
		// Resend adds exactly one message to the stub server's SMS log.
		assertEquals(sent + 1, AppDriver.server.sms.size());
		// activate reads the latest SMS, which is the resent one.
		activate("96665555");
		assertTrue(app.front() instanceof MainActivity);
		assertEquals("NonBBUser", LoginManager.getWilliamTier(ctx));
		// Picking area index 0 in fillRegistration stores the id of the first seed area, A01.
		assertEquals("A01", LoginManager.getMemberInfo(ctx).addr_residential_area_id);
		relaunch();
		assertTrue(app.front() instanceof MainActivity);
	}

	/** The drawer sends a member still to be activated to the SMS screen, which returns to the drawer's screen. */
	@Test
	public void activateFromTheDrawer() {
		app.launch();
		login("eve@example.com", "Eve12345");
		// Closes the banner ad shown after login, because view() looks in a showing dialog before
		// the activity.
		app.click(R.id.ad_cancel);
		app.click(R.id.btnMenu);
		app.click(R.id.right_drawer_profilepic_frame);
		assertTrue(shown() instanceof LoginRegisterSMSFragment);
		activate("95678901");
		assertTrue(app.front() instanceof MainActivity);
		assertEquals("N", LoginManager.getMemberInfo(ctx).is_activation_required);
		app.click(R.id.btnMenu);
		app.click(R.id.right_drawer_profilepic_frame);
		// Once activated, the same drawer frame opens the member screen instead of the SMS screen.
		assertTrue(app.front() instanceof com.torrenor.hk.content.member.MemberActivity);
	}

	@Test
	public void registrationNeedsAreaAndAddress() {
		app.launch();
		app.click(R.id.member_login_register);
		app.type(R.id.member_register_street, "1 Main Street");
		// The street is filled but no area has been picked, so the area alert comes first.
		app.click(R.id.member_register_submit);
		assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains(str(R.string.member_register_alert_inputarea)));
		pickArea(0);
		app.type(R.id.member_register_street, "   ");
		app.click(R.id.member_register_submit);
		// A street of spaces only is refused like an empty one.
		assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains(str(R.string.register_valid_address)));
		// the server's own checks show its message
		app.type(R.id.member_register_flat, "B");
		// With area, street and flat filled but no email, the alert shows the server's validation
		// message.
		app.click(R.id.member_register_submit);
		assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains("Please enter a valid email address."));
		assertTrue(shown() instanceof LoginRegisterFragment);
		// a gallery pick the provider does not resolve leaves the photo as it is
		ImageView photo = app.view(R.id.member_register_choosephoto);
		Object before = photo.getDrawable();
		shown().onActivityResult(LoginRegisterFragment.PICK_IMAGE, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		// The drawables are compared by identity: the view must still hold the same object.
		assertTrue(before == photo.getDrawable());
		// and so does a camera that reports a photo but wrote none (no bitmap, as on a phone)
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		ReflectionHelpers.setField(shown(), "imageFile", new File("no-photo.jpg"));
		shown().onActivityResult(LoginRegisterFragment.TAKE_PIC, Activity.RESULT_OK, null);
		assertTrue(before == photo.getDrawable());
	}

	@Test
	public void forgottenLoginIdBySms() {
		app.launch();
		app.click(R.id.member_login_forgetac);
		// Seven digits, one short of a local mobile number, are refused with incorrect_tel.
		app.type(R.id.member_login_forgetac_filltel, "1234567");
		app.click(R.id.member_login_forgetac_submit);
		assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains(str(R.string.incorrect_tel)));
		// A well-formed number no member has: the server's message is shown and the screen stays.
		app.type(R.id.member_login_forgetac_filltel, "88889999");
		app.click(R.id.member_login_forgetac_submit);
		assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains("No member has this mobile number."));
		assertTrue(shown() instanceof LoginForgetACFragment);
		app.type(R.id.member_login_forgetac_filltel, "92345678");
		app.click(R.id.member_login_forgetac_submit);
		assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains(str(R.string.forgot_password_sms_sent)));
		assertEquals("Your login ID is ben@example.com.", AppDriver.server.lastSms("92345678"));
		// After success the app goes back to the login fragment.
		assertTrue(shown() instanceof com.torrenor.hk.content.login.LoginFragment);
	}

	@Test
	public void forgottenPasswordByMailGivesANewOne() {
		app.launch();
		app.click(R.id.member_login_forgetpw);
		// An address with no top-level domain is answered with incorrect_email.
		app.type(R.id.member_login_forgetpw_fillemail, "dan@example");
		app.click(R.id.member_login_forgetpw_submit);
		assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains(str(R.string.incorrect_email)));
		app.type(R.id.member_login_forgetpw_fillemail, "dan@example.com");
		app.click(R.id.member_login_forgetpw_submit);
		assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains(str(R.string.forgot_password_email_sent)));
		String mail = AppDriver.server.lastMail("dan@example.com");
		// The new password is the mail's text after "Your new password is " up to the first '.',
		// for example "Your new password is Ab12345." gives "Ab12345".
		login("dan@example.com", mail.substring("Your new password is ".length(), mail.indexOf('.')));
		assertTrue(app.front() instanceof MainActivity);
	}

	// ---- helpers

	void fb(String id, String email) {
		System.setProperty("fb.id", id);
		System.setProperty("fb.email", email);
		System.setProperty("fb.first_name", email.substring(0, 1).toUpperCase() + email.substring(1, 3));
		System.setProperty("fb.last_name", "Ho");
		System.setProperty("fb.name", email.substring(0, 1).toUpperCase() + email.substring(1, 3));
		System.setProperty("fb.birthday", "05/20/1990");
	}

	String text(int id) {
		return ((android.widget.TextView) app.view(id)).getText().toString();
	}

	void pickArea(int i) {
		app.click(R.id.member_register_area);
		// Clicks item i of the area chooser's list through its shadow, then settles so the choice
		// reaches the form.
		shadowOf((AlertDialog) AppDriver.dialog()).clickOnItem(i);
		app.settle();
	}

	/** Fills the rest of the form, ticks both terms and submits. */
	void fillRegistration(String mobile, int area) {
		// Both password fields get the same value so that the form's own checks pass and the
		// submit reaches the server.
		app.type(R.id.member_register_setpw, "Secret123");
		app.type(R.id.member_register_confirmpw, "Secret123");
		app.type(R.id.member_register_mobile, mobile);
		app.type(R.id.member_register_street, "2 Hill Road");
		pickArea(area);
		// Both terms must be ticked before submit.
		app.click(R.id.member_register_tnc1);
		app.click(R.id.member_register_tnc2);
		app.click(R.id.member_register_submit);
	}

	void activate(String mobile) {
		String sms = AppDriver.server.lastSms(mobile);
		// Keeps only the SMS's digits as the code; for example "Your code is 123456." becomes
		// "123456".
		app.type(R.id.member_register_sms_sms, sms.replaceAll("\\D", ""));
		app.click(R.id.member_register_sms_submit);
	}
}
