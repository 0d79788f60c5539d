/*
 * Calls the FW and Mtel API services against the server in AppDriver.server and checks token
 * expiry, empty cache loaders, error delivery and network failure. Rec serves as the callback for
 * both services and logs each outcome as a string, so one assertEquals compares a whole sequence.
 * ok() settles pending work and requires exactly start then ok. Each test gets a fresh
 * FragmentActivity with an attached view-less Fragment as the host that Login takes. login()
 * follows the app's order, storing an app token before the member call.
 */
package com.torrenor.hk.helper.http;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.torrenor.hk.AppDriver;
import com.torrenor.hk.CacheManager;
import com.torrenor.hk.TorrenorUtils;
import com.torrenor.hk.content.cart.CartManager;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.helper.utils.NetworkUtils;
import com.torrenor.hk.object.jsonbean.fw.AppAuth;
import com.torrenor.hk.object.jsonbean.fw.MemberInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The services against the started stand-in: the rules and error paths the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	/**
	 * Only onStart fires on the caller's thread, and app.settle() must run before any other
	 * callback arrives.
	 */
	@Rule
	public final AppDriver app = new AppDriver();
	private FragmentActivity activity;
	private Fragment host;

	/** Every outcome a callback got, in order, and the last success's object and data. */
	static class Rec implements APIService.APICallback, MtelAPIService.MtelAPICallback {
		/**
		 * Outcomes in call order, such as "start", "network", "ok" or "error 400 <message>".
		 */
		final List<String> events = new ArrayList<String>();
		Object obj;
		String data;

		public void onStart() {
			events.add("start");
		}

		public void onNetworkError() {
			events.add("network");
		}

		public void onErrorReturned(int code, String message) {
			events.add("error " + code + " " + message);
		}

		/**
		 * The serverTime variants drop the time and record the same event, so one Rec fits both
		 * callback interfaces.
		 */
		public void onErrorReturned(int code, String message, String serverTime) {
			onErrorReturned(code, message);
		}

		public void onSuccess(String raw, Object obj, String data) {
			events.add("ok");
			// Each success overwrites obj and data, so ok() sees only the last.
			this.obj = obj;
			this.data = data;
		}

		public void onSuccess(String raw, Object obj, String data, String serverTime) {
			onSuccess(raw, obj, data);
		}
	}

	@Before
	public void start() {
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host = new Fragment();
		activity.getSupportFragmentManager().beginTransaction().add(host, "host").commit();
		// commit() only schedules the add, and this runs it now so the host is attached before a
		// test uses it.
		activity.getSupportFragmentManager().executePendingTransactions();
	}

	/**
	 * An unchecked cast to the type the caller names, as in this.<AppAuth>ok(auth), so a wrong
	 * type fails only where the result is used.
	 */
	private <T> T ok(Rec r) {
		app.settle();
		assertEquals(asList("start", "ok"), r.events);
		return (T) r.obj;
	}

	/** A new app token stored as SplashActivity does, then the member bound to it as LoginFragment does. */
	private void login(String email, String password) {
		Rec auth = new Rec();
		FWAPIService.AppAuth(auth);
		LoginManager.updateToken(activity, this.<AppAuth>ok(auth));
		Rec r = new Rec();
		// The password goes out as its MD5 hash, not as plain text.
		FWAPIService.Login(host, r, email, APIService.md5(password));
		ok(r);
	}

	@Test
	public void tokenLivesUntilItsMarginAndRefreshKeepsTheMember() {
		// New tokens live an hour, far beyond the 100 s margin, so this token counts as valid.
		AppDriver.server.tokenSeconds = 3600;
		login("amy@example.com", "Amy12345");
		AppAuth first = LoginManager.getValidToken(activity);
		assertNotNull(first);
		Rec refresh = new Rec();
		FWAPIService.RefreshToken(activity, refresh);
		AppAuth second = ok(refresh);
		// Refresh issues a new token string, yet the member stays bound, as the GetMemberInfo call
		// below shows.
		assertNotEquals(first.token, second.token);
		LoginManager.updateToken(activity, second); // as SplashActivity.refreshToken does
		Rec info = new Rec();
		FWAPIService.GetMemberInfo(activity, info);
		assertEquals("amy@example.com", this.<MemberInfo>ok(info).login_id);

		// A token that lives less than LoginManager's 100 s margin is taken as expired: calls go without it.
		AppDriver.server.tokenSeconds = 60;
		refresh = new Rec();
		FWAPIService.RefreshToken(activity, refresh);
		LoginManager.updateToken(activity, this.<AppAuth>ok(refresh));
		// 60 s is less than the 100 s margin, so the token just stored already counts as expired
		// and null comes back.
		assertNull(LoginManager.getValidToken(activity));
		info = new Rec();
		FWAPIService.GetMemberInfo(activity, info);
		app.settle();
		// The call without a token is refused with 401, which goes to onErrorReturned and not to
		// onNetworkError.
		assertEquals(asList("start", "error 401 Your session is not valid. Please start the app again."), info.events);
	}

	/** Loaders whose callers iterate give empty lists, not null, before anything is saved or after a bad save. */
	@Test
	public void freshInstallCachesAreEmpty() {
		Context c = activity;
		assertTrue(CacheManager.loadSysAddress(c).isEmpty());
		assertTrue(CacheManager.loadContent(c).isEmpty());
		assertTrue(CacheManager.getContentList(c, "BeautyBox", "BeautyBoxTreatmentList").isEmpty());
		assertTrue(CacheManager.loadProductSolution(c).isEmpty());
		assertTrue(CacheManager.loadProductCategory(c).isEmpty());
		assertTrue(TorrenorUtils.getProductPackingList(c).isEmpty());
		assertTrue(CartManager.loadCart(c).isEmpty());
		// loadInit gives an object rather than a list, and it is not null even on a fresh install.
		assertNotNull(CacheManager.loadInit(c));
		assertNull(LoginManager.getValidToken(c));
		// GetPickupPoints' data is an object, which two callers save where a list is read
		CacheManager.savePickupPoint(c, "{\"title\":\"Pick up at a shop\",\"pickup_pt_list\":[]}");
		// An object saved where a list is read gives an empty list instead of an exception.
		assertTrue(CacheManager.loadPickupPoint(c).isEmpty());
		// The JSON literal null also loads as empty.
		CacheManager.saveSysAddress(c, "null");
		assertTrue(CacheManager.loadSysAddress(c).isEmpty());
	}

	@Test
	public void serverErrorReachesOnErrorReturnedOnly() throws Exception {
		Rec auth = new Rec();
		FWAPIService.AppAuth(auth);
		LoginManager.updateToken(activity, this.<AppAuth>ok(auth));
		// Both requests are made before any settle, so they are pending together.
		Rec fw = new Rec(), mtel = new Rec();
		FWAPIService.Login(host, fw, "amy@example.com", APIService.md5("Amy00000"));
		MtelAPIService.GetContent(mtel, "NoSuchTier");
		assertEquals(asList("start"), fw.events); // at once, on the caller's thread
		app.settle();
		// The 400 reaches onErrorReturned alone, and neither ok nor network follows it.
		assertEquals(asList("start", "error 400 The login ID or password is not correct."), fw.events);
		assertEquals(asList("start", "error 400 There is no content for NoSuchTier."), mtel.events);
		// a body with text outside Latin-1 is sent as the UTF-8 its header names
		final String[] out = new String[1];
		NetworkUtils.doPostJson(null, AppDriver.server.mtelUrl() + "GetContent", new JSONObject().put("williamTier", "\u6703\u54e1"),
				new NetworkUtils.NetworkCallback() {
					// A network error leaves out[0] null, so the assertion below then fails.
					public void onNetworkError() {
					}

					public void onResponse(String output) {
						out[0] = output;
					}
				});
		app.settle();
		// The server repeats the tier in its message, so finding the characters intact shows that
		// the request and the reply were both encoded correctly.
		assertTrue(out[0], out[0].contains("There is no content for \u6703\u54e1."));
	}

	@Test
	public void unreachableOrUnreadableServerGivesOneOutcome() {
		// Sends Mtel calls to a path whose reply the service cannot read, which the error -1 below
		// shows.
		System.setProperty("torrenor.mtel.url", AppDriver.server.baseUrl() + "web/");
		Rec page = new Rec();
		MtelAPIService.GetInit(page);
		app.settle();
		// Exactly two events, start and one error, with no ok or network event besides.
		assertEquals(2, page.events.size());
		assertTrue(page.events.get(1), page.events.get(1).startsWith("error -1 "));

		// With the server stopped, both services end in onNetworkError after the same start.
		AppDriver.server.stop();
		Rec fw = new Rec(), mtel = new Rec();
		FWAPIService.AppAuth(fw);
		MtelAPIService.GetInit(mtel);
		app.settle();
		assertEquals(asList("start", "network"), fw.events);
		assertEquals(asList("start", "network"), mtel.events);
	}
}
