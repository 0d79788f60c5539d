/*
 * Maps each FW server operation to one static method that passes its method name, the type its
 * Data should become, and its arguments as alternating name and value pairs to call. call finds a
 * Context from the host, asks LoginManager for a valid token and hands everything to
 * APIService.post. APIService.post builds the JSON body, posts it, and reports onStart and then
 * one result to the APICallback. Fragment hosts are passed on to NetworkUtils, while Activity
 * hosts and null go as no fragment. Null arguments are dropped from the body, because Gson leaves
 * out null map values by default.
 */
package com.torrenor.hk.helper.http;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

import com.torrenor.hk.content.cart.CartObject;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.helper.http.APIService.APICallback;
import com.torrenor.hk.helper.utils.Constant;
import com.torrenor.hk.object.jsonbean.fw.ActivityRecord;
import com.torrenor.hk.object.jsonbean.fw.AppAuth;
import com.torrenor.hk.object.jsonbean.fw.AreaDetails;
import com.torrenor.hk.object.jsonbean.fw.BeautyBoxSubscriptionInfo;
import com.torrenor.hk.object.jsonbean.fw.BeautyBoxWOMFeedResponse;
import com.torrenor.hk.object.jsonbean.fw.CheckInvoicePaypalStatusResponse;
import com.torrenor.hk.object.jsonbean.fw.CheckoutShoppingCartResponse;
import com.torrenor.hk.object.jsonbean.fw.Invoice;
import com.torrenor.hk.object.jsonbean.fw.MemberInfo;
import com.torrenor.hk.object.jsonbean.fw.NDollarInfo;
import com.torrenor.hk.object.jsonbean.fw.NDollarRecord;
import com.torrenor.hk.object.jsonbean.fw.PaypalUpdateToInvoiceResponse;
import com.torrenor.hk.object.jsonbean.fw.PickupPointList;
import com.torrenor.hk.object.jsonbean.fw.ProductPackingId;
import com.torrenor.hk.object.jsonbean.fw.RetryPaypalResponse;
import com.torrenor.hk.object.jsonbean.fw.ShoppingCartCoupon;
import com.torrenor.hk.object.jsonbean.fw.Timeslot;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The FW member and shop service. Each method posts its arguments (JSON keys = the parameter names
 * after the callback) and the stored app token ("Token") to Constant.getFWBaseUrl() + method name.
 */
public class FWAPIService {
	/** host: the Fragment, the Activity, or null (AppAuth: no token). */
	private static void call(Object host, APICallback cb, String method, Type type, Object... namesAndValues) {
		// A Fragment yields its Activity, which is null once the fragment is detached; any other
		// host must be a Context or null, or the cast throws ClassCastException.
		Context ctx = host instanceof Fragment ? ((Fragment) host).getActivity() : (Context) host;
		// With no context there is no token, so the body has no "Token" key, as for AppAuth; which
		// token counts as valid is decided by LoginManager.
		AppAuth auth = ctx == null ? null : LoginManager.getValidToken(ctx);
		// Worked example: Login(fragment, cb, "u1", h) posts
		// {"loginId":"u1","md5Password":h,"Token":t} to the FW base URL plus "Login", keeping
		// argument order. A Data that cannot be mapped to type ends in onErrorReturned(-1, ...)
		// even when the server sent Code 0.
		APIService.post(host, Constant.getFWBaseUrl() + method, type, cb, null, auth == null ? null : auth.token, namesAndValues);
	}

	// Auth and session

	public static void AppAuth(APICallback cb) {
		// This is the only call made without a host, so it never sends a token; its Data becomes
		// an AppAuth, whose token field call reads on later requests.
		call(null, cb, "AppAuth", AppAuth.class);
	}

	public static void RefreshToken(Activity activity, APICallback cb) {
		// Sends the current token, if LoginManager still returns one, and maps the reply to a new
		// AppAuth; nothing here stores that reply.
		call(activity, cb, "RefreshToken", AppAuth.class);
	}

	/** The session model: the server binds the member to the app token; nothing is saved here. */
	public static void Login(Fragment fragment, APICallback cb, String loginId, String md5Password) {
		// Object.class leaves Data as whatever Gson builds for it, for example a map for a JSON
		// object, or null when Data is absent.
		call(fragment, cb, "Login", Object.class, "loginId", loginId, "md5Password", md5Password);
	}

	public static void FacebookLogin(Fragment fragment, APICallback cb, String facebookId) {
		call(fragment, cb, "FacebookLogin", Object.class, "facebookId", facebookId);
	}

	public static void LoginToWebView(Activity activity, APICallback cb, String targetUrl) {
		// String.class hands the Data string to onSuccess as it is, or its JSON text when Data is
		// an object or array, with no mapping.
		call(activity, cb, "LoginToWebView", String.class, "targetUrl", targetUrl);
	}

	/** Passwords in plain text, as the caller gives them. */
	public static void RegisterMember(Fragment fragment, APICallback cb, String staffId, String email, String password,
			String confirmPassword, String name, String nickname, String gender, String mobile, int dobYear, int dobMonth,
			int dobDay, String flat, String floor, String block, String building, String street, String areaId,
			String referralCode, String facebookId, String facebookEmail, String facebookAccessToken,
			String facebookExpires, boolean agree, boolean agree2) {
		// dobYear, dobMonth and dobDay go as JSON numbers and agree and agree2 as JSON booleans;
		// any null Facebook field is left out of the body.
		call(fragment, cb, "RegisterMember", MemberInfo.class, "staffId", staffId, "email", email, "password", password,
				"confirmPassword", confirmPassword, "name", name, "nickname", nickname, "gender", gender, "mobile", mobile,
				"dobYear", dobYear, "dobMonth", dobMonth, "dobDay", dobDay, "flat", flat, "floor", floor, "block", block,
				"building", building, "street", street, "areaId", areaId, "referralCode", referralCode,
				"facebookId", facebookId, "facebookEmail", facebookEmail, "facebookAccessToken", facebookAccessToken,
				"facebookExpires", facebookExpires, "agree", agree, "agree2", agree2);
	}

	public static void ResendActivationSms(Fragment fragment, APICallback cb, String loginId) {
		call(fragment, cb, "ResendActivationSms", Object.class, "loginId", loginId);
	}

	public static void VerifyMemberSms(Fragment fragment, APICallback cb, String loginId, String activationCode) {
		// activationCode goes as a JSON string, so a code with leading zeros keeps them.
		call(fragment, cb, "VerifyMemberSms", Object.class, "loginId", loginId, "activationCode", activationCode);
	}

	public static void ForgetPassword(Fragment fragment, APICallback cb, String email) {
		call(fragment, cb, "ForgetPassword", Object.class, "email", email);
	}

	public static void ForgetLoginId(Fragment fragment, APICallback cb, String mobile) {
		call(fragment, cb, "ForgetLoginId", Object.class, "mobile", mobile);
	}

	// Member profile and history

	public static void GetMemberInfo(Fragment fragment, APICallback cb) {
		// With no arguments, the body is {"Token":t}, or {} when no token is found.
		call(fragment, cb, "GetMemberInfo", MemberInfo.class);
	}

	public static void GetMemberInfo(Activity activity, APICallback cb) {
		// The two overloads differ only in host: this one passes no fragment on to NetworkUtils,
		// so its request is not tied to a fragment.
		call(activity, cb, "GetMemberInfo", MemberInfo.class);
	}

	/** avatar goes as Base64 JPEG text (left out when null); newPassword is plain text, "" when unchanged. */
	public static void UpdateMemberInfo(Fragment fragment, APICallback cb, String md5CurrentPassword, String nickname,
			String email, String flat, String floor, String block, String building, String street, String areaId,
			Bitmap avatar, String avatarFileName, String newPassword) {
		// The avatar Bitmap is compressed at quality 90 and encoded inside APIService.post before
		// the request is made, on the calling thread, so a large bitmap delays this call;
		// avatarFileName goes unchanged beside it.
		call(fragment, cb, "UpdateMemberInfo", Object.class, "md5CurrentPassword", md5CurrentPassword,
				"nickname", nickname, "email", email, "flat", flat, "floor", floor, "block", block, "building", building,
				"street", street, "areaId", areaId, "avatar", avatar, "avatarFileName", avatarFileName,
				"newPassword", newPassword);
	}

	public static void ConnectFacebook(Fragment fragment, APICallback cb, String facebookId, String facebookAccessToken,
			String facebookExpires) {
		// facebookExpires goes as the caller formats it, as a string.
		call(fragment, cb, "ConnectFacebook", Object.class, "facebookId", facebookId,
				"facebookAccessToken", facebookAccessToken, "facebookExpires", facebookExpires);
	}

	public static void DisconnectFacebook(Fragment fragment, APICallback cb) {
		// No arguments besides the token, so without a token the body is {}.
		call(fragment, cb, "DisconnectFacebook", Object.class);
	}

	public static void UseProductAppReferralCode(Fragment fragment, APICallback cb, String referralCode) {
		call(fragment, cb, "UseProductAppReferralCode", Object.class, "referralCode", referralCode);
	}

	public static void GetActivityHistory(Fragment fragment, APICallback cb) {
		// APIService.list gives ArrayList<ActivityRecord>, a parameterized type, so a missing or
		// null Data reaches onSuccess as an empty list rather than null.
		call(fragment, cb, "GetActivityHistory", APIService.list(ActivityRecord.class));
	}

	public static void GetAvailableNDollarBags(Fragment fragment, APICallback cb) {
		call(fragment, cb, "GetAvailableNDollarBags", NDollarInfo.class);
	}

	public static void GetNDollarHistory(Fragment fragment, APICallback cb, String fromDate, String toDate, String typeId) {
		// fromDate, toDate and typeId go as strings in the caller's own format; null ones are left
		// out of the body.
		call(fragment, cb, "GetNDollarHistory", APIService.list(NDollarRecord.class), "fromDate", fromDate, "toDate", toDate,
				"typeId", typeId);
	}

	public static void GetPurchaseHistory(Fragment fragment, APICallback cb, String fromDate, String toDate) {
		// Data becomes ArrayList<Invoice>, each element filled by Gson from fields of the same
		// names, and empty when Data is null.
		call(fragment, cb, "GetPurchaseHistory", APIService.list(Invoice.class), "fromDate", fromDate, "toDate", toDate);
	}

	public static void CancelPayment(Fragment fragment, APICallback cb, String invoiceNo) {
		call(fragment, cb, "CancelPayment", Object.class, "invoiceNo", invoiceNo);
	}

	public static void RetryPaypal(Fragment fragment, APICallback cb, String invoiceNo) {
		// Data becomes one RetryPaypalResponse; an absent Data gives null, because only list types
		// get an empty default.
		call(fragment, cb, "RetryPaypal", RetryPaypalResponse.class, "invoiceNo", invoiceNo);
	}

	// Beauty Box

	public static void GetBeautyBoxSubscriptionInfo(Fragment fragment, APICallback cb) {
		// Single-object types such as BeautyBoxSubscriptionInfo reach onSuccess as null when Data
		// is null, so the callback has to check before using the result.
		call(fragment, cb, "GetBeautyBoxSubscriptionInfo", BeautyBoxSubscriptionInfo.class);
	}

	public static void GetBeautyBoxSubscriptionInfo(Activity activity, APICallback cb) {
		// Same request as the Fragment overload, with no fragment passed on to NetworkUtils.
		call(activity, cb, "GetBeautyBoxSubscriptionInfo", BeautyBoxSubscriptionInfo.class);
	}

	public static void SubscribeBeautyBoxWebView(Activity activity, APICallback cb) {
		// String.class again: the callback gets the Data text without mapping.
		call(activity, cb, "SubscribeBeautyBoxWebView", String.class);
	}

	public static void UnsubscribeBeautyBox(Fragment fragment, APICallback cb, List<String> reasons, String freeText) {
		// reasons becomes a JSON array of strings; an empty list posts [] while a null list drops
		// the key.
		call(fragment, cb, "UnsubscribeBeautyBox", Object.class, "reasons", reasons, "freeText", freeText);
	}

	public static void UpdateBeautyBoxSubscriptionInfoDelivery(Fragment fragment, APICallback cb, String surname,
			String firstname, String mobile, String flat, String floor, String block, String building, String street,
			String areaId) {
		// Delivery details go as separate address fields, each a string; a null field is left out
		// rather than sent empty.
		call(fragment, cb, "UpdateBeautyBoxSubscriptionInfoDelivery", Object.class, "surname", surname,
				"firstname", firstname, "mobile", mobile, "flat", flat, "floor", floor, "block", block,
				"building", building, "street", street, "areaId", areaId);
	}

	public static void UpdateBeautyBoxSubscriptionInfoPickup(Fragment fragment, APICallback cb, String surname,
			String firstname, String shopId) {
		// Unlike the delivery update, only names and a shopId are sent, with no address fields.
		call(fragment, cb, "UpdateBeautyBoxSubscriptionInfoPickup", Object.class, "surname", surname,
				"firstname", firstname, "shopId", shopId);
	}

	/** checkoutType: "M" member, "Q" staff with quota, "S" staff without quota. */
	public static void GetPickupPoints(Fragment fragment, APICallback cb, String checkoutType) {
		call(fragment, cb, "GetPickupPoints", PickupPointList.class, "checkoutType", checkoutType);
	}

	public static void GetBeautyBoxWOMFeedCount(Fragment fragment, APICallback cb) {
		// The count comes back as text: a numeric Data of 12 reaches onSuccess as "12", and
		// parsing it is up to the caller.
		call(fragment, cb, "GetBeautyBoxWOMFeedCount", String.class);
	}

	/** lastWomFeedId: "" for the first page. */
	public static void GetBeautyBoxWOMFeeds(Fragment fragment, APICallback cb, String lastWomFeedId) {
		// Data becomes one BeautyBoxWOMFeedResponse object, not a list, so an absent Data gives
		// null.
		call(fragment, cb, "GetBeautyBoxWOMFeeds", BeautyBoxWOMFeedResponse.class, "lastWomFeedId", lastWomFeedId);
	}

	/** photo goes as Base64 JPEG text. */
	public static void AddBeautyBoxWOMFeed(Fragment fragment, APICallback cb, Bitmap photo, String nickname, String content) {
		// photo is compressed and encoded in APIService.post like the avatar in UpdateMemberInfo;
		// a null photo drops the key.
		call(fragment, cb, "AddBeautyBoxWOMFeed", Object.class, "photo", photo, "nickname", nickname, "content", content);
	}

	public static void GetSubscriberCount(Fragment fragment, APICallback cb) {
		// Returned as text for the same reason as GetBeautyBoxWOMFeedCount.
		call(fragment, cb, "GetSubscriberCount", String.class);
	}

	public static void RegisterCrossBundleTreatmentWebView(Fragment fragment, APICallback cb) {
		// Like SubscribeBeautyBoxWebView, this returns the Data text unmapped.
		call(fragment, cb, "RegisterCrossBundleTreatmentWebView", String.class);
	}

	// Wish list and comments

	public static void ListWishlistProducts(Fragment fragment, APICallback cb) {
		// Data becomes ArrayList<ProductPackingId>, empty when the server sends no Data.
		call(fragment, cb, "ListWishlistProducts", APIService.list(ProductPackingId.class));
	}

	public static void AddProductToWishlist(Fragment fragment, APICallback cb, String productId, String packingId) {
		// productId and packingId go together as two strings; removal below sends the same pair.
		call(fragment, cb, "AddProductToWishlist", Object.class, "productId", productId, "packingId", packingId);
	}

	public static void RemoveProductFromWishlist(Fragment fragment, APICallback cb, String productId, String packingId) {
		call(fragment, cb, "RemoveProductFromWishlist", Object.class, "productId", productId, "packingId", packingId);
	}

	/** memberId and language: the caller sends "". */
	public static void AddProductRatingAndComments(Fragment fragment, APICallback cb, String productId, String memberId,
			String memberName, int rating, String comment, String language) {
		// rating goes as a JSON number; an empty memberId or language still appears in the body as
		// "", unlike a null one.
		call(fragment, cb, "AddProductRatingAndComments", Object.class, "productId", productId, "memberId", memberId,
				"memberName", memberName, "rating", rating, "comment", comment, "language", language);
	}

	// Cart, checkout and PayPal

	/** mobile: the BA customer's number, null for a member's cart. */
	public static void CheckoutShoppingCartPreview_ProductListOnly(Fragment fragment, APICallback cb, List<CartObject> cart,
			String mobile) {
		// cart becomes a JSON array built by Gson from each CartObject's fields; a null mobile is
		// dropped, so that body carries no "mobile" key at all.
		call(fragment, cb, "CheckoutShoppingCartPreview_ProductListOnly", CheckoutShoppingCartResponse.class,
				"cart", cart, "mobile", mobile);
	}

	/** useNDollar: the N-money amount to spend; deliveryMethod: "N" 2-day, "A" 24-hour. */
	public static void CheckoutShoppingCartPreview_WithDetails(Fragment fragment, APICallback cb, int useNDollar,
			ArrayList<CartObject> cart, String totalToBePaid, String deliveryMethod, Timeslot timeslot, String name,
			String mobile, String flat, String floor, String block, String building, String street, String areaId,
			String remarks, String staffNo, String mmc, String paypalReturnUrl) {
		// timeslot goes as a nested JSON object built from the same Timeslot type that
		// GetDeliveryTimeslotAvailable returns; useNDollar goes as a JSON number.
		call(fragment, cb, "CheckoutShoppingCartPreview_WithDetails", CheckoutShoppingCartResponse.class,
				"useNDollar", useNDollar, "cart", cart, "totalToBePaid", totalToBePaid, "deliveryMethod", deliveryMethod,
				"timeslot", timeslot, "name", name, "mobile", mobile, "flat", flat, "floor", floor, "block", block,
				"building", building, "street", street, "areaId", areaId, "remarks", remarks, "staffNo", staffNo,
				"mmc", mmc, "paypalReturnUrl", paypalReturnUrl);
	}

	public static void CheckoutShoppingCartPayPalMember(Fragment fragment, APICallback cb, int useNDollar,
			ArrayList<CartObject> cart, ArrayList<ShoppingCartCoupon> coupons, String totalToBePaid,
			String deliveryMethod, Timeslot timeslot, String name, String mobile, String flat, String floor,
			String block, String building, String street, String areaId, String remarks, String staffNo, String mmc,
			String paypalReturnUrl) {
		// The body is the preview-with-details body plus "coupons" after "cart", a JSON array of
		// ShoppingCartCoupon objects.
		call(fragment, cb, "CheckoutShoppingCartPayPalMember", CheckoutShoppingCartResponse.class,
				"useNDollar", useNDollar, "cart", cart, "coupons", coupons, "totalToBePaid", totalToBePaid,
				"deliveryMethod", deliveryMethod, "timeslot", timeslot, "name", name, "mobile", mobile, "flat", flat,
				"floor", floor, "block", block, "building", building, "street", street, "areaId", areaId,
				"remarks", remarks, "staffNo", staffNo, "mmc", mmc, "paypalReturnUrl", paypalReturnUrl);
	}

	public static void CheckoutShoppingCartPreview_Staff_WithDetails(Fragment fragment, APICallback cb, int useNDollar,
			ArrayList<CartObject> cart, String totalToBePaid, String shopId) {
		// Staff calls send a shopId in place of the delivery address fields.
		call(fragment, cb, "CheckoutShoppingCartPreview_Staff_WithDetails", CheckoutShoppingCartResponse.class,
				"useNDollar", useNDollar, "cart", cart, "totalToBePaid", totalToBePaid, "shopId", shopId);
	}

	public static void CheckoutShoppingCartStaff_COD(Fragment fragment, APICallback cb, ArrayList<CartObject> cart,
			int totalToBePaid, String shopId) {
		// Here totalToBePaid is an int and goes as a JSON number, while the preview and PayPal
		// calls send it as a string.
		call(fragment, cb, "CheckoutShoppingCartStaff_COD", CheckoutShoppingCartResponse.class, "cart", cart,
				"totalToBePaid", totalToBePaid, "shopId", shopId);
	}

	public static void CheckoutShoppingCartPayPalStaff(Fragment fragment, APICallback cb, int useNDollar,
			ArrayList<CartObject> cart, String totalToBePaid, String shopId, String paypalReturnUrl) {
		// Same body as the staff preview plus paypalReturnUrl.
		call(fragment, cb, "CheckoutShoppingCartPayPalStaff", CheckoutShoppingCartResponse.class,
				"useNDollar", useNDollar, "cart", cart, "totalToBePaid", totalToBePaid, "shopId", shopId,
				"paypalReturnUrl", paypalReturnUrl);
	}

	public static void CheckoutShoppingCartBA(Fragment fragment, APICallback cb, List<CartObject> cart, int totalToBePaid,
			String mobile, String paymentReference) {
		// totalToBePaid is a JSON number, as in the COD call; paymentReference goes as given.
		call(fragment, cb, "CheckoutShoppingCartBA", CheckoutShoppingCartResponse.class, "cart", cart,
				"totalToBePaid", totalToBePaid, "mobile", mobile, "paymentReference", paymentReference);
	}

	public static void GetDeliveryTimeslotAvailable(Fragment fragment, APICallback cb) {
		// Data becomes ArrayList<Timeslot>, empty when Data is null.
		call(fragment, cb, "GetDeliveryTimeslotAvailable", APIService.list(Timeslot.class));
	}

	/** paypalToken and payerId: the "token" and "PayerID" query parameters of PayPal's return URL. */
	public static void PaypalUpdateToInvoice(Fragment fragment, APICallback cb, String paypalToken, String payerId) {
		// Data becomes one PaypalUpdateToInvoiceResponse, or null when Data is absent.
		call(fragment, cb, "PaypalUpdateToInvoice", PaypalUpdateToInvoiceResponse.class, "paypalToken", paypalToken,
				"payerId", payerId);
	}

	public static void CheckInvoicePaypalStatus(Fragment fragment, APICallback cb, String invoiceNo) {
		// Data becomes one CheckInvoicePaypalStatusResponse, looked up by the invoice number
		// string.
		call(fragment, cb, "CheckInvoicePaypalStatus", CheckInvoicePaypalStatusResponse.class, "invoiceNo", invoiceNo);
	}

	// Reference data and staff

	public static void GetAddressArea(Activity activity, APICallback cb) {
		// With an Activity host the area list loads without a fragment; Data becomes
		// ArrayList<AreaDetails>, empty when Data is null.
		call(activity, cb, "GetAddressArea", APIService.list(AreaDetails.class));
	}

	public static void GetStaffQuotaLeft(Activity activity, APICallback cb) {
		// Integer.class maps a numeric Data to an Integer; an absent Data gives null, not 0, and a
		// non-numeric Data makes APIService.post report onErrorReturned(-1, ...).
		call(activity, cb, "GetStaffQuotaLeft", Integer.class);
	}
}
