/*
 * Keeps the login session as one LoginInfo cached through CacheManager. Each update loads it,
 * changes one field and saves it back, and each query loads it again. A user counts as logged in
 * only when the flag is set and the stored app token is unexpired, where expiry is the issue time
 * plus the lifetime minus a 100-second margin. Member details, subscription details, the tier
 * label and the staff check all depend on that test.
 */
package com.torrenor.hk.content.login;

import android.content.Context;
import android.util.Log;

import com.torrenor.hk.CacheManager;
import com.torrenor.hk.helper.utils.CalendarUtil;
import com.torrenor.hk.object.jsonbean.fw.AppAuth;
import com.torrenor.hk.object.jsonbean.fw.BeautyBoxSubscriptionInfo;
import com.torrenor.hk.object.jsonbean.fw.MemberInfo;

import java.util.Calendar;

public class LoginManager {

	/**
	 * Returns false for a missing or empty token. Otherwise expiry is issued (UNIX time) plus
	 * expires seconds, minus 100, so a token close to expiry already counts as expired. For
	 * example, with issued at T and expires 3600, the token is valid until T plus 3500 seconds. A
	 * fractional lifetime is truncated by intValue, and any parse or conversion failure also
	 * returns false.
	 */
	private static boolean isTokenValid(Context activityContext, AppAuth appAuth) {
		if (appAuth == null || appAuth.token == null || appAuth.token.equals(""))
			return false;
		try {
			Calendar expiryTime = CalendarUtil.fromUNIXTime(appAuth.issued);
			expiryTime.add(Calendar.SECOND, Double.valueOf(appAuth.expires).intValue() - 100);
			Calendar current = Calendar.getInstance();
			if (current.after(expiryTime)) {
				Log.d("LoginManager", "LoginManager Token expired: " + "expiryTime: " + expiryTime.getTimeInMillis());
				return false;
			} else {
				Log.d("LoginManager", "LoginManager Token Valid");
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void login(Context context, MemberInfo memberInfo, BeautyBoxSubscriptionInfo beautyBoxSubscriptionInfo) {
		updateMemberInfo(context, memberInfo);
		updateBBInfo(context, beautyBoxSubscriptionInfo);
		updateIsLoggedIn(context, true);
	}

	public static void logout(Context context) {
		CacheManager.clearLoginInfo(context);
		CacheManager.clearProductPackingLastUpdate(context);
	}
	
	/**
	 * Gives GuestLogin when the user is logged out or has no subscription info. Otherwise it
	 * starts at NonBBUser and changes only for status S, which gives InactiveBeautyBox, or status
	 * A with a listed mode. For example, A with SUB1M180 gives OneMonth180BeautyBox, while A with
	 * any other mode stays NonBBUser. subscription_status must be non-null, and subscribe_mode too
	 * when the status is A.
	 */
	public static String getWilliamTier(Context context) {
		String source;
		BeautyBoxSubscriptionInfo bbSubInfo = getBBInfo(context);
		if (!isLoggedIn(context)) {
            source = "GuestLogin";
        } else if (bbSubInfo != null) {
            source = "NonBBUser";
            if (bbSubInfo.subscription_status.equals("W")) {
                source = "NonBBUser";
            } else if (bbSubInfo.subscription_status.equals("A")) {
                if (bbSubInfo.subscribe_mode.equals("SUB1M120")) {
                    source = "OneMonth120BeautyBox";
                } else if (bbSubInfo.subscribe_mode.equals("SUB1M180")) {
                    source = "OneMonth180BeautyBox";
                }
            } else if (bbSubInfo.subscription_status.equals("S")) {
                source = "InactiveBeautyBox";
            } else if (bbSubInfo.subscription_status.equals("N")) {
                source = "NonBBUser";
            }
        } else {
            source = "GuestLogin";
        }
		return source;
	}

	/**
	 * The flag alone is not enough: an expired token makes this false even after
	 * updateIsLoggedIn(true).
	 */
	public static boolean isLoggedIn(Context context) {
		LoginInfo loginInfo = CacheManager.loadLoginInfo(context);
		if (loginInfo != null && loginInfo.mAppAuth != null && loginInfo.isLoggedIn) {
			return isTokenValid(context, loginInfo.mAppAuth);
		} else {
			return false;
		}
	}

	public static MemberInfo getMemberInfo(Context context) {
		MemberInfo memberInfo = null;
		if (isLoggedIn(context)) {
			LoginInfo loginInfo = CacheManager.loadLoginInfo(context);
			memberInfo = loginInfo.mMemberInfo;
		}
		return memberInfo;
	}

	public static BeautyBoxSubscriptionInfo getBBInfo(Context context) {
		BeautyBoxSubscriptionInfo bbInfo = null;
		if (isLoggedIn(context)) {
			LoginInfo loginInfo = CacheManager.loadLoginInfo(context);
			bbInfo = loginInfo.mBeautyBoxSubscriptionInfo;
		}
		return bbInfo;
	}

	/**
	 * Unlike isLoggedIn, this ignores the logged-in flag, so an unexpired token is returned even
	 * when the flag is false; otherwise it returns null.
	 */
	public static AppAuth getValidToken(Context context) {
		final LoginInfo loginInfo = CacheManager.loadLoginInfo(context);
		boolean isTokenValid = loginInfo != null && loginInfo.mAppAuth != null && isTokenValid(context, loginInfo.mAppAuth);
		return isTokenValid ? loginInfo.mAppAuth : null;
	}

	/**
	 * Unlike the other update methods, this does not create a LoginInfo, so one must already be
	 * cached, for example by updateToken.
	 */
	public static void updateIsLoggedIn(Context context, boolean isLoggedIn) {
		LoginInfo loginInfo = CacheManager.loadLoginInfo(context);
		loginInfo.isLoggedIn = isLoggedIn;
		CacheManager.saveLoginInfo(context, loginInfo);
	}

	/**
	 * Creates a LoginInfo when none is cached, leaving its other fields at their defaults.
	 */
	public static void updateToken(Context context, AppAuth appAuth) {
		LoginInfo loginInfo = CacheManager.loadLoginInfo(context);
		if (loginInfo == null) {
			loginInfo = new LoginInfo();
		}
		loginInfo.mAppAuth = appAuth;
		CacheManager.saveLoginInfo(context, loginInfo);
	}

	public static void updateMemberInfo(Context context, MemberInfo memberInfo) {
		LoginInfo loginInfo = CacheManager.loadLoginInfo(context);
		if (loginInfo == null) {
			loginInfo = new LoginInfo();
		}
		loginInfo.mMemberInfo = memberInfo;
		CacheManager.saveLoginInfo(context, loginInfo);
	}

	public static void updateBBInfo(Context context, BeautyBoxSubscriptionInfo beautyBoxSubscriptionInfo) {
		LoginInfo loginInfo = CacheManager.loadLoginInfo(context);
		if (loginInfo == null) {
			loginInfo = new LoginInfo();
		}
		loginInfo.mBeautyBoxSubscriptionInfo = beautyBoxSubscriptionInfo;
		CacheManager.saveLoginInfo(context, loginInfo);
	}
	
	/**
	 * True only when logged in with a valid token and the member's staff_id is non-null; the
	 * staff_id value itself is not checked.
	 */
	public static Boolean isStaff(Context context) {
		MemberInfo memberInfo = getMemberInfo(context);
		return isLoggedIn(context) && memberInfo != null ?
				memberInfo.staff_id != null ? 
						true :
				false
				:false;
	}
	
}
