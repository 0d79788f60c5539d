/*
 * Hosts the beauty box page: a four-tab top bar, a title and subtitle header, a buy button, and a
 * container that holds one sub-section fragment at a time. On view creation it scans cached
 * content for five BeautyBox item types. It then opens the sub-section chosen by the "SectionCode"
 * argument or, when "subscriptionUrl" is present, opens that URL in a web view child.
 * changeSubSection builds the child fragment from the cached content and sets the header text,
 * while updateSectionUI sets tab selection and visibility and is the only writer of
 * currentSubSection here. Buy-now fetches a subscription URL for logged-in users and starts login
 * for everyone else.
 */
package com.torrenor.hk.content.beautybox;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrenor.hk.CacheManager;
import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.Logger;
import com.torrenor.hk.R;
import com.torrenor.hk.content.login.LoginActivity;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.content.product.AbstractProductFragment;
import com.torrenor.hk.helper.http.APIService;
import com.torrenor.hk.helper.http.FWAPIService;
import com.torrenor.hk.object.jsonbean.mtel.GetContentResponse;

import java.util.ArrayList;

public class BeautyBoxMainPageFragment extends AbstractProductFragment implements View.OnClickListener {

	ImageView topbarAbout,topbarShare,topbarBestselling,topbarOrder,buyNow;
	
	LinearLayout mainInfo;
	/**
	 * Starts at 0, and changeSubSection ignores a request equal to it. Only updateSectionUI
	 * assigns it, so a repeated request goes through again until that method has recorded the
	 * section.
	 */
	int currentSubSection;
	
	TextView title,subTitle;
	
	/**
	 * Each field holds the last cached response matching its item type, so a later duplicate
	 * overwrites an earlier one; a field stays null when its type is absent from the cache.
	 */
	GetContentResponse mAboutContentResponse,mHeroProductResponse,
	mHeroTreatmentResponse,mReferralResponse,mShareResponse;
	
	/**
	 * No "SectionCode" is stored, so getInt returns 0, no case in onCreateView matches, and only
	 * the web view is opened.
	 */
	public static Fragment newInstance(Context context,String subscriptionUrl) {
		BeautyBoxMainPageFragment f = new BeautyBoxMainPageFragment();
		Bundle b = new Bundle();
		b.putString("subscriptionUrl", subscriptionUrl);
		
		f.setArguments(b);
		return f;
	}

	/**
	 * No "subscriptionUrl" is stored, so getString returns null and no web view is opened; only
	 * the chosen sub-section is shown.
	 */
	public static Fragment newInstance(Context context, int SectionCode) {
		BeautyBoxMainPageFragment f = new BeautyBoxMainPageFragment();
		Bundle b = new Bundle();
		b.putInt("SectionCode", SectionCode);
		f.setArguments(b);
		return f;
	}

	/**
	 * Returns the same code that the SectionCode switch below maps to the About sub-section.
	 */
	@Override
	protected int getSection() {
		return 5551;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.beautybox_mainpage_fragment, null);

		topbarAbout = (ImageView) root.findViewById(R.id.beautybox_main_about);
		topbarShare = (ImageView) root.findViewById(R.id.beautybox_main_share);
		topbarBestselling = (ImageView) root.findViewById(R.id.beautybox_main_bestselling);
		topbarOrder = (ImageView) root.findViewById(R.id.beautybox_main_order);
		
		mainInfo = (LinearLayout) root.findViewById(R.id.beautybox_main_info);
		
		title = (TextView) root.findViewById(R.id.beautybox_main_title);
		subTitle = (TextView) root.findViewById(R.id.beautybox_main_sub_title);
		
		buyNow = (ImageView) root.findViewById(R.id.beautybox_main_buynow);
		
		topbarAbout.setOnClickListener(this);
		topbarShare.setOnClickListener(this);
		topbarBestselling.setOnClickListener(this);
		topbarOrder.setOnClickListener(this);
		buyNow.setOnClickListener(this);

		// The loaded list is iterated directly, so it must be non-null, and every entry needs
		// non-null moduleType and itemType because equals is called on them.
		ArrayList<GetContentResponse> contentList = CacheManager.loadContent(getActivity());

		for (GetContentResponse getContentResponse : contentList) {
			if (getContentResponse.moduleType.equals("BeautyBox") && getContentResponse.itemType.equals("BeautyBoxInfo")) {
				mAboutContentResponse = getContentResponse;
			} else if (getContentResponse.moduleType.equals("BeautyBox") && getContentResponse.itemType.equals("HeroProductOfBeautyBox")) {
				mHeroProductResponse = getContentResponse;
			} else if (getContentResponse.moduleType.equals("BeautyBox") && getContentResponse.itemType.equals("HeroTreatmentOfBeautyBox")) {
				mHeroTreatmentResponse = getContentResponse;
			} else if (getContentResponse.moduleType.equals("BeautyBox") && getContentResponse.itemType.equals("BeautyBoxReferral")) {
				mReferralResponse = getContentResponse;
			} else if (getContentResponse.moduleType.equals("BeautyBox") && getContentResponse.itemType.equals("WOMOfBeautyBox")) {
				mShareResponse = getContentResponse;
			}
		}
		
		int SectionCode = getArguments().getInt("SectionCode");
		
		// Maps each literal code to a sub-section; for example, 5576 opens the hero treatment with
		// the first cached treatment item. An unknown code, including the default 0, opens nothing
		// and leaves the container empty.
		switch (SectionCode) {
		case 5551:
			changeSubSection(AbstractBeautyBoxSubFragment.SUB_MODE_ABOUT);
			break;
		case 5572:
			changeSubSection(AbstractBeautyBoxSubFragment.SUB_MODE_SHARE);
			break;
		case 5574:
			changeSubSection(AbstractBeautyBoxSubFragment.SUB_MODE_ORDER_REFERRAL);
			break;
		case 5575:
			changeSubSection(AbstractBeautyBoxSubFragment.SUB_MODE_HERO_PRODUCT);
			break;
		case 5576:
			changeSubSection(AbstractBeautyBoxSubFragment.SUB_MODE_HERO_TREATMENT);
			break;
		default:
			break;
		}
		
		// With the factories shown only one of the two arguments is ever set, so at most one of
		// the two initial navigations runs.
		if (getArguments().getString("subscriptionUrl") != null) {
			Fragment fragment = BeautyBoxWebViewFragment.newInstance(getActivity(), getArguments().getString("subscriptionUrl"));
			FragmentHelper.startChildFragment(getActivity(), fragment);
		}

		// Tapping the transition image sends a fixed web address to the system as an ACTION_VIEW
		// intent, leaving this fragment.
		ImageView transition_image = (ImageView) root.findViewById(R.id.beautybox_main_transition_image);
		transition_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://shop.example/BeautyBox"));
				startActivity(i);
			}
		});
		return root;
	}

	/**
	 * Swaps the sub-section container and updates the header from cached content. Most cases fall
	 * back to a child built with null content when the cache lacks data; Share and AddShare are
	 * handled differently. Tab highlighting is not done here but in updateSectionUI.
	 */
	public void changeSubSection(int subSection) {
		if (currentSubSection != subSection) {
			switch (subSection) {
			case AbstractBeautyBoxSubFragment.SUB_MODE_ABOUT:
				// The header comes from the first content item, while the About fragment receives
				// the whole response.
				if (mAboutContentResponse != null && mAboutContentResponse.content != null && mAboutContentResponse.content.size() >0) {
					title.setText(mAboutContentResponse.content.get(0).title);
					subTitle.setText(mAboutContentResponse.content.get(0).subtitle);

					Fragment mBeautyBoxAboutFragment = BeautyBoxAboutFragment.newInstance(getActivity(), mAboutContentResponse);
					FragmentHelper.changeSubSection(this, mBeautyBoxAboutFragment);
				} else {
					Fragment mBeautyBoxAboutFragment = BeautyBoxAboutFragment.newInstance(getActivity(), null);
					FragmentHelper.changeSubSection(this, mBeautyBoxAboutFragment);
				}
				break;
			case AbstractBeautyBoxSubFragment.SUB_MODE_SHARE:
				// When no share response is cached, nothing happens: the header and container stay
				// as they were. Here the header uses TopTitle and TopSubTitle rather than a
				// content item.
				if (mShareResponse != null) {
					title.setText(mShareResponse.TopTitle);
					subTitle.setText(mShareResponse.TopSubTitle);
					Fragment mBeautyBoxShareFragment = BeautyBoxShareFragment.newInstance(getActivity());
					FragmentHelper.changeSubSection(this, mBeautyBoxShareFragment);
				}
				break;
			case AbstractBeautyBoxSubFragment.SUB_MODE_HERO_PRODUCT:
				if (mHeroProductResponse != null && mHeroProductResponse.content != null && mHeroProductResponse.content.size() >0) {
					title.setText(mHeroProductResponse.TopTitle);
					subTitle.setText(mHeroProductResponse.TopSubTitle);
					Fragment mBeautyBoxHeroProductFragment = BeautyBoxHeroProductFragment.newInstance(getActivity(),
							mHeroProductResponse.content.get(0));
					FragmentHelper.changeSubSection(this, mBeautyBoxHeroProductFragment);
				} else {
					Fragment mBeautyBoxHeroProductFragment = BeautyBoxHeroProductFragment.newInstance(getActivity(), null);
					FragmentHelper.changeSubSection(this, mBeautyBoxHeroProductFragment);
				}
				break;
			case AbstractBeautyBoxSubFragment.SUB_MODE_HERO_TREATMENT:
				// Only the first content item is passed; the treatment fragment may replace it
				// with subscriber content it fetches itself.
				if (mHeroTreatmentResponse != null && mHeroTreatmentResponse.content != null && mHeroTreatmentResponse.content.size() >0) {
					title.setText(mHeroTreatmentResponse.TopTitle);
					subTitle.setText(mHeroTreatmentResponse.TopSubTitle);
					Fragment mBeautyBoxHeroTreatmentFragment = BeautyBoxHeroTreatmentFragment.newInstance(getActivity(),
							mHeroTreatmentResponse.content.get(0));
					FragmentHelper.changeSubSection(this, mBeautyBoxHeroTreatmentFragment);
				} else {
					Fragment mBeautyBoxHeroTreatmentFragment = BeautyBoxHeroTreatmentFragment.newInstance(getActivity(), null);
					FragmentHelper.changeSubSection(this, mBeautyBoxHeroTreatmentFragment);
				}
				break;
			case AbstractBeautyBoxSubFragment.SUB_MODE_ORDER_REFERRAL:
				if (mReferralResponse != null && mReferralResponse.content != null && mReferralResponse.content.size() >0) {
					title.setText(mReferralResponse.TopTitle);
					subTitle.setText(mReferralResponse.TopSubTitle);
					Fragment mBeautyBoxOrderReferralFragment = BeautyBoxOrderReferralFragment.newInstance(getActivity(), mReferralResponse.content.get(0));
					FragmentHelper.changeSubSection(this, mBeautyBoxOrderReferralFragment);
				} else {
					Fragment mBeautyBoxOrderReferralFragment = BeautyBoxOrderReferralFragment.newInstance(getActivity(), null);
					FragmentHelper.changeSubSection(this, mBeautyBoxOrderReferralFragment);
				}
				break;
			// Opened through startChildSubFragment rather than swapped into the container, and the
			// header text is left unchanged.
			case AbstractBeautyBoxSubFragment.SUB_MODE_ADD_SHARE:
				Fragment mBeautyBoxAddShareFragment = BeautyBoxAddShareFragment.newInstance(getActivity());
				FragmentHelper.startChildSubFragment(this, mBeautyBoxAddShareFragment);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Marks one top-bar tab as selected and records the section as current. Example:
	 * SUB_MODE_HERO_TREATMENT selects the bestselling tab, the same tab as the hero product.
	 * AddShare hides mainInfo and buyNow, and of the cases shown only Share sets mainInfo visible
	 * again. An unknown section changes nothing, currentSubSection included.
	 */
	public void updateSectionUI(int section) {
		switch (section) {
		case AbstractBeautyBoxSubFragment.SUB_MODE_ABOUT:
			topbarAbout.setSelected(true);
			topbarShare.setSelected(false);
			topbarBestselling.setSelected(false);
			topbarOrder.setSelected(false);
			currentSubSection = section;
			buyNow.setVisibility(View.VISIBLE);
			break;
		case AbstractBeautyBoxSubFragment.SUB_MODE_SHARE:
			topbarAbout.setSelected(false);
			topbarShare.setSelected(true);
			topbarBestselling.setSelected(false);
			topbarOrder.setSelected(false);
			currentSubSection = section;
			mainInfo.setVisibility(View.VISIBLE);
			buyNow.setVisibility(View.VISIBLE);
			break;
		case AbstractBeautyBoxSubFragment.SUB_MODE_HERO_PRODUCT:
			topbarAbout.setSelected(false);
			topbarShare.setSelected(false);
			topbarBestselling.setSelected(true);
			topbarOrder.setSelected(false);
			currentSubSection = section;
			buyNow.setVisibility(View.VISIBLE);
			break;
		case AbstractBeautyBoxSubFragment.SUB_MODE_HERO_TREATMENT:
			topbarAbout.setSelected(false);
			topbarShare.setSelected(false);
			topbarBestselling.setSelected(true);
			topbarOrder.setSelected(false);
			currentSubSection = section;
			buyNow.setVisibility(View.VISIBLE);
			break;
		case AbstractBeautyBoxSubFragment.SUB_MODE_ORDER_REFERRAL:
			topbarAbout.setSelected(false);
			topbarShare.setSelected(false);
			topbarBestselling.setSelected(false);
			topbarOrder.setSelected(true);
			currentSubSection = section;
			buyNow.setVisibility(View.VISIBLE);
			break;
		// Keeps the share tab highlighted so the add-share screen reads as part of Share.
		case AbstractBeautyBoxSubFragment.SUB_MODE_ADD_SHARE:
			topbarAbout.setSelected(false);
			topbarShare.setSelected(true);
			topbarBestselling.setSelected(false);
			topbarOrder.setSelected(false);
			currentSubSection = section;
			mainInfo.setVisibility(View.GONE);
			buyNow.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.beautybox_main_about:
			changeSubSection(AbstractBeautyBoxSubFragment.SUB_MODE_ABOUT);
			break;
		case R.id.beautybox_main_share:
			changeSubSection(AbstractBeautyBoxSubFragment.SUB_MODE_SHARE);
			break;
		case R.id.beautybox_main_bestselling:
			changeSubSection(AbstractBeautyBoxSubFragment.SUB_MODE_HERO_PRODUCT);
			break;
		case R.id.beautybox_main_order:
			changeSubSection(AbstractBeautyBoxSubFragment.SUB_MODE_ORDER_REFERRAL);
			break;
		// Logged-in users log an analytics event and fetch the subscription URL; everyone else is
		// sent to the login activity instead.
		case R.id.beautybox_main_buynow:
			if (LoginManager.isLoggedIn(getActivity())) {
				// add analytics
				Logger.logEvent(getActivity(), "BB", "Order_checkout", null);
				getSubscribeBeautyBoxWebView();
			} else {
				LoginActivity.startLoginActivity(getActivity(), false);
			}

			break;
		}
	}

	/**
	 * Requests the subscription page URL, casts the response object to String and opens it in a
	 * child web view. The loading dialog opens at start and closes on success, on a network error
	 * (after a generic alert) and on a server error (after showing its message).
	 */
	private void getSubscribeBeautyBoxWebView() {
		FWAPIService.SubscribeBeautyBoxWebView(getActivity(), new APIService.APICallback() {

			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
				String url = (String) responseObject;
				Fragment fragment = BeautyBoxWebViewFragment.newInstance(getActivity(), url);
				FragmentHelper.startChildFragment(getActivity(), fragment);
				closeLoadingDialog();
			}

			@Override
			public void onNetworkError() {
				alert(getString(R.string.network_error));
				closeLoadingDialog();
			}

			@Override
			public void onErrorReturned(int errorCode, String errorMessage) {
				alert(errorMessage);
				closeLoadingDialog();
			}
		});
	}

}
