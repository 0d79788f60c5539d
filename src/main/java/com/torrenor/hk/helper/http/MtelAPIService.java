/*
 * Maps each catalogue and content operation to one static method that passes its method name, its
 * Data type and its name/value pairs to APIService.post with the MtelAPICallback. Results arrive
 * as onStart, then onSuccess or onErrorReturned, each also carrying the envelope's ServerTime. No
 * "Token" key is ever added: calls that need one send it as an ordinary lowercase "token"
 * argument. Only the three methods that take a Fragment give NetworkUtils a fragment; all the
 * others pass none.
 */
package com.torrenor.hk.helper.http;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.torrenor.hk.helper.utils.Constant;
import com.torrenor.hk.object.jsonbean.mtel.GetContentResponse;
import com.torrenor.hk.object.jsonbean.mtel.InitObject;
import com.torrenor.hk.object.jsonbean.mtel.NewsObject;
import com.torrenor.hk.object.jsonbean.mtel.ProductBrandObject;
import com.torrenor.hk.object.jsonbean.mtel.ProductCategoryObject;
import com.torrenor.hk.object.jsonbean.mtel.ProductCommentObject;
import com.torrenor.hk.object.jsonbean.mtel.ProductObject;
import com.torrenor.hk.object.jsonbean.mtel.ProductSolutionObject;

import java.lang.reflect.Type;

/**
 * The Mtel content and catalogue service. Each method posts its arguments (JSON keys = the parameter
 * names after the callback) to Constant.getMtelBaseUrl() + method name; it sends no token of its own.
 */
public class MtelAPIService {

	/**
	 * serverTime is the envelope's ServerTime text and is passed on errors as well, whenever the
	 * envelope could be read; otherwise it is null.
	 */
	public interface MtelAPICallback {
		void onStart();
		void onNetworkError();
		void onErrorReturned(int errorCode, String errorMessage, String serverTime);
		void onSuccess(String rawResponseString, Object responseObject, String objectJsonString, String serverTime);
	}

	private static void call(Fragment host, MtelAPICallback cb, String method, Type type, Object... namesAndValues) {
		// A null APICallback makes APIService.post report to this callback, and a null token keeps
		// "Token" out of the body.
		APIService.post(host, Constant.getMtelBaseUrl() + method, type, null, cb, null, namesAndValues);
	}

	public static void GetInit(MtelAPICallback cb) {
		call(null, cb, "GetInit", InitObject.class);
	}

	public static void GetNDProductSolution(MtelAPICallback cb) {
		// List types: a null or missing Data arrives as an empty ArrayList rather than null.
		call(null, cb, "GetNDProductSolution", APIService.list(ProductSolutionObject.class));
	}

	public static void GetNDProductBrand(MtelAPICallback cb) {
		call(null, cb, "GetNDProductBrand", APIService.list(ProductBrandObject.class));
	}

	public static void GetNDProductCategory(MtelAPICallback cb) {
		call(null, cb, "GetNDProductCategory", APIService.list(ProductCategoryObject.class));
	}

	/** lastUpdate: "" for the whole catalogue; isStaff and haveQuota choose the price list. */
	public static void GetNDProductPacking(MtelAPICallback cb, String lastUpdate, Boolean isStaff, Boolean haveQuota) {
		// isStaff and haveQuota are boxed, so a null one is left out of the body instead of being
		// sent as false.
		call(null, cb, "GetNDProductPacking", APIService.list(ProductObject.class), "lastUpdate", lastUpdate, "isStaff", isStaff,
				"haveQuota", haveQuota);
	}

	/** williamTier: LoginManager.getWilliamTier, e.g. "GuestLogin", "OneMonth120BeautyBox". */
	public static void GetContent(MtelAPICallback cb, String williamTier) {
		call(null, cb, "GetContent", APIService.list(GetContentResponse.class), "williamTier", williamTier);
	}

	public static void GetContentForBBTreatment_OnlyForSubscriber(MtelAPICallback cb, String williamTier, String token) {
		// token here is a plain body field named "token", not the "Token" key that call never
		// adds.
		call(null, cb, "GetContentForBBTreatment_OnlyForSubscriber", APIService.list(GetContentResponse.class),
				"williamTier", williamTier, "token", token);
	}

	public static void GetNews(Fragment fragment, MtelAPICallback cb, String token, String loginId) {
		// The same lowercase "token" field as above, sent with loginId; the fragment is passed on
		// to NetworkUtils.
		call(fragment, cb, "GetNews", APIService.list(NewsObject.class), "token", token, "loginId", loginId);
	}

	/** isMtelNews: the news item's sourceType is "MTel". */
	public static void UpdateReadNews(Fragment fragment, MtelAPICallback cb, String loginId, String token,
			boolean isMtelNews, String newsId) {
		// isMtelNews goes as a JSON boolean and newsId as a string.
		call(fragment, cb, "UpdateReadNews", Object.class, "loginId", loginId, "token", token, "isMtelNews", isMtelNews,
				"newsId", newsId);
	}

	/** email: the member's login id, "" when logged out; regId: the GCM registration id. */
	public static void UpdateMemberNotification(Context context, MtelAPICallback cb, String email, String regId,
			String williamTier) {
		// An empty email still appears in the body as "", while a null regId drops the key.
		call(null, cb, "UpdateMemberNotification", Object.class, "email", email, "regId", regId,
				"williamTier", williamTier);
	}

	public static void GetNDProductComment(Fragment fragment, MtelAPICallback cb, String productId) {
		// Data becomes ArrayList<ProductCommentObject>, empty when the product has no Data.
		call(fragment, cb, "GetNDProductComment", APIService.list(ProductCommentObject.class), "productId", productId);
	}
}
