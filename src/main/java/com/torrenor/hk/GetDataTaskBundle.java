/*
 * Runs the data fetches needed at startup or login as a chain of asynchronous API calls, and
 * reports one outcome when every call that has started has finished. Each fetch puts its key into
 * progressMap as false in onStart and as true in each of its final callbacks, then calls
 * checkIsAllDone. Logged-in staff first fetch their remaining quota, which then leads to
 * getRestData. Logged-in members fetch member info, then subscription info, then notification
 * setup, product packing and content. Address areas are fetched for logged-in users and guests
 * alike. Results go to CacheManager and LoginManager, and the product packing request reads the
 * quota cached earlier.
 */
package com.torrenor.hk;

import android.app.Activity;
import android.util.Log;

import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.helper.http.APIService;
import com.torrenor.hk.helper.http.FWAPIService;
import com.torrenor.hk.helper.http.MtelAPIService;
import com.torrenor.hk.object.jsonbean.fw.BeautyBoxSubscriptionInfo;
import com.torrenor.hk.object.jsonbean.fw.MemberInfo;

import java.util.HashMap;
import java.util.Map;

public class GetDataTaskBundle {

    /**
     * Keys for progressMap; each key identifies one fetch whose progress is tracked.
     */
    public static final int THREAD_GET_BEAUTYBOX_SUB_INFO = 120;
    public static final int THREAD_GET_MEMBER_INFO = 121;
    public static final int THREAD_UPDATE_MEMBER_NOTIFICATION = 122; // update gcm
    public static final int THREAD_CHECK_UPDATE = 122;
    public static final int THREAD_GET_PRODUCT_PACKING = 123;
    public static final int THREAD_GET_CONTENT = 124;

    public static final int THREAD_GET_ADDRESS = 130;
    public static final int THREAD_GET_PICKUP_POINT = 131;
    public static final int THREAD_GET_QUOTA = 132;

    /**
     * Context passed to every API, cache and login-state call.
     */
    Activity mActivity;
    /**
     * A key maps to false while its call runs and to true once it ends in success, server error or
     * network failure. Calls that have not reached onStart are absent, so completeness is judged
     * only over calls already started.
     */
    HashMap<Integer, Boolean> progressMap = new HashMap<>();
    /**
     * Receives the outcome from checkIsAllDone; when null, completion is only logged.
     */
    LoginBundleCallback mLoginBundleCallback;

    boolean isForceGetContent;

    public GetDataTaskBundle(Activity activity, LoginBundleCallback loginBundleCallback, boolean isForceGetContent) {
        this.mLoginBundleCallback = loginBundleCallback;
        this.mActivity = activity;
        this.isForceGetContent = isForceGetContent;
    }

    /**
     * Outcome of a finished run: onNeedActivate when the cached member info has
     * is_activation_required "Y", otherwise onDone.
     */
    public interface LoginBundleCallback {
        void onDone();
        void onNeedActivate();
    }

    /**
     * Logged-in staff fetch their quota first, and its success or error callback then calls
     * getRestData; everyone else goes straight to getRestData.
     */
    public void startTask() {

        if(LoginManager.isLoggedIn(mActivity) && LoginManager.isStaff(mActivity)){
            getStaffQuotaLeft(false);
        } else {
            getRestData();
        }
    }

    /**
     * Fetches staff quota whatever the staff status; its success or server error then continues
     * with getRestData.
     */
    public void startTaskforLogin() {
        getStaffQuotaLeft(false);
    }

    /**
     * For logged-in users, member info starts a chain (subscription info, then notification setup,
     * product packing and content) that runs alongside the area fetch. Guests skip member and
     * subscription info and start notification setup, product packing and content directly.
     */
    public void getRestData() {
        // get these things in parallel
        if (LoginManager.isLoggedIn(mActivity)) {
            getMemberInfo();
            getArea();
        } else {
            updateMemberNotification();
            checkUpdateForGetContentAndProductPacking();
            getArea();
        }
    }

    /**
     * Product packing is fetched whatever the cached list type is; that fetch clears and then
     * rewrites the cached packing and list type.
     */
    public void checkProudctListType() {
        if (!CacheManager.loadProductList_type(mActivity).equals("MemberList")) {
        }

        getProductPacking();
    }

    /**
     * Refreshes the staff quota, then on success or server error fetches only product packing
     * instead of the rest of the data.
     */
    public void renewProductList() {

        getStaffQuotaLeft(true);
    }

    private void checkIsAllDone() {
        Log.d("SplashActivity", "checkIsAllDone " + progressMap.toString());

        // Only tasks whose onStart has already run appear in progressMap. An empty map, or one
        // where every entry is true, counts as finished and fires the callback.
        for (Map.Entry<Integer, Boolean> pair : progressMap.entrySet()) {
            if (!pair.getValue()) {
                // found one unfinished progress, return immediately
                return;
            }
        }

        // all progress are done
        if (mLoginBundleCallback != null) {
            // Reads the member info cached by getMemberInfo's onSuccess; a null info or a null
            // flag leads to onDone.
            if (LoginManager.getMemberInfo(mActivity) != null
                    && LoginManager.getMemberInfo(mActivity).is_activation_required != null
                    && LoginManager.getMemberInfo(mActivity).is_activation_required.equals("Y")) {
                mLoginBundleCallback.onNeedActivate();
                Log.d("LoginBundleCallback", "LoginBundleCallback onNeedActivate");

            } else {
                mLoginBundleCallback.onDone();
                Log.d("LoginBundleCallback", "LoginBundleCallback onDone");
                // Custom dimensions are logged only on the onDone path.
                Logger.logCustomDimension(mActivity);
            }
        }
    }

    private void getMemberInfo() {
        // Every outcome continues the chain with getBBSubInfo before marking this fetch done. Only
        // onSuccess stores the returned MemberInfo, which checkIsAllDone later reads for the
        // activation flag.
        FWAPIService.GetMemberInfo(mActivity, new APIService.APICallback() {
            @Override
            public void onStart() {
                progressMap.put(THREAD_GET_MEMBER_INFO, false);
            }

            @Override
            public void onNetworkError() {
                getBBSubInfo();
                progressMap.put(THREAD_GET_MEMBER_INFO, true);
                checkIsAllDone();
            }

            @Override
            public void onErrorReturned(int errorCode, String errorMessage) {
                getBBSubInfo();
                progressMap.put(THREAD_GET_MEMBER_INFO, true);
                checkIsAllDone();
            }

            @Override
            public void onSuccess(String rawResponseString, Object object, String objectJsonString) {
                // The response object is cast to MemberInfo; any other type throws
                // ClassCastException.
                LoginManager.updateMemberInfo(mActivity, (MemberInfo) object);
                Log.d("Tim", "Called getMemberInfo()");
                getBBSubInfo();
                progressMap.put(THREAD_GET_MEMBER_INFO, true);
                checkIsAllDone();
            }
        });
    }

    private void getBBSubInfo() {
        // Every outcome goes on to notification setup, product packing and content, so those run
        // even when the subscription call fails.
        FWAPIService.GetBeautyBoxSubscriptionInfo(mActivity, new APIService.APICallback() {
            @Override
            public void onStart() {
                progressMap.put(THREAD_GET_BEAUTYBOX_SUB_INFO, false);
            }

            @Override
            public void onNetworkError() {
                updateMemberNotification();
                checkUpdateForGetContentAndProductPacking();

                progressMap.put(THREAD_GET_BEAUTYBOX_SUB_INFO, true);
                checkIsAllDone();

            }

            @Override
            public void onErrorReturned(int errorCode, String errorMessage) {
                updateMemberNotification();
                checkUpdateForGetContentAndProductPacking();

                progressMap.put(THREAD_GET_BEAUTYBOX_SUB_INFO, true);
                checkIsAllDone();
            }

            @Override
            public void onSuccess(String rawResponseString, Object object, String objectJsonString) {
                Log.d("Tim", "Called getBBSubInfo()");
                LoginManager.updateBBInfo(mActivity, (BeautyBoxSubscriptionInfo) object);
                updateMemberNotification();
                checkUpdateForGetContentAndProductPacking();

                progressMap.put(THREAD_GET_BEAUTYBOX_SUB_INFO, true);
                checkIsAllDone();
            }
        });
    }

    /**
     * Only initialises GCM and adds no progressMap entry, so it never holds back completion.
     */
    private void updateMemberNotification() {
        Log.d("Tim", "Called updateMemberNotification()");
        GCMUtil.initGCM(mActivity);

    }

    /**
     * Starts both fetches, then checks completion; the check returns early while either fetch has
     * a false entry.
     */
    private void checkUpdateForGetContentAndProductPacking() {
        getProductPacking();
        getContent();

        checkIsAllDone();
    }

    /**
     * Sends the cached last-update value, the staff flag and the cached quota flag. This is why
     * the staff paths fetch the quota before reaching here.
     */
    private void getProductPacking() {

        MtelAPIService.GetNDProductPacking(
                new MtelAPIService.MtelAPICallback() {
                    @Override
                    public void onStart() {

                        // The cached packing is cleared and the list status set false. Every final
                        // callback sets the status back to true, so after an error or network
                        // failure the packing cache stays empty.
                        progressMap.put(THREAD_GET_PRODUCT_PACKING, false);
                        CacheManager.clearProductPacking(mActivity);
                        CacheManager.saveProductListStaus(mActivity, false);
                        Log.d("Tim", "ProductList Status = false");

                        Log.d("Tim", "loadProductPackingLastUpdate: " + CacheManager.loadProductPackingLastUpdate(mActivity)
                                + "\nisStaff: " + LoginManager.isStaff(mActivity)
                                + "\nhaveQuota: " + CacheManager.loadStaffQuotaLeft(mActivity) + " Numbers : " + CacheManager.loadSraffQuotaLeft_int(mActivity));
                    }

                    @Override
                    public void onNetworkError() {

                        Log.d("Tim", "ProductList Status = true");
                        CacheManager.saveProductListStaus(mActivity, true);
                        progressMap.put(THREAD_GET_PRODUCT_PACKING, true);
                        checkIsAllDone();

                    }

                    @Override
                    public void onErrorReturned(int errorCode, String errorMessage, String serverTime) {

                        Log.d("Tim", "ProductList Status = true");
                        CacheManager.saveProductListStaus(mActivity, true);
                        progressMap.put(THREAD_GET_PRODUCT_PACKING, true);
                        checkIsAllDone();

                    }

                    @Override
                    public void onSuccess(String rawResponseString, Object object, String objectJsonString, String serverTime) {

                        Log.d("Tim", "ProductList Status = true");
                        CacheManager.saveProductListStaus(mActivity, true);

                        Log.d("Tim", "Finish GetNDProductPacking()");
                        Log.d("Tim", "dataJson:" + objectJsonString);
                        Log.d("Tim", "rawResponseString:" + rawResponseString);

                        CacheManager.saveProductPacking(mActivity, objectJsonString);
                        // The list type uses the staff flag and quota flag at success time; for
                        // example, a staff member whose quota was saved as true gets
                        // "StaffList_withQuota".
                        String list_type = ProductListType(LoginManager.isStaff(mActivity), CacheManager.loadStaffQuotaLeft(mActivity));
                        Log.d("Tim", "list_type: " + list_type);
                        CacheManager.saveProductList_type(mActivity, list_type);
                        progressMap.put(THREAD_GET_PRODUCT_PACKING, true);
                        checkIsAllDone();

                    }
                },
                CacheManager.loadProductPackingLastUpdate(mActivity),
                LoginManager.isStaff(mActivity),
                CacheManager.loadStaffQuotaLeft(mActivity));

    }

    /**
     * Fetches content for the member tier; on success it caches the JSON and uses the server time
     * as the content's last update.
     */
    private void getContent() {


        MtelAPIService.GetContent(
                new MtelAPIService.MtelAPICallback() {
                    @Override
                    public void onStart() {

                        Log.d("Tim", "Calling getContent()");

                        progressMap.put(THREAD_GET_CONTENT, false);
                    }

                    @Override
                    public void onNetworkError() {
                        progressMap.put(THREAD_GET_CONTENT, true);
                        checkIsAllDone();
                    }

                    @Override
                    public void onErrorReturned(int errorCode, String errorMessage, String serverTime) {
                        progressMap.put(THREAD_GET_CONTENT, true);
                        checkIsAllDone();
                    }

                    @Override
                    public void onSuccess(String rawResponseString, Object object, String objectJsonString, String serverTime) {
                        Log.d("Tim", "Finish getContent()");

                        CacheManager.saveContent(mActivity, objectJsonString);
                        CacheManager.saveContentLastUpdate(mActivity, serverTime);
                        progressMap.put(THREAD_GET_CONTENT, true);
                        checkIsAllDone();
                    }
                },
                LoginManager.getWilliamTier(mActivity));
    }

    /**
     * Only success caches the address areas, but every outcome marks the key done.
     */
    private void getArea() {

        FWAPIService.GetAddressArea(mActivity, new APIService.APICallback() {
            @Override
            public void onStart() {

                progressMap.put(THREAD_GET_ADDRESS, false);
            }

            @Override
            public void onSuccess(String rawResponseString, Object object, String objectJsonString) {
                Log.d("Tim", "Calling getArea()");
                CacheManager.saveSysAddress(mActivity, objectJsonString);
                progressMap.put(THREAD_GET_ADDRESS, true);
                checkIsAllDone();
            }

            @Override
            public void onErrorReturned(int errorCode, String errorMessage) {
                progressMap.put(THREAD_GET_ADDRESS, true);
                checkIsAllDone();
            }

            @Override
            public void onNetworkError() {
                progressMap.put(THREAD_GET_ADDRESS, true);
                checkIsAllDone();
            }
        });
    }

    /**
     * getproductPackingOnly picks the follow-up: true fetches only product packing
     * (renewProductList), false continues with getRestData.
     */
    private void getStaffQuotaLeft(final boolean getproductPackingOnly) {
        Log.d("Tim", "Calling getStaffQuotaLeft");
        FWAPIService.GetStaffQuotaLeft(mActivity, new APIService.APICallback() {
            @Override
            public void onStart() {
                progressMap.put(THREAD_GET_QUOTA, false);
            }

            @Override
            public void onSuccess(String rawResponseString, Object object, String objectJsonString) {

                try {
                    // The response JSON is parsed as a bare integer; for example, "3" saves (true,
                    // 3), while "0" or a negative value saves (false, quota).
                    int quota = Integer.parseInt(objectJsonString);
                    Log.d("Tim", "getStaffQuotaLeft : " + quota);

                    if (quota > 0) {
                        CacheManager.saveStaffQuotaLeft(mActivity, true, quota);
                    } else {
                        CacheManager.saveStaffQuotaLeft(mActivity, false, quota);
                    }
                } catch (Exception e) {
                    // A parse failure calls startTask again, which for logged-in staff requests
                    // the quota once more; the follow-up below still runs afterwards.
                    e.printStackTrace();
                    // in case of failure, start the task again
                    startTask();
                }

                if (getproductPackingOnly) {
                    Log.d("Tim", "Calling getProductPacking only");
                    getProductPacking();
                } else {
                    Log.d("Tim", "Calling rest API");
                    getRestData();
                }

                // The key is marked done only after the follow-up fetches have been started.
                progressMap.put(THREAD_GET_QUOTA, true);
                checkIsAllDone();
            }

            @Override
            public void onErrorReturned(int errorCode, String errorMessage) {

                // A server error still runs the follow-up and leaves the cached quota unchanged.
                progressMap.put(THREAD_GET_QUOTA, true);
                Log.d("Tim", "errorCode: " + errorCode + "\nerrorMessage: " + errorMessage);

                if (getproductPackingOnly) {
                    Log.d("Tim", "Calling getProductPacking only");
                    getProductPacking();
                } else {
                    Log.d("Tim", "Calling rest API");
                    getRestData();
                }


                checkIsAllDone();
            }

            @Override
            public void onNetworkError() {
                // On network failure no follow-up runs, so completion depends only on the entries
                // already present.
                progressMap.put(THREAD_GET_QUOTA, true);
                checkIsAllDone();
            }
        });
    }

    /**
     * Picks the list type: staff with quota true gives "StaffList_withQuota", staff with quota
     * false gives "StaffList_withoutQuota", and non-staff gives "MemberList". Auto-unboxing throws
     * NullPointerException for a null isStaff, or for a null haveQuota when isStaff is true.
     */
    private String ProductListType(Boolean isStaff, Boolean haveQuota) {

        String list_type;
        if (isStaff && haveQuota == true) {
            list_type = "StaffList_withQuota";
        } else if (isStaff && haveQuota == false) {
            list_type = "StaffList_withoutQuota";
        } else {
            list_type = "MemberList";
        }
        return list_type;
    }
}
