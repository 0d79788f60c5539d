/*
 * Persists the app's local state as key-value entries in one shared preferences file. The file
 * holds plain strings and flags, and JSON strings that save methods store raw and load methods
 * parse into bean lists through APIService. It also holds a LoginInfo object stored as Base64 text
 * of its Java serialization. Save and load methods are paired by key, and lookups such as
 * getPickupPointById and getContentResponse call a load method and scan the parsed list. Only
 * getProductBrandById keeps state between calls, in the static brand list.
 */
package com.torrenor.hk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.torrenor.hk.content.login.LoginInfo;
import com.torrenor.hk.helper.http.APIService;
import com.torrenor.hk.object.jsonbean.fw.AreaDetails;
import com.torrenor.hk.object.jsonbean.fw.PickupPoint;
import com.torrenor.hk.object.jsonbean.mtel.Content;
import com.torrenor.hk.object.jsonbean.mtel.GetContentResponse;
import com.torrenor.hk.object.jsonbean.mtel.InitObject;
import com.torrenor.hk.object.jsonbean.mtel.ProductBrandObject;
import com.torrenor.hk.object.jsonbean.mtel.ProductCategoryObject;
import com.torrenor.hk.object.jsonbean.mtel.ProductSolutionObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Every value in this class lives in the one preferences file "TORRENOR_DATA", opened with mode 0
 * (MODE_PRIVATE). Each write uses commit(), which blocks the calling thread until the value is
 * written to disk.
 */
public class CacheManager {

    /**
     * Stores the instant as epoch milliseconds; the Calendar's time zone is not kept, so
     * loadLastAdShow returns the same instant in the default zone.
     */
    public static void saveLastAdShow(Context ctxt, Calendar setting) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        pref.edit().putLong("lastAdShow", setting.getTimeInMillis()).commit();
    }

    public static Calendar loadLastAdShow(Context ctxt) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);

        Calendar date = Calendar.getInstance();
        // When nothing was saved, the default 0 gives a Calendar at epoch millisecond 0, which
        // compares as earlier than any saved show time.
        date.setTimeInMillis(pref.getLong("lastAdShow", 0));
        return date;
    }

    public static void saveLoginEmail(Context ctxt, String email) {

        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        pref.edit().putString("loginEmail", email).commit();
    }

    public static String loadLoginEmail(Context ctxt) {

        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        // Returns an empty string, not null, when no email was saved.
        return pref.getString("loginEmail", "");
    }

    /**
     * Takes the JSON text as given; it is only parsed when loadPickupPoint reads it back.
     */
    public static void savePickupPoint(Context ctxt, String setting) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        pref.edit().putString("pickupPointBeanJson", setting).commit();
    }

    public static ArrayList<PickupPoint> loadPickupPoint(Context ctxt) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        String json = pref.getString("pickupPointBeanJson", "");
        // Parses the stored JSON on every call into a fresh list; the raw ArrayList cast is
        // unchecked, so the element type rests on the class passed as the third argument.
        return (ArrayList) APIService.JsonToJavaBeanList(json, new
                ArrayList<PickupPoint>
                        (), PickupPoint.class);
    }

    /**
     * Reloads and reparses the whole pickup list on each call, then scans it and returns the first
     * entry whose shop_id equals id, or null if none does. Every entry scanned must have a
     * non-null shop_id, since equals is called on it. For example, with stored ids A, B, B, a
     * lookup for B returns the second entry.
     */
    public static PickupPoint getPickupPointById(Context ctxt, String id) {
        ArrayList<PickupPoint> mPickupPointList = loadPickupPoint(ctxt);
        for(PickupPoint pickupPoint : mPickupPointList){
            if(pickupPoint.shop_id.equals(id)){
                return pickupPoint;
            }
        }
        return null;
    }

    public static void saveSysAddress(Context ctxt, String setting) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        Log.d("CacheManager", "saveSysAddress: "+setting);
        pref.edit().putString("sysAddressBeanJson", setting).commit();
    }

    public static ArrayList<AreaDetails> loadSysAddress(Context ctxt) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        String json = pref.getString("sysAddressBeanJson", "");
        Log.d("CacheManager", "loadSysAddress: "+json);
        ArrayList<AreaDetails> mSysAddress = (ArrayList) APIService.JsonToJavaBeanList(json, new
                ArrayList<AreaDetails>
                        (), AreaDetails.class);
        Log.d("CacheManager", "loadSysAddress: "+mSysAddress.size());
        return mSysAddress;
    }

    /**
     * Same first-match scan as getPickupPointById, keyed on delivery_area_id, and it also reparses
     * the stored list on every call.
     */
    public static AreaDetails getSysAddressById(Context ctxt, String id) {
        ArrayList<AreaDetails> mSysAddressList = loadSysAddress(ctxt);
        for(AreaDetails areaDetails : mSysAddressList){
            if(areaDetails.delivery_area_id.equals(id)){
                return areaDetails;
            }
        }
        return null;
    }

    /**
     * Writes the flag and the count in two separate commits, so a reader on another thread can see
     * the new flag with the old count between them; both arguments are unboxed and must be
     * non-null.
     */
    public static void saveStaffQuotaLeft(Context ctxt, Boolean boolSetting,Integer IntSetting) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        Log.d("CacheManager", "haveQuota: "+boolSetting);
        pref.edit().putBoolean("haveQuota", boolSetting).commit();
        pref.edit().putInt("Quota", IntSetting).commit();
    }

    public static Boolean loadStaffQuotaLeft(Context ctxt) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);

        // Defaults to false when nothing has been saved.
        return pref.getBoolean("haveQuota", false);

    }

    public static int loadSraffQuotaLeft_int(Context ctxt) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);

        // Defaults to 0 and reads the key that saveStaffQuotaLeft writes as its second value.
        return pref.getInt("Quota", 0);

    }


    /**
     * Brand list cached in memory by getProductBrandById on its first call; saveProductBrand does
     * not reset it, so lookups keep using the list as parsed on that first call for the life of
     * the process.
     */
    static ArrayList<ProductBrandObject> mProductBrandObjectList;

    public static ArrayList<Content> getContentList(Context ctxt, String moduleType, String
            itemType) {
        // Returns the content of the entry matching both keys, or a new empty list when no entry
        // matches, so callers need no null check for the missing-entry case.
        GetContentResponse mGetContentResponse = getContentResponse(ctxt, moduleType, itemType);
        if (mGetContentResponse != null) {
            return mGetContentResponse.content;
        }
        return new ArrayList<Content>();
    }

    public static GetContentResponse getContentResponse(Context ctxt, String moduleType,
                                                        String itemType) {

        ArrayList<GetContentResponse> mContentList = loadContent(ctxt);
        for (GetContentResponse content : mContentList) {
            if (content.moduleType.equals(moduleType) && content.itemType.equals(itemType)) {
                return content;
            }
        }

        return null;
    }

    /**
     * Stores the whole content response list as one JSON string, replacing any earlier one.
     */
    public static void saveContent(Context ctxt, String setting) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        pref.edit().putString("ContentBeanJson", setting).commit();
    }

    public static ArrayList<GetContentResponse> loadContent(Context ctxt) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        String json = pref.getString("ContentBeanJson", "");
        return (ArrayList) APIService.JsonToJavaBeanList(json, new
                ArrayList<GetContentResponse>
                        (), GetContentResponse.class);
    }

    /**
     * Kept as free text; nothing in this class parses or compares it.
     */
    public static void saveContentLastUpdate(Context ctxt, String setting) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        pref.edit().putString("ContentLastUpdate", setting).commit();
    }

    public static String loadContentLastUpdate(Context ctxt) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        return pref.getString("ContentLastUpdate", "");
    }

    public static void saveInit(Context ctxt, String setting) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        pref.edit().putString("initBeanJson", setting).commit();
    }

    public static InitObject loadInit(Context ctxt) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        String json = pref.getString("initBeanJson", "");
        // Parses into a new InitObject on every call; nothing is cached.
        return APIService.JsonToJavaBean(json, new InitObject());
    }

    public static void saveProductSolution(Context ctxt, String setting) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        pref.edit().putString("productSolutionBeanJson", setting).commit();
    }

    public static ArrayList<ProductSolutionObject> loadProductSolution(Context ctxt) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        String json = pref.getString("productSolutionBeanJson", "");
        return (ArrayList) APIService.JsonToJavaBeanList
                (json, new ArrayList<ProductSolutionObject>(),
                        ProductSolutionObject.class);
    }

    public static void saveProductBrand(Context ctxt, String setting) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        pref.edit().putString("productBrandBeanJson", setting).commit();
    }

    public static ArrayList<ProductBrandObject> loadProductBrand(Context ctxt) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        String json = pref.getString("productBrandBeanJson", "");
        return (ArrayList) APIService.JsonToJavaBeanList(json, new
                ArrayList<ProductBrandObject>
                        (), ProductBrandObject.class);
    }

    /**
     * Uses the cached brand list when present, else loads it once; returns the first brand whose
     * product_brand_id equals brandID, or null.
     */
    public static ProductBrandObject getProductBrandById(Context ctxt, String brandID) {
        if (mProductBrandObjectList == null) {
            mProductBrandObjectList = loadProductBrand(ctxt);
        }

        for (ProductBrandObject productBrand : mProductBrandObjectList) {
            if (productBrand.product_brand_id.equals(brandID)) {
                return productBrand;
            }
        }
        return null;
    }

    public static void saveProductCategory(Context ctxt, String setting) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        pref.edit().putString("productCategoryBeanJson", setting).commit();
    }

    public static ArrayList<ProductCategoryObject> loadProductCategory(Context ctxt) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        String json = pref.getString("productCategoryBeanJson", "");
        return (ArrayList) APIService.JsonToJavaBeanList
                (json, new ArrayList<ProductCategoryObject>
                        (), ProductCategoryObject.class);
    }

    public static void saveProductPacking(Context ctxt, String setting) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        pref.edit().putString("productPackingBeanJson", setting).commit();
    }

    /**
     * Returned as raw JSON text; unlike the list loaders, no parsing happens here.
     */
    public static String loadProductPacking(Context ctxt) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        return pref.getString("productPackingBeanJson", "");
    }

    public static void clearProductPacking(Context ctxt) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        // Removing the key makes loadProductPacking fall back to its default, so after this call
        // it returns an empty string, the same as a cache that was never filled.
        pref.edit().remove("productPackingBeanJson").commit();
    }

    public static void clearProductPackingLastUpdate(Context ctxt) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        // Removing the key makes loadProductPackingLastUpdate return an empty string again.
        pref.edit().remove("ProductPackingLastUpdate").commit();
    }

    public static void saveProductPackingLastUpdate(Context ctxt, String setting) {

        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        pref.edit().putString("ProductPackingLastUpdate", setting).commit();
    }

    public static String loadProductPackingLastUpdate(Context ctxt) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        return pref.getString("ProductPackingLastUpdate", "");
    }

    public static String loadCart(Context ctxt) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        return pref.getString("cartJson", "");
    }

    public static void saveCart(Context ctxt, String cartJson) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        pref.edit().putString("cartJson", cartJson).commit();

    }

    public static boolean loadPushEnable(Context ctxt) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        // Defaults to true, so push is treated as enabled until false is saved.
        return pref.getBoolean("pushEnable", true);
    }

    public static void savePushEnable(Context ctxt, boolean boolSetting) {

        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        pref.edit().putBoolean("pushEnable", boolSetting).commit();
    }

    /**
     * Returns null both when no login is stored and when decoding or deserializing fails, because
     * every exception is caught and only printed.
     */
    public static LoginInfo loadLoginInfo(Context ctxt) {
        SharedPreferences sharedPreferences = ctxt.getSharedPreferences("TORRENOR_DATA", Context
                .MODE_PRIVATE);

        LoginInfo loginInfo = null;
        try {
            String objString = sharedPreferences.getString("loginInfo", "");
            // The empty string that saveLoginInfo(null) and clearLoginInfo write marks a
            // logged-out state; it is checked before decoding because an empty byte array holds no
            // serialized object.
            if (!objString.equals("")) {
                loginInfo = (LoginInfo) stringToSerializable(objString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loginInfo;
    }

    /**
     * Stores the object as Base64 text of its Java serialization, and a null argument stores the
     * empty string, the same as clearLoginInfo. If serialization throws, nothing is committed and
     * the earlier value stays.
     */
    public static void saveLoginInfo(Context ctxt, LoginInfo loginInfo) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        try {

            if (loginInfo == null) {
                pref.edit().putString("loginInfo", "").commit();
            } else {
                pref.edit().putString("loginInfo", serializableToString(loginInfo)).commit();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void clearLoginInfo(Context ctxt) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        pref.edit().putString("loginInfo", "").commit();
    }

    /**
     * Reverses serializableToString by Base64-decoding the text and reading one object back. It
     * throws on malformed text or when the stored bytes cannot be read as the current class, and
     * loadLoginInfo catches both.
     */
    private static Object stringToSerializable(String s) throws IOException,
            ClassNotFoundException {
        byte[] data = Base64.decode(s, Base64.DEFAULT);
        ObjectInputStream ois = new ObjectInputStream(
                new ByteArrayInputStream(data));
        Object o = ois.readObject();
        ois.close();
        return o;
    }

    private static String serializableToString(Serializable o) throws
            IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(o);
        // Closing flushes the object stream's buffered bytes into baos; reading toByteArray before
        // this could miss the tail of the object.
        oos.close();
        // Base64 DEFAULT may insert line breaks in the output; stringToSerializable decodes with
        // the same flag, so the round trip holds.
        return new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
    }


    public static void saveProductList_type(Context ctxt, String setting) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        pref.edit().putString("productList_type", setting).commit();
    }

    public static String loadProductList_type(Context ctxt) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        return pref.getString("productList_type", "");
    }


    /**
     * The Boolean argument is unboxed when stored, so null throws; the same holds for
     * saveProductListStaus and saveIsGetMemberInfo.
     */
    public static void saveIsGetBBInfo(Context ctxt, Boolean isGetBBInfo) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        pref.edit().putBoolean("isGetBBInfo", isGetBBInfo).commit();
    }

    public static Boolean loadIsGetBBInfo(Context ctxt) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        // Defaults to false, as do loadProductListStaus and loadIsGetMemberInfo.
        return pref.getBoolean("isGetBBInfo",false);
    }

    public static void saveProductListStaus(Context ctxt, Boolean isProductListFinish) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        pref.edit().putBoolean("isProductListFinish", isProductListFinish).commit();
    }

    public static Boolean loadProductListStaus(Context ctxt) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        return pref.getBoolean("isProductListFinish",false);
    }


    public static void saveIsGetMemberInfo(Context ctxt, Boolean isGetMemberInfo) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        pref.edit().putBoolean("isGetMemberInfo", isGetMemberInfo).commit();
    }

    public static Boolean loadIsGetMemberInfo(Context ctxt) {
        SharedPreferences pref = ctxt.getSharedPreferences("TORRENOR_DATA", Context.MODE_PRIVATE);
        return pref.getBoolean("isGetMemberInfo",false);
    }


}
