/*
 * Runs the launch screen. It configures the Facebook SDK, then starts several asynchronous
 * requests in parallel: app init data, product solutions, brands and categories, plus either a
 * token refresh or a fresh app authorisation. Each request records its progress in progressMap,
 * keyed by the THREAD_ constants. Every callback calls checkIsAllDone, which waits until no entry
 * is still false, then compares the cached init data's version with the installed one to show an
 * update prompt or continue. goIntoApp then routes to a deep-link or push target, the main screen,
 * the login screen, or a retry dialog that restarts the whole round.
 */
package com.torrenor.hk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.torrenor.hk.content.login.LoginActivity;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.helper.http.APIService;
import com.torrenor.hk.helper.http.FWAPIService;
import com.torrenor.hk.helper.http.MtelAPIService;
import com.torrenor.hk.object.jsonbean.fw.AppAuth;
import com.torrenor.hk.object.jsonbean.mtel.GetContentResponse;
import com.torrenor.hk.object.jsonbean.mtel.InitObject;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SplashActivity extends AbstractFragmentActivity {

    /**
     * In this class these values serve only as distinct keys in progressMap, one per tracked
     * request.
     */
    public static final int THREAD_APP_AUTH = 40;
    public static final int THREAD_REFRESH_TOKEN = 41;
    public static final int THREAD_GET_PRODUCT_SOLUTION = 53;
    public static final int THREAD_GET_PRODUCT_BRAND = 54;
    public static final int THREAD_GET_PRODUCT_CATEGORY = 55;
    public static final int THREAD_GET_INIT = 70;

    /**
     * Maps a request key to whether it has finished: false once its onStart runs, true after
     * success, server error or network error. retryAPI replaces it for each round.
     */
    HashMap<Integer, Boolean> progressMap;

    /**
     * Installs a global SimpleFacebook configuration with the app id from resources and three
     * requested permissions.
     */
    private void setupSimpleFacebook() {
        Permission[] permissions = new Permission[]{
                Permission.PUBLISH_ACTION,
                Permission.EMAIL,
                Permission.USER_BIRTHDAY
        };

        SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
                .setAppId(getString(R.string.fb_app_id))
                .setPermissions(permissions)
                .build();

        SimpleFacebook.setConfiguration(configuration);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logEvent(this, "Application", "Launch", null);

        // The full-screen flag is set before setContentView so the splash layout is shown without
        // the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        setupSimpleFacebook();

        // Starts the first round of requests; the activity moves on only from the callbacks, never
        // directly from onCreate.
        retryAPI();

    }

    private void retryAPI() {
        // A fresh map drops entries from an earlier round, so a retry waits only on the requests
        // it starts itself.
        progressMap = new HashMap<Integer, Boolean>();

        getInit();
        getProductSolution();
        getProductBrand();
        getProductCategory();

        // With a stored valid token the token is refreshed and the address areas are fetched at
        // once. Without one, the app is authorised first, and appAuth fetches the areas only after
        // the new token is stored.
        if (LoginManager.getValidToken(SplashActivity.this) != null) {
            refreshToken();
            getArea();
        } else {
            appAuth();
        }
    }

    /**
     * Fetches address areas without a progressMap entry, so the splash never waits for it. Only a
     * successful response is cached, and failures are ignored.
     */
    private void getArea() {
        FWAPIService.GetAddressArea(this, new APIService.APICallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
                CacheManager.saveSysAddress(SplashActivity.this, dataJson);
            }

            @Override
            public void onErrorReturned(int errorCode, String errorMessage) {

            }

            @Override
            public void onNetworkError() {

            }
        });
    }

    /**
     * Returns true only when the server's "major.minor" version is newer than the installed
     * versionName. It returns false for a null server version or when the package info can't be
     * read.
     */
    public boolean haveUpdate(String apiVersion) {
        boolean result = false;
        if (apiVersion == null)
            return result;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String appVersion = pInfo.versionName;

            // Each version is split at its first dot, and both halves are parsed as integers, so
            // "2.10" gives major 2 and minor 10.
            int apiVersion_major = Integer.parseInt(apiVersion.substring(0, apiVersion.indexOf(".")));
            int apiVersion_minor = Integer.parseInt(apiVersion.substring(apiVersion.indexOf(".") + 1, apiVersion.length()));
            int appVersion_major = Integer.parseInt(appVersion.substring(0, appVersion.indexOf(".")));
            int appVersion_minor = Integer.parseInt(appVersion.substring(appVersion.indexOf(".") + 1, appVersion.length()));

            // The major version decides first, and the minor is compared only when the majors are
            // equal. Example: server "2.10" against app "2.9" gives 2 == 2 and 10 > 9, so an
            // update is reported. Server "1.20" against app "2.0" gives false.
            if (apiVersion_major > appVersion_major)
                result = true;
            else if (apiVersion_major == appVersion_major && apiVersion_minor > appVersion_minor)
                result = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Called from every request callback. It proceeds only when no recorded request is still
     * pending. A request counts as pending only after its onStart has put false under its key.
     */
    private void checkIsAllDone() {
        // check if all done, and go into app
        Log.d("SplashActivity", "checkIsAllDone " + progressMap.toString());
        // Any false value means some request is still in flight, so this call does nothing and a
        // later callback will try again.
        for (Map.Entry<Integer, Boolean> entry : progressMap.entrySet()) {
            if (!entry.getValue()) {
                return;
            }
        }

        // Reads whatever init data the cache holds, which is the fresh copy if getInit succeeded
        // in this round.
        InitObject initObject = CacheManager.loadInit(this);

        if (haveUpdate(initObject.versionControlAOS)) {
            // A forced update offers only an OK button and can't be cancelled, so the user can't
            // reach the rest of the app.
            if (initObject.isForceUpdateAOS) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.force_update_hard))
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The splash is finished before the store page opens, so returning
                                // from the store does not bring this screen back.
                                finish();
                                dialog.dismiss();
                                Intent i = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=com.torrenor.hk"));
                                startActivity(i);
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            } else {
                // A soft update lets the user either open the store or continue into the app.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.force_update_soft))
                        .setPositiveButton(getString(R.string.force_update_confirm), new DialogInterface.OnClickListener() {
                            // Confirming opens the store but neither finishes the splash nor calls
                            // goIntoApp, so the dialog's own handling decides what remains on
                            // screen.
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=com.torrenor.hk"));
                                startActivity(i);
                            }
                        })
                        .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                goIntoApp();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            }
        } else {
            goIntoApp();
        }
    }

    /**
     * Picks the launch destination. A push extra "ToAppPage" wins; otherwise the host of the
     * intent's data URI is mapped. A non-zero section opens MainActivity at that section, loading
     * content first if none is cached. A zero section falls through to the login-state branches.
     */
    private void goIntoApp() {
        // deep link
        boolean FromPush = true;
        if (getIntent().getData() != null) {
            Log.d("SplashActivity", "getHost: " + getIntent().getData().getHost());
        }
        // FromPush stays true unless the data-URI fallback below is used. It later decides whether
        // ids are read from intent extras or from URI query parameters.
        int sectionFromExternal = TorrenorUtils.mapPushSectionCode(getIntent().getStringExtra("ToAppPage"));

        // The URI host is consulted only when the push extra mapped to 0. Example: no "ToAppPage"
        // extra plus a data URI means the section comes from the URI host, and FromPush becomes
        // false.
        if (getIntent().getData() != null && sectionFromExternal == 0) {
            FromPush = false;
            sectionFromExternal = TorrenorUtils.mapSectionCode(getIntent().getData().getHost());
            Log.d("SplashActivity", "TorrenorUtils 111111: sectionFromExternal=" + sectionFromExternal);
        }
        Log.d("SplashActivity", "sectionFromExternal: " + sectionFromExternal);

        //external link
        if(sectionFromExternal == 0 && getIntent().getStringExtra("ToExternalURL") != null && !getIntent().getStringExtra("ToExternalURL").isEmpty()){
            // This runs only when no section was resolved and "ToExternalURL" is non-empty. After
            // a browser is launched, control still continues into the token branches below.
            Uri externalUri = Uri.parse(getIntent().getStringExtra("ToExternalURL"));
            if (isWebUri(externalUri)) {
                Intent i = new Intent(Intent.ACTION_VIEW, externalUri);
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                startActivity(i);
            }
        }

        // The resolved section is passed to MainActivity. The final copies let the callback below
        // read the section and its source.
        if (sectionFromExternal != 0) {
            final Intent i = new Intent(this, MainActivity.class);
            i.putExtra("sectionFromExternal", sectionFromExternal);
            final int section = sectionFromExternal;
            final boolean fromPush = FromPush;
            // For these two sections a reference id is forwarded, taken from the "ReferenceId"
            // extra for a push or from the "referenceId" query parameter for a link.
            if (sectionFromExternal == 5573 || sectionFromExternal == 5563) {
                if (FromPush) {
                    i.putExtra("referenceId", getIntent().getStringExtra("ReferenceId"));
                } else {
                    i.putExtra("referenceId", getIntent().getData().getQueryParameter("referenceId"));
                }
            }


            // Finishes the splash and starts MainActivity once content is available. It is used
            // either directly or as the completion callback of the data task.
            final GetDataTaskBundle.LoginBundleCallback openMain = new GetDataTaskBundle.LoginBundleCallback() {
                @Override
                public void onDone() {
                    Log.d("Splash", "getData");
                    // These sections carry a product and packing id, resolved to a packing once
                    // the catalogue is there, before MainActivity starts.
                    if (section == 5567 || section == 5568) {
                        if (fromPush) {
                            i.putExtra("productPacking", TorrenorUtils.findPacking(SplashActivity.this, getIntent().getStringExtra("ProductId"), getIntent().getStringExtra("PackingId")));
                        } else {
                            i.putExtra("productPacking", TorrenorUtils.findPacking(SplashActivity.this, getIntent().getData().getQueryParameter("productId"), getIntent().getData().getQueryParameter("packingId")));
                        }
                    }
                    finish();
                    startActivity(i);
                }

                @Override
                public void onNeedActivate() {

                }
            };
            // The data task runs only when the cached content list is empty. Otherwise
            // openMain.onDone is invoked immediately with the cached content.
            GetDataTaskBundle getDataTask = new GetDataTaskBundle(this, openMain, true);
            ArrayList<GetContentResponse> contentList = CacheManager.loadContent(this);

            if (contentList.isEmpty()) {
                getDataTask.startTask();
            } else {
                openMain.onDone();
            }

        } else if (LoginManager.getValidToken(SplashActivity.this) != null) {
            // A valid token without a logged-in user goes to the login screen. A logged-in user
            // first has data loaded by the task below.
            if (LoginManager.isLoggedIn(this)) {
                // This task is built with false, unlike the deep-link one. When onDone fires, the
                // splash is finished and MainActivity starts with no section.
                GetDataTaskBundle loginTask = new GetDataTaskBundle(this, new GetDataTaskBundle.LoginBundleCallback() {
                    @Override
                    public void onDone() {
                        finish();
                        Intent i = new Intent(SplashActivity.this, MainActivity.class);
                        startActivity(i);
                    }

                    @Override
                    public void onNeedActivate() {
                        // When the task reports that activation is needed, the app is authorised
                        // again, the new token is stored, and the main screen opens. Authorisation
                        // failures leave the splash on screen.
                        FWAPIService.AppAuth(new APIService.APICallback() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onErrorReturned(int errorCode, String errorMessage) {

                            }

                            @Override
                            public void onNetworkError() {

                            }

                            @Override
                            public void onSuccess(String rawResponseString, Object obj, String dataJson) {
                                LoginManager.updateToken(SplashActivity.this, (AppAuth) obj);
                                finish();
                                Intent i = new Intent(SplashActivity.this, MainActivity.class);
                                startActivity(i);
                            }
                        });
                    }
                }, false);
                loginTask.startTask();
            } else {
                // The splash is finished before login starts, so back navigation from login does
                // not return here.
                finish();

                LoginActivity.startLoginActivity(SplashActivity.this, true);
            }
        } else {
            // Reached when no valid token exists after the round, for example when appAuth failed
            // with a network error. The retry dialog cannot be dismissed.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.network_error))
                    .setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Starts a whole new round with a new progressMap. Its completion will
                            // call checkIsAllDone and goIntoApp again.
                            retryAPI();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    private static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && uri.getHost() != null && !uri.getHost().isEmpty();
    }

    /**
     * Obtains a new app token when none is valid. Failure still marks the request done so the
     * splash does not wait forever, and goIntoApp then sees no token and shows the retry dialog.
     */
    private void appAuth() {
        Log.d("SplashActivity", "makeAppAuthReq");
        FWAPIService.AppAuth(new APIService.APICallback() {
            @Override
            public void onStart() {
                progressMap.put(THREAD_APP_AUTH, false);
            }

            @Override
            public void onNetworkError() {
                progressMap.put(THREAD_APP_AUTH, true);
                checkIsAllDone();
            }

            @Override
            public void onErrorReturned(int errorCode, String errorMessage) {
                progressMap.put(THREAD_APP_AUTH, true);
                checkIsAllDone();
            }

            @Override
            public void onSuccess(String rawResponseString, Object obj, String dataJson) {
                LoginManager.updateToken(SplashActivity.this, (AppAuth) obj);
                progressMap.put(THREAD_APP_AUTH, true);
                checkIsAllDone();
                // The area fetch starts after checkIsAllDone, so it runs with the new token but
                // never delays navigation.
                getArea();
            }
        });
    }

    /**
     * Replaces the stored token with the refreshed one. Errors only mark the request done, so the
     * existing token is what goIntoApp checks.
     */
    private void refreshToken() {
        Log.d("SplashActivity", "refreshToken");
        FWAPIService.RefreshToken(this, new APIService.APICallback() {
            @Override
            public void onStart() {
                progressMap.put(THREAD_REFRESH_TOKEN, false);
            }

            @Override
            public void onNetworkError() {
                progressMap.put(THREAD_REFRESH_TOKEN, true);
                checkIsAllDone();
            }

            @Override
            public void onErrorReturned(int errorCode, String errorMessage) {
                progressMap.put(THREAD_REFRESH_TOKEN, true);
                checkIsAllDone();
            }

            @Override
            public void onSuccess(String rawResponseString, Object obj, String dataJson) {
                LoginManager.updateToken(SplashActivity.this, (AppAuth) obj);
                progressMap.put(THREAD_REFRESH_TOKEN, true);
                checkIsAllDone();
            }
        });
    }

    /**
     * Fetches the init data that checkIsAllDone reads for the version check. On failure the cache
     * keeps whatever it held before.
     */
    private void getInit() {
        MtelAPIService.GetInit(new MtelAPIService.MtelAPICallback() {
            @Override
            public void onStart() {
                progressMap.put(THREAD_GET_INIT, false);
            }

            @Override
            public void onNetworkError() {
                Log.d("SplashActivity", "getMtelInit onNetworkError");
                progressMap.put(THREAD_GET_INIT, true);
                checkIsAllDone();
            }

            @Override
            public void onErrorReturned(int errorCode, String errorMessage, String serverTime) {
                Log.d("SplashActivity", "getMtelInit onErrorReturned " + errorMessage);
                progressMap.put(THREAD_GET_INIT, true);
                checkIsAllDone();
            }

            @Override
            public void onSuccess(String rawResponseString, Object responseObject, String dataJson, String serverTime) {
                // The cache must be written before the request is marked done, because
                // checkIsAllDone may run immediately and load it.
                CacheManager.saveInit(SplashActivity.this, dataJson);
                progressMap.put(THREAD_GET_INIT, true);
                checkIsAllDone();
            }
        });
    }

    /**
     * Caches product solutions for later screens. Failures only mark the request done, so
     * navigation proceeds without a fresh copy.
     */
    private void getProductSolution() {
        MtelAPIService.GetNDProductSolution(new MtelAPIService.MtelAPICallback() {
            @Override
            public void onStart() {
                progressMap.put(THREAD_GET_PRODUCT_SOLUTION, false);
            }

            @Override
            public void onNetworkError() {
                Log.d("SplashActivity", "getProductSolution onNetworkError");
                progressMap.put(THREAD_GET_PRODUCT_SOLUTION, true);
                checkIsAllDone();
            }

            @Override
            public void onErrorReturned(int errorCode, String errorMessage, String serverTime) {
                Log.d("SplashActivity", "getProductSolution onErrorReturned " + errorMessage);
                progressMap.put(THREAD_GET_PRODUCT_SOLUTION, true);
                checkIsAllDone();
            }

            @Override
            public void onSuccess(String rawResponseString, Object responseObject, String dataJson, String serverTime) {
                CacheManager.saveProductSolution(SplashActivity.this, dataJson);
                progressMap.put(THREAD_GET_PRODUCT_SOLUTION, true);
                checkIsAllDone();
            }
        });
    }

    /**
     * Caches product brands in the same way. Any outcome marks the request done.
     */
    private void getProductBrand() {
        MtelAPIService.GetNDProductBrand(new MtelAPIService.MtelAPICallback() {
            @Override
            public void onStart() {
                progressMap.put(THREAD_GET_PRODUCT_BRAND, false);
            }

            @Override
            public void onNetworkError() {
                Log.d("SplashActivity", "getProductBrand onNetworkError");
                progressMap.put(THREAD_GET_PRODUCT_BRAND, true);
                checkIsAllDone();
            }

            @Override
            public void onErrorReturned(int errorCode, String errorMessage, String serverTime) {
                Log.d("SplashActivity", "getProductBrand onErrorReturned " + errorMessage);
                progressMap.put(THREAD_GET_PRODUCT_BRAND, true);
                checkIsAllDone();
            }

            @Override
            public void onSuccess(String rawResponseString, Object responseObject, String dataJson, String serverTime) {
                CacheManager.saveProductBrand(SplashActivity.this, dataJson);
                progressMap.put(THREAD_GET_PRODUCT_BRAND, true);
                checkIsAllDone();
            }
        });
    }

    /**
     * Caches product categories in the same way. Any outcome marks the request done.
     */
    private void getProductCategory() {
        MtelAPIService.GetNDProductCategory(new MtelAPIService.MtelAPICallback() {
            @Override
            public void onStart() {
                progressMap.put(THREAD_GET_PRODUCT_CATEGORY, false);
            }

            @Override
            public void onNetworkError() {
                Log.d("SplashActivity", "getProductCategory onNetworkError");
                progressMap.put(THREAD_GET_PRODUCT_CATEGORY, true);
                checkIsAllDone();
            }

            @Override
            public void onErrorReturned(int errorCode, String errorMessage, String serverTime) {
                Log.d("SplashActivity", "getProductCategory onErrorReturned " + errorMessage);
                progressMap.put(THREAD_GET_PRODUCT_CATEGORY, true);
                checkIsAllDone();
            }

            @Override
            public void onSuccess(String rawResponseString, Object responseObject, String dataJson, String serverTime) {
                CacheManager.saveProductCategory(SplashActivity.this, dataJson);
                progressMap.put(THREAD_GET_PRODUCT_CATEGORY, true);
                checkIsAllDone();
            }
        });
    }

}
