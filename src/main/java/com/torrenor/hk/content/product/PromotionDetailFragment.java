/*
 * Shows one promotion, passed in as a serialized Content, with its media, title and HTML
 * description, plus a share button and a submit button that are hidden when the fields they need
 * are empty. newInstance has to be used so that the "GetContentResponse" entry exists when
 * onCreateView reads it. Submit sends the user to an external URL or, through mapSectionCode, to
 * an in-app section, which may be another instance of this fragment looked up in the cached
 * promotion list. Sharing checks in order: app login, then the Facebook app, then the
 * SimpleFacebook session, before facebookReferPromotionDetail publishes a feed.
 */
package com.torrenor.hk.content.product;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.torrenor.hk.AbstractContentFragmentActivity;
import com.torrenor.hk.CacheManager;
import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.Logger;
import com.torrenor.hk.TorrenorUtils;
import com.torrenor.hk.R;
import com.torrenor.hk.content.login.LoginActivity;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.helper.view.MtelContentMediaView;
import com.torrenor.hk.object.jsonbean.mtel.Content;
import com.torrenor.hk.object.jsonbean.mtel.PackingObject;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

import java.util.ArrayList;

public class PromotionDetailFragment extends AbstractProductFragment implements OnClickListener {

    /**
     * Stores the Content under "GetContentResponse", the same key onCreateView reads back with
     * getArguments().get.
     */
    public static Fragment newInstance(Context context, Content response) {
        PromotionDetailFragment f = new PromotionDetailFragment();

        Bundle b = new Bundle();
        b.putSerializable("GetContentResponse", response);
        f.setArguments(b);

        return f;
    }

    @Override
    protected int getSection() {
        // The same value is a case in the submit handler below, where it opens another instance of
        // this fragment.
        return 5573;
    }

    /**
     * Assigned in onCreateView from the arguments and read later by the click handlers and the
     * Facebook login callbacks, so every later use sees the Content this fragment was created
     * with.
     */
    Content mContent;
    TextView shareFB, submit;
    TextView title, sub_title;
    WebView description1;
    TextView description2;
    MtelContentMediaView mediaView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.promotion_detail_fragment, null);
        Logger.logScreen(getActivity(), "Promotion Detail Screen");
        
        // Read before the listeners are built because the submit handler's 5573 case captures it,
        // which is why it is final; the lookup therefore uses the list as it was when the view was
        // created.
        final ArrayList<Content> contentList = CacheManager.getContentList(getActivity(), "Promotion", "PromotionBannerImage");

        mContent = (Content) getArguments().get("GetContentResponse");

        title = (TextView) root.findViewById(R.id.promotion_detail_title);
        mediaView = (MtelContentMediaView) root.findViewById(R.id.promotion_detail_image);
        shareFB = (TextView) root.findViewById(R.id.promotion_detail_sharefb);
        description1 = (WebView) root.findViewById(R.id.promotion_detail_description1);
        submit = (TextView) root.findViewById(R.id.promotion_detail_submit);

        shareFB.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // A user not logged into the app goes to LoginActivity and never reaches the
                // Facebook app check.
                if (LoginManager.isLoggedIn(getActivity())) {
                    if (isFaceBookInstalled()) {
                        onClickFacebookShare();
                    } else {
                        alert(getString(R.string.no_facebook_installed));
                    }
                } else {
                    LoginActivity.startLoginActivity(getActivity(), false);
                }
            }
        });

        submit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.logEvent(getActivity(), "Promotion", "Click_content_promotion_detail", null);
                // An external URL wins over an in-app page when both are set, and an empty URL
                // counts as absent here.
                if (mContent.toExternalURL != null && !mContent.toExternalURL.isEmpty()) {
                    TorrenorUtils.toExternalWeb(getActivity(), mContent.toExternalURL);
                } else if (mContent.toAppPage != null) {
                    // Section codes that the switch does not list fall through and nothing happens
                    // on tap.
                    int section = TorrenorUtils.mapSectionCode(mContent.toAppPage);

                    switch (section) {
                        case 5550:
                        case 5551:
                        case 5552:
                        case 5553:
                        case 5572:
                        case 5574:
                        case 5575:
                        case 5576:
                            ((AbstractContentFragmentActivity) getActivity()).gotoSection(section, null);
                            break;
                        case 5554:
                            ((AbstractContentFragmentActivity) getActivity()).gotoSection(section, null);
                            break;

                        case 5567:
                        case 5568:
                            // These two codes need a PackingObject found by product and package
                            // id; when none is found the user sees product_not_exists and stays on
                            // this screen.
                            PackingObject packing = TorrenorUtils.findPacking(getActivity(), mContent.mappingProductId, mContent.mappingPackageId);
                            if (packing != null) {
                                ((AbstractContentFragmentActivity) getActivity()).gotoSection(section, packing);
                            } else {
                                alert(getString(R.string.product_not_exists));
                            }
                            break;
                        case 5573:
                            Fragment mPromotionDetailFragment;
                            Boolean promotion_banner_exist = false;
                            int mappingReferencePosition = 0;
                            // The scan does not stop at a match, so the last entry with the id
                            // wins; for ids [A, B, A] and mappingReferenceId A the position is 2.
                            // With no match the user goes to section 5550.
                            for (int i = 0; i < contentList.size(); i++) {
                                Content PromotionContent = contentList.get(i);
                                if (mContent.mappingReferenceId.equals(PromotionContent.id)) {
                                    promotion_banner_exist = true;
                                    mappingReferencePosition = i;
                                }
                            }
                            if (promotion_banner_exist) {
                                // Opens the referenced promotion as a new instance of this
                                // fragment, built from the cached entry and not from mContent.
                                mPromotionDetailFragment = PromotionDetailFragment.newInstance(getActivity(), contentList.get(mappingReferencePosition));
                                FragmentHelper.startChildFragment(getActivity(), mPromotionDetailFragment);
                            } else {
                                ((AbstractContentFragmentActivity) getActivity()).gotoSection(5550, null);
                            }
                            break;
                    }
                }
            }
        });

        if (mContent != null) {
            mediaView.setMedia(mContent.subMediaLib);
            title.setText(mContent.title);

            // The charset goes in the MIME type. The HTML goes in as base64, so that '#' and '%' in
            // it are not read as URL syntax; a null description stays null. Links in this HTML are
            // handled by MyWebViewClient, set on the next line.
            description1.loadData(TorrenorUtils.toBase64(mContent.description1), "text/html; charset=UTF-8", "base64");
            description1.setWebViewClient(new MyWebViewClient());
        }

        // Sharing is hidden only when both subtitle and description2 are missing or empty, since
        // those two fields become the feed's name and description.
        if ((mContent.subtitle == null || mContent.subtitle.isEmpty()) && (mContent.description2 == null || mContent.description2.isEmpty()))
            shareFB.setVisibility(View.GONE);
        // Submit is hidden when it has neither an in-app page nor an external URL to go to.
        if ((mContent.toAppPage == null || mContent.toAppPage.isEmpty()) && (mContent.toExternalURL == null || mContent.toExternalURL.isEmpty()))
            submit.setVisibility(View.GONE);

        return root;
    }

    private void onClickFacebookShare() {
        Logger.logEvent(getActivity(), "Promotion", "Social_FB_share", null);

        // With an existing SimpleFacebook session the feed is published at once; otherwise
        // publishing waits until login and the profile fetch both complete, and a failed login,
        // exception or declined permission only logs.
        if (SimpleFacebook.getInstance().isLogin()) {
            facebookReferPromotionDetail(getActivity(), mContent);
        } else {
            final String TAG = "SimpleFacebook";
            /* login listener */
            final OnLoginListener onLoginListener = new OnLoginListener() {

                @Override
                public void onLogin() {
                    Log.d(TAG, "Logged in");
                    final OnProfileListener onProfileListener = new OnProfileListener() {


                        @Override
                        public void onComplete(Profile profile) {
                            Log.i(TAG, "On MyComplete GetProfile");
                            facebookReferPromotionDetail(getActivity(), mContent);
                        }

                    };

                    // Publishing is started from the profile callback, not from onLogin directly,
                    // so it runs only after the profile request completes.
                    SimpleFacebook.getInstance().getProfile(onProfileListener);

                }

                @Override
                public void onNotAcceptingPermissions(Permission.Type type) {
                    Log.d(TAG, String.format("You didn't accept %s permissions", type.name()));
                }

                @Override
                public void onThinking() {
                    Log.d(TAG, "onThinking");
                }

                @Override
                public void onException(Throwable throwable) {
                    throwable.printStackTrace();
                }

                @Override
                public void onFail(String reason) {
                    Log.d(TAG, "onFail: " + reason);
                }
            };
            SimpleFacebook.getInstance().login(onLoginListener);
        }
    }

    /**
     * Static and given the Content explicitly, so it can run from a callback with no view state. A
     * feed is published only if subMediaLib has at least one entry, whose url becomes the feed
     * link; with an empty list nothing is posted and the listener is never called.
     */
    public static void facebookReferPromotionDetail(Context context, final Content mContent) {
        final String TAG = "SimpleFacebook";

        final OnPublishListener onPublishListener = new OnPublishListener() {

            @Override
            public void onComplete(String response) {
                // Only success is handled; the listener overrides no failure callback, so a failed
                // publish produces no log from this code.
                Log.d(TAG, "Published successfully. The new post id = " + response);
            }

        };

        String title = mContent.subtitle;
        String description = mContent.description2;
        String ImageUrl = null;
        if (mContent.subMediaLib.size() > 0) {
            ImageUrl = mContent.subMediaLib.get(0).url.toString();
        }

        if (ImageUrl != null) {
            Feed feed = new Feed.Builder().setName(title).setDescription(description).setLink(ImageUrl).build();
            SimpleFacebook.getInstance().publish(feed, true, onPublishListener);
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Sends each valid link tapped in the description to an outside activity with ACTION_VIEW and
     * returns true so the WebView does not load it too; a null or invalid URL returns false and
     * the WebView loads it in place.
     */
    class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean b = false;
            if (url != null && URLUtil.isValidUrl(url)) {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                b = true;
            }
            return b;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The superclass stop runs first, then the media view is told of the stop so it can react
        // to the fragment leaving the screen.
        mediaView.callWhenOnStop();
    }

}
