/*
 * Builds a landing screen from cached content: three looping ViewPager shelves (beauty box, hero
 * product, product), each filled from a cached LandingPage response and showing one image per
 * item. ShelfViewPagerAdapter reports Integer.MAX_VALUE pages when looping and maps each pager
 * position to an item by modulo, so onCreateView starts each pager near the middle, aligned to
 * item 0, to allow swiping both ways. A tap on an image opens an external link, an in-app web
 * view, an in-app section, a promotion detail or a share, depending on the item's fields. In-app
 * web links need a logged-in member: if no one is logged in, the URL is stored in
 * landing_externalURL with isRedirecToWebFragment set, and onResume completes the redirect when
 * the fragment comes back. Sharing goes through SimpleFacebook, logging in first when needed, and
 * navigates to section 5568 once the post is published.
 */
package com.torrenor.hk.content.product;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.torrenor.hk.AbstractContentFragmentActivity;
import com.torrenor.hk.CacheManager;
import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.Logger;
import com.torrenor.hk.TorrenorUtils;
import com.torrenor.hk.R;
import com.torrenor.hk.content.login.LoginActivity;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.helper.http.APIService;
import com.torrenor.hk.helper.http.FWAPIService;
import com.torrenor.hk.object.jsonbean.mtel.Content;
import com.torrenor.hk.object.jsonbean.mtel.GetContentResponse;
import com.torrenor.hk.object.jsonbean.mtel.MediaLib;
import com.torrenor.hk.object.jsonbean.mtel.PackingObject;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Relies on inherited helpers (showLoadingDialog, closeLoadingDialog, alert, isFaceBookInstalled)
 * that are called below but not defined in this class.
 */
public class LandingFragment extends AbstractProductFragment {

    private ViewPager vpBeautyBoxShelf;
    private ViewPager vpHeroProdShelf;
    private ViewPager vpProdShelf;

    private ShelfViewPagerAdapter beautyBoxAdapter;
    private ShelfViewPagerAdapter heroAdapter;
    private ShelfViewPagerAdapter productAdapter;

    /**
     * These start as empty lists so the size checks in onCreateView see zero when no cached
     * response matches; onCreateView replaces them with the cached response's own lists.
     */
    ArrayList<Content> beautyBoxContent = new ArrayList<Content>();
    ArrayList<Content> heroContent = new ArrayList<Content>();
    ArrayList<Content> productContent = new ArrayList<Content>();

    ImageView arrow1;
    ImageView arrow2;
    ImageView arrow3;
    /**
     * Holds the in-app browser URL from the last shelf tap; together with isRedirecToWebFragment
     * it lets onResume open the web view after a login started from a tap.
     */
    String landing_externalURL;
    Boolean isRedirecToWebFragment = false;

    @Override
    protected int getSection() {
        // Section code for this screen; the same value appears among the switch cases that a shelf
        // tap sends to gotoSection.
        return 5550;
    }

    /**
     * The context argument is not used; each call returns a new fragment with no arguments.
     */
    public static Fragment newInstance(Context context) {
        return new LandingFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared on both branches, so a pending redirect is tried at most once: if
        // the user returns still logged out, this method drops it and a new tap is needed.
        if (LoginManager.isLoggedIn(getActivity()) && isRedirecToWebFragment && landing_externalURL != null) {
            Log.d("Robin", "External URL from CMS:" + landing_externalURL);
            isRedirecToWebFragment = false;
            LoginToWebView(landing_externalURL);
        } else {
            isRedirecToWebFragment = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.landing_maingpage_fragment, null);
        Logger.logScreen(getActivity(), "Home Screen");

        vpBeautyBoxShelf = (ViewPager) root.findViewById(R.id.vpBeautyBoxShelf);
        vpHeroProdShelf = (ViewPager) root.findViewById(R.id.vpHeroProdShelf);
        vpProdShelf = (ViewPager) root.findViewById(R.id.vpProdShelf);

        arrow1 = (ImageView) root.findViewById(R.id.landing_arrow_1);
        arrow2 = (ImageView) root.findViewById(R.id.landing_arrow_2);
        arrow3 = (ImageView) root.findViewById(R.id.landing_arrow_3);

        // Responses are matched on moduleType "LandingPage" plus itemType; if several responses
        // share an itemType, the last one in the cached list wins.
        ArrayList<GetContentResponse> contentList = CacheManager.loadContent(getActivity());
        for (GetContentResponse response : contentList) {
            if (response.moduleType.equals("LandingPage") && response.itemType.equals("BeautyBoxShelf")) {
                beautyBoxContent = response.content;
            } else if (response.moduleType.equals("LandingPage") && response.itemType.equals("HeroProductShelf")) {
                heroContent = response.content;
            } else if (response.moduleType.equals("LandingPage") && response.itemType.equals("ProductShelf")) {
                productContent = response.content;
            }

        }

        // A shelf with no items gets no adapter or listener, so its pager stays empty and the
        // modulo in the adapter never sees a zero size.
        if (beautyBoxContent.size() > 0) {
            beautyBoxAdapter = new ShelfViewPagerAdapter(beautyBoxContent, true, 1);
            vpBeautyBoxShelf.setAdapter(beautyBoxAdapter);
            // Page changes on the beauty box shelf do nothing; only the hero and product shelves
            // look up packing when a page is selected.
            vpBeautyBoxShelf.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int index) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            vpBeautyBoxShelf.setOffscreenPageLimit(3);
            // start near the middle of the looping pager, aligned to the first item
            int startingPage = Integer.MAX_VALUE / 2 - (Integer.MAX_VALUE / 2) % beautyBoxContent.size();
            Log.d("Casey", "staringPage: " + startingPage);
            vpBeautyBoxShelf.setCurrentItem(startingPage);
        }

        if (heroContent.size() > 0) {
            heroAdapter = new ShelfViewPagerAdapter(heroContent, true, 2);
            vpHeroProdShelf.setAdapter(heroAdapter);
            vpHeroProdShelf.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int index) {
                    // The index is a virtual page in the looping range, and modulo maps it back to
                    // an item: with 4 items, page 1073741821 gives item 1.
                    int position = index % heroContent.size();
                    Content content = heroContent.get(position);
                    TorrenorUtils.findPacking(getActivity(), content.mappingProductId,
                            content.mappingPackageId);
                    Log.d("Casey", "product: " + content.mappingProductId + " package: " + content.mappingPackageId);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            // Looks up the first item's packing directly, the same call onPageSelected makes for
            // pages chosen later; the returned packing is not stored here.
            Content content = heroContent.get(0);
            TorrenorUtils.findPacking(getActivity(), content.mappingProductId,
                    content.mappingPackageId);
            Log.d("Casey", "product: " + content.mappingProductId + " package: " + content.mappingPackageId);
            vpHeroProdShelf.setOffscreenPageLimit(3);
            // Worked example: Integer.MAX_VALUE / 2 is 1073741823; with 4 items the remainder is
            // 3, giving page 1073741820, which maps to item 0. With 3 items the remainder is 0, so
            // the start page is 1073741823 itself.
            int startingPage = Integer.MAX_VALUE / 2 - (Integer.MAX_VALUE / 2) % heroContent.size();
            Log.d("Casey", "staringPage: " + startingPage);
            vpHeroProdShelf.setCurrentItem(startingPage);
        }

        if (productContent.size() > 0) {
            Log.d("Casey", "productContent " + productContent.size());
            productAdapter = new ShelfViewPagerAdapter(productContent, true, 3);
            vpProdShelf.setAdapter(productAdapter);
            vpProdShelf.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int index) {

                    int position = index % productContent.size();
                    Content content = productContent.get(position);
                    Log.d("Casey", content.title);
                    TorrenorUtils.findPacking(getActivity(), content.mappingProductId,
                            content.mappingPackageId);
                    Log.d("Casey", "product: " + content.mappingProductId + " package: " + content.mappingPackageId);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            Content content = productContent.get(0);
            TorrenorUtils.findPacking(getActivity(), content.mappingProductId,
                    content.mappingPackageId);
            Log.d("Casey", "product: " + content.mappingProductId + " package: " + content.mappingPackageId);
            // Keeps up to three pages on each side of the current one attached, so nearby items
            // stay inflated while the user swipes.
            vpProdShelf.setOffscreenPageLimit(3);
            int startingPage = Integer.MAX_VALUE / 2 - (Integer.MAX_VALUE / 2) % productContent.size();
            Log.d("Casey", "staringPage: " + startingPage);
            vpProdShelf.setCurrentItem(startingPage);
        }

        // Arrows appear only when a shelf has two or more items; with a single item the looping
        // pager still scrolls but repeats the same image.
        if (beautyBoxContent.size() > 1) {
            arrow1.setVisibility(View.VISIBLE);
        } else {
            arrow1.setVisibility(View.INVISIBLE);
        }

        if (heroContent.size() > 1) {
            arrow2.setVisibility(View.VISIBLE);
        } else {
            arrow2.setVisibility(View.INVISIBLE);
        }

        if (productContent.size() > 1) {
            arrow3.setVisibility(View.VISIBLE);
        } else {
            arrow3.setVisibility(View.INVISIBLE);
        }

        return root;
    }


    /**
     * Pager adapter shared by all three shelves; shelfPos (1 beauty box, 2 hero, 3 product, as
     * passed in onCreateView) only selects which analytics event a tap logs, and isLoop selects
     * between a virtual Integer.MAX_VALUE count and the real item count.
     */
    public class ShelfViewPagerAdapter extends PagerAdapter {
        private List<Content> mContentList;
        private boolean isLoop;
        int shelfPos;

        public ShelfViewPagerAdapter(List<Content> list, boolean isProductShelfLoop, int shelfPos) {
            this.mContentList = list;
            this.isLoop = isProductShelfLoop;
            this.shelfPos = shelfPos;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, final int viewpagerPosition) {
            // Converts the pager position into a list index; this relies on mContentList being
            // non-empty, which onCreateView guarantees by creating adapters only for non-empty
            // shelves.
            int position = viewpagerPosition % mContentList.size();
            Log.d("Casey", "instantiateItem: " + "position: " + position + " " + mContentList.get(position).title);

            // Inflated without a parent because the view is added to the pager manually below and
            // returned as the page key that isViewFromObject and destroyItem receive.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.landing_viewpageitem, null);

            List<MediaLib> media = mContentList.get(position).mediaLib;
            ImageView image = (ImageView) view.findViewById(R.id.landing_viewpager_item_image);
            image.setScaleType(ImageView.ScaleType.FIT_XY);

            // Items without media entries get no image URL, so the image view keeps whatever the
            // item layout sets.
            if (media != null && media.size() > 0) {
                UrlImageViewHelper.setUrlDrawable(image, media.get(0).url);
            }

            // The tag stores the item index, not the virtual page, so the click handler reads the
            // item straight from mContentList.
            image.setTag(position);
            image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();

                    Log.d("Landing Fragment", "position : " + position);
                    // Logs an analytics event for the tap before routing it. On the hero shelf the
                    // event depends on the item: "Hero_product" only when toAppPage is
                    // "HeroProductDetailPage", and "My_fav_pdt" only when toAppPage is null and an
                    // external URL is set.
                    if (shelfPos == 1) {
                        Logger.logEvent(getActivity(), "Home", "Click_banner", "BB");
                    } else if (shelfPos == 2) {
                        if (mContentList.get(position).toAppPage != null) {
                            if (mContentList.get(position).toAppPage.equals("HeroProductDetailPage")) {
                                Logger.logEvent(getActivity(), "Home", "Click_banner", "Hero_product");
                            }
                        } else if (mContentList.get(position).toExternalURL != null) {
                            Logger.logEvent(getActivity(), "Home", "Click_banner", "My_fav_pdt");
                        }

                    } else if (shelfPos == 3) {
                        Logger.logEvent(getActivity(), "Home", "Click_banner", "Product");
                    }

                    Log.d("Casey", "viewpagerposition: " + viewpagerPosition + " position: " + position + " " + mContentList.get(position).title);
                    Log.d("Landing Fragment", "ToAppPage : " + mContentList.get(position).toAppPage);
                    // An external URL takes precedence over toAppPage; toAppPage is used only when
                    // toExternalURL is null.
                    if (mContentList.get(position).toExternalURL != null) {
                        // isInAppBrowser is compared with the string "true"; any other value opens
                        // the link outside the app instead.
                        if (mContentList.get(position).isInAppBrowser.equals("true")) {
                            landing_externalURL = mContentList.get(position).toExternalURL;
                            if (LoginManager.isLoggedIn(getActivity())) {
                                Log.d("Robin", "External URL from CMS:" + landing_externalURL);

                                LoginToWebView(landing_externalURL);
                            } else {
                                // resumed in onResume once the login has finished
                                isRedirecToWebFragment = true;
                                LoginActivity.startLoginActivity(getActivity(), false);
                            }
                        } else {
                            // Clears any pending URL so that a later onResume cannot open a link
                            // from an earlier tap.
                            landing_externalURL = null;
                            TorrenorUtils.toExternalWeb(getActivity(), mContentList.get(position).toExternalURL);
                        }
                    } else if (mContentList.get(position).toAppPage != null) {
                        // Converts the item's page name into a numeric section code; 5552 and 5567
                        // are then redirected to 5581 before the switch, so both reach gotoSection
                        // as 5581.
                        int section = TorrenorUtils.mapSectionCode(mContentList.get(position).toAppPage);

                        if (section == 5552 || section == 5567) {
                            section = 5581;
                        }

                        switch (section) {
                            case 5550:
                            case 5551:
                            case 5553:
                            case 5572:
                            case 5574:
                            case 5575:
                            case 5576:
                            case 5581:
                                ((AbstractContentFragmentActivity) getActivity()).gotoSection(section, null);
                                return;
                            // This is the only case that leaves the switch with break, so it
                            // reaches the gotoSection call after the switch with a null argument;
                            // every other case returns.
                            case 5554:
                                break;
                            case 5568:
                                // Opens the section with the item's packing; if findPacking
                                // returns null, the user gets the product-not-exists alert and no
                                // navigation happens.
                                PackingObject bbpacking = TorrenorUtils.findPacking(getActivity(), mContentList.get(position).mappingProductId, mContentList.get(position).mappingPackageId);
                                if (bbpacking != null) {
                                    ((AbstractContentFragmentActivity) getActivity()).gotoSection(section, bbpacking);
                                } else {
                                    alert(getString(R.string.product_not_exists));
                                }
                                return;
                            case 5569:
                                // Sharing needs both a packing and the share app on the device;
                                // each missing condition shows its own alert.
                                PackingObject packing = TorrenorUtils.findPacking(getActivity(), mContentList.get(position).mappingProductId, mContentList.get(position).mappingPackageId);
                                if (packing != null) {
                                    if (isFaceBookInstalled()) {
                                        onClickFacebookShare(packing);

                                    } else {
                                        alert(getString(R.string.no_facebook_installed));
                                    }
                                } else {
                                    alert(getString(R.string.product_not_exists));
                                }

                                return;
                            case 5573:
                                // Scans the cached Promotion banner list for an entry whose id
                                // equals the item's mappingReferenceId; with duplicate ids the
                                // last match wins, and with no match the tap does nothing.
                                Boolean promotion_banner_exist = false;
                                int promotionListID = 0;
                                Log.d("Shelf Ref ID ", mContentList.get(position).mappingReferenceId);

                                ArrayList<Content> contentList = CacheManager.getContentList(getActivity(), "Promotion", "PromotionBannerImage");
                                for (int i = 0; i < contentList.size(); i++) {
                                    Content PromotionContent = contentList.get(i);
                                    if (mContentList.get(position).mappingReferenceId.equals(PromotionContent.id)) {
                                        promotionListID = i;
                                        promotion_banner_exist = true;
                                    }
                                }

                                if (promotion_banner_exist) {
                                    Fragment mPromotionDetailFragment = PromotionDetailFragment.newInstance(getActivity(), contentList.get(promotionListID));
                                    FragmentHelper.startChildFragment(getActivity(), mPromotionDetailFragment);
                                }
                                return;
                            // Section codes not listed above are ignored.
                            default:
                                return;
                        }
                        ((AbstractContentFragmentActivity) getActivity()).gotoSection(section, null);
                    }
                }
            });
            ((ViewPager) collection).addView(view);
            return view;
        }

        @Override
        public int getCount() {
            // When looping, the pager is told it has Integer.MAX_VALUE pages, so swiping never
            // reaches an end within normal use; each page is mapped to a real item by modulo in
            // instantiateItem.
            return isLoop ? Integer.MAX_VALUE : mContentList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by the view itself, so identity comparison is enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);
        }
    }

    /**
     * Shown when the member still needs activation; pressing OK dismisses the dialog and starts
     * the SMS login flow instead of opening the web view.
     */
    private void SMSAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.need_sms_validation))
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        LoginActivity.startLoginActivityForSMS(getActivity(), false, true);
                    }
                }).create().show();
    }

    /**
     * Opens target_url in an in-app web view for a logged-in member. Members flagged for
     * activation get the SMS prompt; everyone else gets a URL from FWAPIService, which is then
     * opened in LandingWebViewFragment.
     */
    private void LoginToWebView(String target_url) {
        boolean needActive = false;
        // Activation is required only when member info exists and is_activation_required is
        // exactly "Y"; a null member or a null flag falls through to the web view request.
        if (LoginManager.getMemberInfo(getActivity()) != null && LoginManager.getMemberInfo(getActivity()).is_activation_required != null && LoginManager.getMemberInfo(getActivity()).is_activation_required.equals("Y")) {
            needActive = true;
        }
        if (needActive) {
            SMSAlert();
        } else {

            // The loading dialog opened in onStart is closed in each of the three ending
            // callbacks, whether the request succeeds, returns an error or fails on the network.
            FWAPIService.LoginToWebView(getActivity(), new APIService.APICallback() {
                @Override
                public void onStart() {
                    showLoadingDialog();
                }

                @Override
                public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
                    // The service's parsed response object is expected to be the URL string to
                    // load.
                    String url = (String) responseObject;
                    Fragment mLandingWebViewFragment = LandingWebViewFragment.newInstance(getActivity(), url);
                    FragmentHelper.startChildFragment(getActivity(), mLandingWebViewFragment);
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


    /**
     * Returns the default display's width in pixels, read from the activity's window manager, so
     * it needs the fragment to be attached to an activity.
     */
    private int getScreenWidth() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }

    /**
     * Only passes the result on to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Publishes a feed post for the packing and, once it is published, opens section 5568 with the
     * packing returned by getBBExcitmentPacking.
     */
    private void shareToFacebook(final PackingObject mProductPackingObject) {
        OnPublishListener onPublishListener = new OnPublishListener() {
            @Override
            public void onComplete(String postId) {
                Log.d("SimpleFacebook", "Published successfully. The new post id = " + postId);
                ((AbstractContentFragmentActivity) getActivity()).gotoSection(5568,
                        mProductPackingObject.getBBExcitmentPacking());
            }
        };

        String link = mProductPackingObject.getWebLink();
        String title = mProductPackingObject.product_packing_detail_name_en;
        // Post body is the brand id, a blank line, the English name, a blank line, then the name
        // field; for example, brand 12 with names "Rose" and "玫瑰" gives "12\n\nRose\n\n玫瑰".
        String content = new StringBuilder()
                .append(mProductPackingObject.product_brand_id)
                .append("\n\n")
                .append(mProductPackingObject.product_packing_detail_name_en)
                .append("\n\n")
                .append(
                        mProductPackingObject.product_packing_detail_name)
                .toString();

        Feed feed = new Feed.Builder()
                .setName(title)
                .setDescription(content)
                .setLink(link)
                .build();

		/* make the API call */
        SimpleFacebook.getInstance().publish(feed, true, onPublishListener);
    }

    /**
     * Shares straight away when a SimpleFacebook session exists; otherwise it logs in first,
     * fetches the profile, and shares only after the profile request completes.
     */
    private void onClickFacebookShare(final PackingObject mProductPackingObject) {
        if (SimpleFacebook.getInstance().isLogin()) {
            shareToFacebook(mProductPackingObject);
        } else {
            OnLoginListener onLoginListener = new OnLoginListener() {
                @Override
                public void onLogin() {
                    Log.d("SimpleFacebook", "Logged in");
                    // The share is started from the profile callback, so it runs only after both
                    // the login and the profile fetch succeed.
                    OnProfileListener onProfileListener = new OnProfileListener() {

                        @Override
                        public void onComplete(Profile response) {
                            Log.i("SimpleFacebook", "On MyComplete GetProfile");
                            shareToFacebook(mProductPackingObject);
                        }
                    };
                    SimpleFacebook.getInstance().getProfile(onProfileListener);
                }

                @Override
                public void onNotAcceptingPermissions(Permission.Type t) {
                    Log.d("SimpleFacebook", String.format("You didn't accept %s permissions", t.name()));
                }

                @Override
                public void onThinking() {
                    Log.d("SimpleFacebook", "onThinking");
                }

                @Override
                public void onException(Throwable throwable) {
                    throwable.printStackTrace();
                }

                @Override
                public void onFail(String reason) {
                    Log.d("SimpleFacebook", "onFail: " + reason);
                }
            };
            SimpleFacebook.getInstance().login(onLoginListener);
        }
    }


}
