/*
 * Shows one beauty box treatment: its title, subtitle and description, a media view, and a grid of
 * sub-media images, plus controls that move to neighbouring sections. The Content passed to
 * newInstance is shown directly for the tiers "GuestLogin", "NonBBUser" and "InactiveBeautyBox".
 * Any other tier triggers a fetch whose matching result replaces mContent before putContent fills
 * the views. The left, right and product controls ask the parent BeautyBoxMainPageFragment to
 * switch sub-section, so this fragment must be hosted as that fragment's child. The try control
 * requests a URL and opens it in a BeautyBoxWebViewFragment.
 */
package com.torrenor.hk.content.beautybox;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.Logger;
import com.torrenor.hk.R;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.helper.http.APIService;
import com.torrenor.hk.helper.http.FWAPIService;
import com.torrenor.hk.helper.http.MtelAPIService;
import com.torrenor.hk.helper.view.FitWidthImageView;
import com.torrenor.hk.helper.view.MtelContentMediaView;
import com.torrenor.hk.helper.view.NestedGridView;
import com.torrenor.hk.object.jsonbean.mtel.Content;
import com.torrenor.hk.object.jsonbean.mtel.GetContentResponse;
import com.torrenor.hk.object.jsonbean.mtel.MediaLib;

import java.util.ArrayList;
import java.util.List;

public class BeautyBoxHeroTreatmentFragment extends AbstractBeautyBoxSubFragment implements View.OnClickListener{
	
	/**
	 * Starts as the argument content and may be replaced by the fetched item; while it is null,
	 * putContent leaves every view unfilled.
	 */
	Content mContent;
	NestedGridView gridView;
	TextView productTV,treatmentTV,tryTreatment;
	TextView title,subtitle,description;
	MtelContentMediaView mediaView;
	
	/**
	 * Stores the content as a Serializable under "content", which onCreateView reads back; a null
	 * content gives a screen with no text or media filled in.
	 */
	public static Fragment newInstance(Context context, Content content) {
		BeautyBoxHeroTreatmentFragment f = new BeautyBoxHeroTreatmentFragment();
		Bundle b = new Bundle();
		b.putSerializable("content", content);
		f.setArguments(b);
		return f;
	}

	@Override
	protected int getSection() {
		return AbstractBeautyBoxSubFragment.SUB_MODE_HERO_TREATMENT;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent means layout params declared on the layout's root element
		// are not applied.
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.beautybox_hero_treatment, null);
		Logger.logScreen( getActivity(), "BB Hero Screen");
		mContent = (Content) getArguments().getSerializable("content");
		
		gridView = (NestedGridView) root.findViewById(R.id.beautybox_hero_treatment_gridview);
		
		productTV = (TextView) root.findViewById(R.id.beautybox_hero_treatment_product);
		treatmentTV = (TextView) root.findViewById(R.id.beautybox_hero_treatment_treatment);
		
		title = (TextView) root.findViewById(R.id.beautybox_hero_treatment_title);
		subtitle = (TextView) root.findViewById(R.id.beautybox_hero_treatment_subtitle);
		description = (TextView) root.findViewById(R.id.beautybox_hero_treatment_description);
		tryTreatment = (TextView) root.findViewById(R.id.beautybox_hero_treatment_try);
		
		mediaView = (MtelContentMediaView) root.findViewById(R.id.beautybox_hero_treatment_media);
		
		productTV.setOnClickListener(this);
		
		LinearLayout toLeft = (LinearLayout) root.findViewById(R.id.beautybox_hero_treatment_toleft);
		LinearLayout toRight = (LinearLayout) root.findViewById(R.id.beautybox_hero_treatment_toright);
		// These handlers cast the parent fragment, so hosting this fragment anywhere else throws
		// ClassCastException on tap.
		toLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BeautyBoxMainPageFragment)getParentFragment()).changeSubSection(AbstractBeautyBoxSubFragment.SUB_MODE_SHARE);
			}
		});
		toRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BeautyBoxMainPageFragment)getParentFragment()).changeSubSection(AbstractBeautyBoxSubFragment.SUB_MODE_ORDER_REFERRAL);
			}
		});
		
		
		// The tier string must be non-null because equals is called on it. Listed tiers reuse the
		// argument content as is; every other tier fetches subscriber content first.
		if (mContent != null) {
			String williamTier = LoginManager.getWilliamTier(getActivity());
			if (williamTier.equals("GuestLogin") || williamTier.equals("NonBBUser") || williamTier.equals("InactiveBeautyBox")) {
				Log.d("BeautyBoxHeroTreatmentFragment", "BeautyBoxHeroTreatmentFragment: putContent()");
				putContent();
			} else {
				getTreatmentMapping();
				Log.d("BeautyBoxHeroTreatmentFragment", "BeautyBoxHeroTreatmentFragment: getTreatmentMapping()");
			}
		}

		tryTreatment.setOnClickListener(this);
		
		return root;
	}
	
	/**
	 * Requests subscriber treatment content with the tier and token. mContent is replaced only
	 * when the first response has moduleType "BeautyBox", itemType "BeautyBoxTreatmentList" and a
	 * non-empty content list, and then only by its first item. Otherwise the argument content is
	 * kept. putContent runs on success in either case; on a network or server error an alert is
	 * shown instead and the views stay unfilled.
	 */
	private void getTreatmentMapping(){
		MtelAPIService.GetContentForBBTreatment_OnlyForSubscriber(new MtelAPIService.MtelAPICallback() {
			
			@Override
			public void onSuccess(String rawResponseString, Object object, String objectJsonString, String serverTime) {
				//add the response to content class
				ArrayList<GetContentResponse> mGetContentResponseList;
				mGetContentResponseList = (ArrayList<GetContentResponse>) APIService.JsonToJavaBeanList(objectJsonString,
						new ArrayList<GetContentResponse>(), GetContentResponse.class);
				if (mGetContentResponseList.size() > 0) {
					if (mGetContentResponseList.get(0).moduleType.equals("BeautyBox")
							&& mGetContentResponseList.get(0).itemType.equals("BeautyBoxTreatmentList")) {
						if(mGetContentResponseList.get(0).content.size()>0)
							mContent = mGetContentResponseList.get(0).content.get(0);
					}
				}
				
				putContent();
				closeLoadingDialog();
			}
			
			@Override
			public void onStart() {
				showLoadingDialog();
			}
			
			@Override
			public void onNetworkError() {
				alert(getString(R.string.network_error));
				closeLoadingDialog();
			}
			
			@Override
			public void onErrorReturned(int errorCode, String errorMessage, String serverTime) {
				alert(errorMessage);
				closeLoadingDialog();
			}
		}, LoginManager.getWilliamTier(getActivity()), LoginManager.getValidToken(getActivity()).token);

		
	}
	
	private void putContent() {
		if (mContent != null) {
			title.setText(mContent.title);
			subtitle.setText(mContent.subtitle);
			description.setText(mContent.description1);
			// With no media the view is removed from layout entirely rather than left empty.
			if (mContent.mediaLib != null && mContent.mediaLib.size() > 0)
				mediaView.setMedia(mContent.mediaLib);
			else
				mediaView.setVisibility(View.GONE);

			// The grid gets an adapter only when sub-media exist; otherwise it keeps whatever
			// adapter it had, which on first load is none.
			if (mContent.subMediaLib != null && mContent.subMediaLib.size() > 0) {
				gridView.setAdapter(new WOMAdapter(mContent.subMediaLib));
				gridView.invalidate();
			}
		}
	}
	
	/**
	 * Builds one width-fitted image per sub-media entry, loaded from its URL. getItem and
	 * getItemId return null and 0, so item lookups through the adapter carry no data.
	 */
	private class WOMAdapter extends BaseAdapter {

		List<MediaLib> mediaList;

		public WOMAdapter(List<MediaLib> mediaList) {
			this.mediaList = mediaList;
		}

		@Override
		public int getCount() {
			return mediaList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused, and the URL load below replaces its previous image.
			if (convertView == null) {
				convertView = new FitWidthImageView(getActivity());
			}

			UrlImageViewHelper.setUrlDrawable(((ImageView) convertView), mediaList.get(position).url);

			return convertView;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.beautybox_hero_treatment_product:
			((BeautyBoxMainPageFragment)getParentFragment()).changeSubSection(AbstractBeautyBoxSubFragment.SUB_MODE_HERO_PRODUCT);
			break;
		case R.id.beautybox_hero_treatment_try:
			getTreatmentWebview();
			break;

		default:
			break;
		}
	}
	
	/**
	 * The response object is cast to String and used as the URL of a child web view. The loading
	 * dialog is closed on each of the success, network-error and error paths.
	 */
	private void getTreatmentWebview() {
		FWAPIService.RegisterCrossBundleTreatmentWebView(this, new APIService.APICallback() {
			
			@Override
			public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
				String url = (String) responseObject;
				
				Fragment fragment = BeautyBoxWebViewFragment.newInstance(getActivity(), url);
				FragmentHelper.startChildFragment(getActivity(), fragment);
				closeLoadingDialog();
			}
			
			@Override
			public void onStart() {
				showLoadingDialog();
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
	
	/**
	 * mediaView is assigned in onCreateView, so this relies on the view having been created before
	 * the fragment stops.
	 */
	@Override
	public void onStop(){
		super.onStop();
		mediaView.callWhenOnStop();
	}

}
