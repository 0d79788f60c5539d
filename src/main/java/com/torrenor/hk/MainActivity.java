/*
 * Routes integer section codes to content fragments, member and cart activities, or a logged-in
 * web view, all from one main screen. onCreate shows the landing fragment, then either follows a
 * section code from the launching intent or shows a cached banner ad at most once per display
 * period. gotoSection is the one router: results from member and cart activities are saved by
 * onActivityResult and replayed through it by onStart. In-app browser pages need login, so when
 * logged out startInAppBroswer saves the URL, raises a redirect flag and opens login, and a later
 * onResume uses the flag to fetch the web view URL through LoginToWebView.
 */
package com.torrenor.hk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.torrenor.hk.content.beautybox.BeautyBoxMainPageFragment;
import com.torrenor.hk.content.cart.CartActivity;
import com.torrenor.hk.content.login.LoginActivity;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.content.member.MemberActivity;
import com.torrenor.hk.content.product.HeroProductMainPageFragment;
import com.torrenor.hk.content.product.LandingFragment;
import com.torrenor.hk.content.product.LandingWebViewFragment;
import com.torrenor.hk.content.product.ProductDetailsFragment;
import com.torrenor.hk.content.product.PromotionDetailFragment;
import com.torrenor.hk.content.product.PromotionMainPageFragment;
import com.torrenor.hk.content.product.RegimentFragment;
import com.torrenor.hk.content.product.SkinCVWebViewFragment;
import com.torrenor.hk.content.product.SkinCareProductMainPageFragment;
import com.torrenor.hk.helper.http.APIService;
import com.torrenor.hk.helper.http.FWAPIService;
import com.torrenor.hk.helper.view.ADDialog;
import com.torrenor.hk.object.jsonbean.mtel.Content;
import com.torrenor.hk.object.jsonbean.mtel.GetContentResponse;
import com.torrenor.hk.object.jsonbean.mtel.PackingObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * gotoSection overrides the superclass method, so any holder of this activity routes navigation
 * through the same switch.
 */
public class MainActivity extends AbstractContentFragmentActivity implements View.OnClickListener {
    /**
     * Request code for member screens; the result code they return is treated as the next section
     * to open.
     */
    public final static int REQUEST_CODE_MEMBER = 828;
    /**
     * Request code for the cart; its result code is handled the same way as member results.
     */
    public final static int REQUEST_CODE_CART = 829;

    /**
     * Holds the last code given to updateSectionUI and starts at 0; gotoSection ignores any
     * request equal to it, and gotoSection itself never updates it.
     */
    int currentSection;
    /**
     * Raised only by startInAppBroswer while logged out, and consumed or dropped by onResume.
     */
    Boolean isRedirecToWebFragment = false;
    /**
     * gotoSection sets it to 5581 for codes 5577, 5578 and 5581, and startWebViewFragment reads it
     * to choose how the loaded page is shown.
     */
    int section = 0;
    /**
     * Counts onResume calls since the activity was created or an in-app browser page was last
     * requested while logged out. Only onResume reads it.
     */
    int count = 0;
    /**
     * URL that is waiting for or being loaded in the web view; onResume redirects only when it is
     * non-null.
     */
    String landing_externalURL;

    /**
     * At most one loading dialog is kept, because showLoadingDialog closes the old one before
     * creating another.
     */
    ProgressDialog loadingDialog;

    /**
     * Back first pops the back stack of the first top-level fragment whose child stack has an
     * entry; only when none could be popped does the default back handling run.
     */
    @Override
    public void onBackPressed() {
        // Go back to the previous child fragment if any
        for (Fragment frag : getSupportFragmentManager().getFragments()) {
            // The fragment list may hold null entries, so those are skipped.
            if (frag != null && frag.getChildFragmentManager() != null) {
                if (frag.getChildFragmentManager().popBackStackImmediate()) {
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: a page requested while logged out resets count, and the return from login makes
        // it 1 (2 when onCreate made the request, as the first resume follows). From the third
        // resume after the request on, a pending web redirect is dropped before it is checked.
        count++;
        // Reads the same launch extra that onCreate used, so the check below still knows whether
        // the activity was started for code 5581.
        int sectionFromExternal = getIntent().getIntExtra("sectionFromExternal",
                0);
        // Limits the redirect to the resumes that come right after the login screen, so a stale
        // flag cannot open the page much later.
        if (count > 2) {
            isRedirecToWebFragment = false;
        }
        // The flag is cleared before the request so that a second resume while it is in flight
        // cannot start it again.
        if (LoginManager.isLoggedIn(this) && isRedirecToWebFragment && landing_externalURL != null) {
            Log.d("Tim", "MainActivity External URL from CMS:" + landing_externalURL);
            isRedirecToWebFragment = false;
            LoginToWebView(landing_externalURL);
        } else if (sectionFromExternal != 5581) {
            isRedirecToWebFragment = false;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The landing fragment is always installed first, so a section from the intent replaces or
        // covers it.
        Fragment landingFragment = LandingFragment.newInstance(this);
        FragmentHelper.changeSection(this, landingFragment);

        int sectionFromExternal = getIntent().getIntExtra("sectionFromExternal",
                0);
        Log.d("MainActivity", "sectionFromExternal: " + sectionFromExternal);
        // A nonzero extra means a specific section was requested; the banner ad is considered only
        // when none was.
        if (sectionFromExternal != 0) {
            // These two codes need a PackingObject; when it is missing the user is told and the
            // landing code 5550 is requested instead.
            if (sectionFromExternal == 5567
                    || sectionFromExternal == 5568) {
                PackingObject packing = (PackingObject) getIntent()
                        .getSerializableExtra("productPacking");
                if (packing != null) {
                    gotoSection(sectionFromExternal, packing);
                } else {
                    alert(getString(R.string.product_not_exists));
                    gotoSection(5550, null);
                }
            } else if (sectionFromExternal == 5573) {
                // 5573 carries a reference id that gotoSection compares with cached promotion
                // banner ids.
                gotoSection(sectionFromExternal,
                        getIntent().getSerializableExtra("referenceId"));
            } else {
                gotoSection(sectionFromExternal, null);
            }
        } else {
            // show Ad if necessary
            List<Content> adContents = CacheManager.getContentList(this, "BannerAd", "BannerAd");
            if (adContents.size() > 0) {
                final Content adContent = adContents.get(0);
                if (adContent.mediaLib != null && adContent.mediaLib.size() > 0) {
                    // add the display period to the last shown time and record this show
                    Calendar lastShown = CacheManager.loadLastAdShow(this);
                    // Example: last shown at noon on day D with DisplayPeriodDay 3 gives noon on
                    // D+3, and the ad stays hidden until then; a period of 0 lets it show on every
                    // launch.
                    lastShown.add(Calendar.DATE, adContent.DisplayPeriodDay);
                    // Within the display period the ad is not shown again
                    if (Calendar.getInstance().before(lastShown)) {
                        return;
                    }
                    // The show time is saved before the dialog opens, so the period counts from
                    // this display even if the ad is never pressed.
                    CacheManager.saveLastAdShow(this, Calendar.getInstance());

                    ADDialog.setupAndShow(this, adContent.mediaLib.get(0).url, new ADDialog.ADCallback() {
                        @Override
                        public void onAdPressed(Dialog dialog) {
                            Logger.logEvent(MainActivity.this, "Ad", "Click_banner", "Banner");

                            // An external URL takes priority over an app page; with neither set, a
                            // press leaves the dialog open.
                            if (adContent.toExternalURL != null) { // to external web open external page
                                // A null flag opens the URL in an outside browser, while "true"
                                // uses the in-app browser, which may require login first.
                                if (adContent.isInAppBrowser != null) {
                                    if (adContent.isInAppBrowser.equals("true")) {
                                        startInAppBroswer(adContent.toExternalURL);
                                    }
                                } else {
                                    TorrenorUtils.toExternalWeb(MainActivity.this, adContent.toExternalURL);
                                }
                                dialog.dismiss();
                            } else if (adContent.toAppPage != null) { // to App's page
                                // mapSectionCode turns the content's page name into a section
                                // code; codes not listed below navigate nowhere, but the dialog is
                                // still dismissed.
                                int section = TorrenorUtils.mapSectionCode(adContent.toAppPage);
                                switch (section) {
                                case 5550:
                                case 5551:
                                case 5552:
                                case 5553:
                                case 5554:
                                case 5572:
                                case 5574:
                                case 5575:
                                case 5576:
                                case 5581:
                                    // to section with no additional parameter
                                    gotoSection(section, null);
                                    break;

                                case 5567:
                                case 5568:
                                    // to section with packing parameter
                                    PackingObject packing = TorrenorUtils.findPacking(MainActivity.this,
                                            adContent.mappingProductId, adContent.mappingPackageId);
                                    if (packing != null) {
                                        gotoSection(section, packing);
                                    } else {
                                        alert(getString(R.string.product_not_exists));
                                    }
                                    break;

                                case 5573:
                                    // to section with referenceId parameter
                                    gotoSection(section, adContent.mappingReferenceId);
                                    break;
                                }
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }
        }

    }

    /**
     * Selects exactly one of the five bottom tabs for known codes, with tab 3 shared by 5577, 5578
     * and 5581; other codes leave the tabs as they were but are still recorded as the current
     * section.
     */
    public void updateSectionUI(int section) {

        Log.d("Tim", "Called updateSectionUI , section = " + section);

        switch (section) {
        case 5550:
            bottomTab1.setSelected(true);
            bottomTab2.setSelected(false);
            bottomTab3.setSelected(false);
            bottomTab4.setSelected(false);
            bottomTab5.setSelected(false);
            break;
        case 5551:
            bottomTab1.setSelected(false);
            bottomTab2.setSelected(true);
            bottomTab3.setSelected(false);
            bottomTab4.setSelected(false);
            bottomTab5.setSelected(false);
            break;
        case 5553:
            bottomTab1.setSelected(false);
            bottomTab2.setSelected(false);
            bottomTab3.setSelected(false);
            bottomTab4.setSelected(true);
            bottomTab5.setSelected(false);
            break;
        case 5554:
            bottomTab1.setSelected(false);
            bottomTab2.setSelected(false);
            bottomTab3.setSelected(false);
            bottomTab4.setSelected(false);
            bottomTab5.setSelected(true);
            break;
        case 5577:
        case 5578:
        case 5581: {
            bottomTab1.setSelected(false);
            bottomTab2.setSelected(false);
            bottomTab3.setSelected(true);
            bottomTab4.setSelected(false);
            bottomTab5.setSelected(false);
            break;
        }
        default:
            break;
        }

        // Recording the code here makes a later gotoSection for the same code do nothing.
        currentSection = section;
    }

    @Override
    public void gotoSection(int sectionCode, Object object) {

        // Repeated requests for the current section are ignored; codes with no case also do
        // nothing.
        if (currentSection != sectionCode) {
            switch (sectionCode) {
            case 5550: {

                // Top-level codes replace the section with changeSection, while detail codes open
                // through startChildFragment.
                Fragment mMainPageFragment = LandingFragment.newInstance(this);
                FragmentHelper.changeSection(this, mMainPageFragment);

                break;
            }

            case 5551: {
                Fragment mBeautyBoxMainPageFragment = BeautyBoxMainPageFragment.newInstance(this,
                        5551);
                FragmentHelper.changeSection(this, mBeautyBoxMainPageFragment);
                break;
            }

            case 5574: {
                Fragment mBeautyBoxMainPageFragmentREF = BeautyBoxMainPageFragment.newInstance(this,
                        5574);
                FragmentHelper.changeSection(this, mBeautyBoxMainPageFragmentREF);
                break;
            }

            case 5575: {
                Fragment mBeautyBoxMainPageFragmentHero = BeautyBoxMainPageFragment.newInstance(this,
                        5575);
                FragmentHelper.changeSection(this, mBeautyBoxMainPageFragmentHero);
                break;
            }

            case 5572: {
                Fragment mBeautyBoxMainPageFragmentWOM = BeautyBoxMainPageFragment.newInstance(this,
                        5572);
                FragmentHelper.changeSection(this, mBeautyBoxMainPageFragmentWOM);
                break;
            }

            case 5576: {
                Log.d("MainActivity", "Called SECTION_CODE_BEAUTYBOX_TREATMENT");
                Fragment mBeautyBoxMainPageFragmenttoTreatment = BeautyBoxMainPageFragment.newInstance(this,
                        5576);
                FragmentHelper.changeSection(this, mBeautyBoxMainPageFragmenttoTreatment);
                break;
            }

            case 5600: {
                // Opens only when a String argument is given; any other argument leaves the screen
                // unchanged.
                if (object != null && object instanceof String) {
                    Fragment mBeautyBoxMainPageFragment_subscribe = BeautyBoxMainPageFragment.newInstance(this,
                            (String) object);
                    FragmentHelper.changeSection(this, mBeautyBoxMainPageFragment_subscribe);
                }
                break;
            }

            case 5553: {
                Fragment mPromotionMainPageFragment = PromotionMainPageFragment.newInstance(this);
                FragmentHelper.changeSection(this, mPromotionMainPageFragment);
                break;
            }

            case 5573: {
                // If no banner id matches, position stays 0 but nothing opens, because the flag
                // stays false.
                int position = 0;
                Boolean promotion_banner_exist = false;

                ArrayList<Content> contentList = CacheManager.getContentList(this, "Promotion",
                        "PromotionBannerImage");
                for (int i = 0; i < contentList.size(); i++) {
                    Content PromotionContent = contentList.get(i);
                    // equals on the argument matches only a value of the same type; for repeated
                    // ids the last match wins, so for object "b" and ids ["a", "b", "b"] position
                    // ends at 2.
                    if (object != null && object.equals(PromotionContent.id)) {
                        position = i;
                        promotion_banner_exist = true;
                    }
                }
                if (promotion_banner_exist) {
                    Fragment mPromotionDetailFragment = PromotionDetailFragment.newInstance(this, contentList.get(position));
                    FragmentHelper.startChildFragment(this, mPromotionDetailFragment);
                }
                break;
            }



            case 5552: {
                Fragment mHeroProductMainPageFragment = HeroProductMainPageFragment.newInstance(this);
                FragmentHelper.changeSection(this, mHeroProductMainPageFragment);
                break;
            }

            case 5567: {
                // This code always opens the hero layout, whatever the packing says.
                if (object != null) {
                    Fragment mHeroProductDetailsFragment = ProductDetailsFragment.newInstance(this, true,
                            (PackingObject) object);
                    FragmentHelper.startChildFragment(this, mHeroProductDetailsFragment);
                } else {
                    alert(getString(R.string.product_not_exists));
                }
                break;
            }

            case 5568: {
                if (object != null) {
                    // Only "Y" opens the hero layout; a missing is_product_hero does not.
                    Fragment mProductDetailsFragment = ProductDetailsFragment.newInstance(this,
                            "Y".equals(((PackingObject) object).is_product_hero), (PackingObject) object);
                    FragmentHelper.startChildFragment(this, mProductDetailsFragment);
                } else {
                    alert(getString(R.string.product_not_exists));
                }
                break;
            }


            case 5554: {
                Fragment mSkinCareProductMainPageFragment = SkinCareProductMainPageFragment.newInstance(this);
                FragmentHelper.changeSection(this, mSkinCareProductMainPageFragment);
                break;
            }


            case 5579: {
                if (object != null) {
                    Fragment mRegimentFragment = RegimentFragment.newInstance(this, (PackingObject) object);
                    FragmentHelper.startChildFragment(this, mRegimentFragment);
                } else {
                    alert(getString(R.string.product_not_exists));
                }
                break;
            }

            case 5577:
            case 5578:
            // All three codes open the first cached SkinCV link; a missing response or empty
            // content list does nothing.
            case 5581: {

                GetContentResponse mSkinCVResponse = CacheManager.getContentResponse(this, "SkinCV", "SkinCVLink");
                if (mSkinCVResponse != null) {
                    if (mSkinCVResponse.content != null && mSkinCVResponse.content.size() > 0) {
                        landing_externalURL = mSkinCVResponse.content.get(0).toExternalURL;
                        // Recording 5581 makes startWebViewFragment show the resulting page as a
                        // section rather than as a child.
                        section = 5581;
                        startInAppBroswer(landing_externalURL);
                    }
                }
                break;
            }

            case 5555:
            case 5556:
            case 5557:
            case 5558:
            case 5559:
            case 5560:
            case 5561:
            case 5562:
            case 5563 : {
                // When logged out only the login screen opens; the requested member code is not
                // kept.
                if (LoginManager.isLoggedIn(this)) {
                    MemberActivity.startMemberActivityForResult(this, sectionCode);
                } else {
                    LoginActivity.startLoginActivity(this, false);
                }
                break;
            }
            case 5564: {
                // Unlike the codes above, this one opens the member screen without checking login.
                MemberActivity.startMemberActivityForResult(this, sectionCode);
                break;
            }

            case 5566: {
                // The activity is finished before login starts, so this screen does not remain
                // behind it.
                finish();
                LoginActivity.startLoginActivity(this, true);
                break;
            }

            case 5565: {
                // A String argument is passed to the cart as the paypalUrl extra; otherwise the
                // cart opens without extras.
                if (object != null && object instanceof String) {
                    Intent cartIntent = new Intent(this, CartActivity.class);
                    cartIntent.putExtra("paypalUrl", (String) object);
                    startActivityForResult(cartIntent, REQUEST_CODE_CART);
                } else {
                    Intent cartIntent = new Intent(this, CartActivity.class);
                    startActivityForResult(cartIntent, REQUEST_CODE_CART);
                }
                break;
            }
            default:
                break;
            }
        }

    }

    /**
     * Shows a message with a single OK button that only dismisses it.
     */
    private void alert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * -1 means nothing is pending. Because Activity.RESULT_OK is -1, a plain OK result queues
     * nothing, while RESULT_CANCELED (0) queues code 0, which matches no case.
     */
    int pendingSection = -1;
    Object pendingSectionObject = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE_MEMBER) { // membership related section
            // Example: a member screen that finishes with result code 5565 and a String under
            // intentData makes the next onStart open the cart with that string.
            pendingSection = resultCode;
            if (data != null) {
                // Without result data the object keeps its earlier value, which onStart always
                // resets to null after use.
                pendingSectionObject = data.getSerializableExtra("intentData");
            }
        } else if (requestCode == REQUEST_CODE_CART) { // cart related section
            pendingSection = resultCode;
            if (data != null) {
                pendingSectionObject = data.getSerializableExtra("intentData");
            }
        } else {
            Log.d("onActivityResult", "Activity onActivityResult");
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // The pending section is applied once and then cleared, so a later start does not repeat
        // it.
        if (pendingSection != -1) {
            gotoSection(pendingSection, pendingSectionObject);
            pendingSection = -1;
            pendingSectionObject = null;
        }
    }

    /**
     * Its OK button closes the dialog and opens login for SMS validation.
     */
    private void SMSAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.need_sms_validation))
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        LoginActivity.startLoginActivityForSMS(MainActivity.this, false, true);
                    }
                }).create().show();
    }

    private void LoginToWebView(String target_url) {

        // Member info is read again for each check; a missing record or flag counts as not needing
        // activation.
        boolean needActive = false;
        if (LoginManager.getMemberInfo(this) != null) {
            if (LoginManager.getMemberInfo(this).is_activation_required != null) {
                if (LoginManager.getMemberInfo(this).is_activation_required.equals("Y")) {
                    needActive = true;
                }
            }
        }
        if (needActive) {
            SMSAlert();
        } else {
            // The loading dialog opens when the request starts and is closed on success, on an
            // error reply and on a network failure.
            FWAPIService.LoginToWebView(this, new APIService.APICallback() {

                @Override
                public void onStart() {
                    showLoadingDialog();

                }

                @Override
                public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {

                    // On success the response object is taken to be the URL string that the web
                    // view should load.
                    String url = (String) responseObject;
                    startWebViewFragment(url);
                    closeLoadingDialog();
                }

                @Override
                public void onErrorReturned(int errorCode, String errorMessage) {
                    alert(errorMessage);
                    closeLoadingDialog();
                }

                @Override
                public void onNetworkError() {
                    alert(getString(R.string.network_error));
                    closeLoadingDialog();
                }

            }, target_url);

        }
    }

    private void startInAppBroswer(String url) {
        // The URL is stored before the login check so that onResume can load it after a successful
        // login.
        landing_externalURL = url;
        if (LoginManager.isLoggedIn(this)) {
            LoginToWebView(landing_externalURL);
        } else {
            isRedirecToWebFragment = true;
            // count is reset so that the allowed resumes in onResume are counted from this
            // request.
            count = 0;
            LoginActivity.startLoginActivity(this, false);
        }
    }

    private void startWebViewFragment(String url) {
        // Login Webview
        Log.d("Tim", "Section : " + section);
        Log.d("Tim", "section == Constant.SECTION_CODE_SKIN_CV_BOOKING): " + (section == 5577));
        // Only a 5581 request shows the page as a whole section; any other page is opened as a
        // child fragment.
        if (section == 5581) {// skin CV opens as a section

            Fragment mSkiCVWebViewFragmemt = SkinCVWebViewFragment.newInstance(url);
            FragmentHelper.changeSection(this, mSkiCVWebViewFragmemt);
        } else {// other pages open as a child fragment

            Fragment mLandingWebViewFragmemt = LandingWebViewFragment.newInstance(url);
            FragmentHelper.startChildFragment(this, mLandingWebViewFragmemt);
        }

    }

    public void showLoadingDialog() {
        // Any dialog that is still showing is closed first so that only one is ever kept in the
        // field.
        closeLoadingDialog();
        // A failure to create or show the dialog is printed rather than thrown, so the request
        // that follows still runs.
        try {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(getResources().getString(R.string.loading));
            loadingDialog.setIndeterminate(true);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closeLoadingDialog() {
        try {
            // Nothing happens if no dialog was created or it is already hidden.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
