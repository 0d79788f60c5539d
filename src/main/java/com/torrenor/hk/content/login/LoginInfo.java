/*
 * Serializable holder for the cached session: app token, member and subscription details, and the
 * logged-in flag, all set by LoginManager.
 */
package com.torrenor.hk.content.login;

import com.torrenor.hk.object.jsonbean.fw.AppAuth;
import com.torrenor.hk.object.jsonbean.fw.BeautyBoxSubscriptionInfo;
import com.torrenor.hk.object.jsonbean.fw.MemberInfo;

import java.io.Serializable;

public class LoginInfo implements Serializable {
	BeautyBoxSubscriptionInfo mBeautyBoxSubscriptionInfo = null;
	MemberInfo mMemberInfo = null;
	AppAuth mAppAuth = null;
	boolean isLoggedIn = false;
}
