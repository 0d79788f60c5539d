/*
 * Drives the app through its settings screen from launch under Robolectric, pressing views by id
 * through the AppDriver rule. The tests cover the about, disclaimer and privacy pages, which are
 * read back as HTML from one shared web view. They also cover the push toggle, which is stored in
 * the cache, and logging out, which returns to the login screen with the email kept and a
 * different token. The page helper ends each page visit by going back and settling, so the next
 * click lands on the settings screen again.
 */
package com.torrenor.hk.content.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torrenor.hk.AppDriver;
import com.torrenor.hk.CacheManager;
import com.torrenor.hk.R;
import com.torrenor.hk.content.login.LoginActivity;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.object.jsonbean.mtel.InitObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings jobs run from the app's start on the servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	/**
	 * JUnit creates a new instance of the class for each test method, so every test gets its own
	 * driver and launches the app itself.
	 */
	@Rule
	public final AppDriver app = new AppDriver();

	@Test
	public void aboutDisclaimerPrivacyAndVersionAsGuest() {
		app.launch();
		app.click(R.id.member_login_loginguest);
		app.click(R.id.right_drawer_9);
		assertEquals("Version 1.0", ((TextView) app.view(R.id.setting_version)).getText().toString());
		assertEquals(View.INVISIBLE, app.view(R.id.setting_logout).getVisibility());
		// The about page is compared with the cached init object's own text, not with a fixed
		// string, so only faithful display is checked.
		assertEquals(CacheManager.loadInit(app.front()).aboutTorreNor, page(R.id.setting_about));
		assertTrue(page(R.id.setting_tnc).startsWith("<h3>Disclaimer"));
		assertTrue(page(R.id.setting_privacy).startsWith("<h3>Privacy Policy"));
		InitObject init = CacheManager.loadInit(app.front());
		// Rewriting the cached init and then reopening the page shows that the privacy screen
		// reads the cache on each opening rather than keeping its first load.
		init.privacyPolicy = "<p style=\"color:#336699\">100% of your data stays with us.</p>";
		CacheManager.saveInit(app.front(), new Gson().toJson(init));
		assertEquals(init.privacyPolicy, page(R.id.setting_privacy));
	}

	@Test
	public void pushOnAndOff() {
		app.launch();
		app.click(R.id.member_login_loginguest);
		app.click(R.id.right_drawer_9);
		// Push starts selected on a fresh start; one click clears it in the cache, and reopening
		// settings shows the toggle reading that stored value.
		assertTrue(app.view(R.id.setting_push_enable).isSelected());
		app.click(R.id.setting_push_enable);
		assertFalse(CacheManager.loadPushEnable(app.front()));
		app.front().onBackPressed();
		app.settle();
		app.click(R.id.right_drawer_9);
		assertFalse(app.view(R.id.setting_push_enable).isSelected());
		app.click(R.id.setting_push_enable);
		assertTrue(CacheManager.loadPushEnable(app.front()));
	}

	@Test
	public void logOutThenMemberSectionsNeedLogin() {
		app.launch();
		app.type(R.id.member_login_email, "amy@example.com");
		app.type(R.id.member_login_password, "Amy12345");
		app.click(R.id.member_login_login);
		app.click(R.id.right_drawer_9);
		// The token is taken before logout so the check after it can show that logout replaced the
		// token, not just the logged-in flag.
		String token = LoginManager.getValidToken(app.front()).token;
		app.click(R.id.setting_logout);
		assertTrue(app.front() instanceof LoginActivity);
		assertEquals("amy@example.com", ((TextView) app.view(R.id.member_login_email)).getText().toString());
		assertFalse(LoginManager.isLoggedIn(app.front()));
		assertNotEquals(token, LoginManager.getValidToken(app.front()).token);
		app.click(R.id.member_login_loginguest);
		// As a guest after logout, the drawer's profile picture leads back to login, so member
		// sections need a login again.
		app.click(R.id.right_drawer_profilepic_frame);
		assertTrue(app.front() instanceof LoginActivity);
	}

	/** Opens an entry and returns the HTML it shows, then goes back. */
	private String page(int entry) {
		app.click(entry);
		String html = app.html(R.id.setting_abouttncprivacy_webview);
		app.front().onBackPressed();
		app.settle();
		return html;
	}
}
