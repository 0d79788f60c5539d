/*
 * Shows a hero product page built from a Content passed in through the arguments. The page has a
 * media area, a title, a subtitle and a description, plus a grid of further images. The side
 * arrows and the treatment label ask the parent BeautyBoxMainPageFragment to switch to another
 * sub-section, so this fragment has to be hosted inside one. onStop forwards the stop to the media
 * view.
 */
package com.torrenor.hk.content.beautybox;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.torrenor.hk.Logger;
import com.torrenor.hk.R;
import com.torrenor.hk.helper.view.FitWidthImageView;
import com.torrenor.hk.helper.view.MtelContentMediaView;
import com.torrenor.hk.helper.view.NestedGridView;
import com.torrenor.hk.object.jsonbean.mtel.Content;
import com.torrenor.hk.object.jsonbean.mtel.MediaLib;

import java.util.List;

public class BeautyBoxHeroProductFragment extends AbstractBeautyBoxSubFragment implements View.OnClickListener {

	NestedGridView gridView;
	TextView productTV;
	TextView treatmentTV;
	TextView title;
	TextView subtitle;
	TextView description;

	MtelContentMediaView mediaView;

	Content mContent;

	public static Fragment newInstance(Context context, Content content) {
		BeautyBoxHeroProductFragment f = new BeautyBoxHeroProductFragment();
		Bundle b = new Bundle();
		b.putSerializable("content", content);
		f.setArguments(b);
		return f;
	}

	@Override
	protected int getSection() {
		return AbstractBeautyBoxSubFragment.SUB_MODE_HERO_PRODUCT;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.beautybox_hero_product, null);

		Logger.logScreen(getActivity(), "BB Hero Screen");

		// The Content is read back from the arguments stored by newInstance.
		mContent = (Content) getArguments().getSerializable("content");

		gridView = (NestedGridView) root.findViewById(R.id.beautybox_hero_product_gridview);
		productTV = (TextView) root.findViewById(R.id.beautybox_hero_product_product);
		treatmentTV = (TextView) root.findViewById(R.id.beautybox_hero_product_treatment);
		title = (TextView) root.findViewById(R.id.beautybox_hero_product_title);
		subtitle = (TextView) root.findViewById(R.id.beautybox_hero_product_subtitle);
		description = (TextView) root.findViewById(R.id.beautybox_hero_product_description);
		mediaView = (MtelContentMediaView) root.findViewById(R.id.beautybox_hero_product_media);

		treatmentTV.setOnClickListener(this);

		// With null content the views keep their layout defaults. The media view is hidden when
		// its list is null or empty, so no empty area is shown.
		if (mContent != null) {
			if (mContent.mediaLib != null && mContent.mediaLib.size() > 0) {
				mediaView.setMedia(mContent.mediaLib);
			} else {
				mediaView.setVisibility(View.GONE);
			}
			title.setText(mContent.title);
			subtitle.setText(mContent.subtitle);
			description.setText(mContent.description1);

			// Without subMediaLib the grid gets no adapter and shows nothing.
			if (mContent.subMediaLib != null) {
				gridView.setAdapter(new WOMAdapter(mContent.subMediaLib));
			}
		}

		// The left arrow switches the parent to the share section, and the right arrow switches it
		// to the order referral section.
		LinearLayout toLeft = (LinearLayout) root.findViewById(R.id.beautybox_hero_product_toleft);
		LinearLayout toRight = (LinearLayout) root.findViewById(R.id.beautybox_hero_product_toright);

		toLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((BeautyBoxMainPageFragment) getParentFragment()).changeSubSection(AbstractBeautyBoxSubFragment.SUB_MODE_SHARE);
			}
		});

		toRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((BeautyBoxMainPageFragment) getParentFragment()).changeSubSection(AbstractBeautyBoxSubFragment.SUB_MODE_ORDER_REFERRAL);
			}
		});

		return root;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Switches the parent to the treatment section. This cast fails if the parent is any other
		// fragment type.
		case R.id.beautybox_hero_product_treatment:
			((BeautyBoxMainPageFragment) getParentFragment()).changeSubSection(AbstractBeautyBoxSubFragment.SUB_MODE_HERO_TREATMENT);
			break;
		default:
			break;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Called after super.onStop so the media view can react to the fragment stopping.
		mediaView.callWhenOnStop();
	}

	/**
	 * Makes one grid cell for each sub-media item. getItem and getItemId return fixed
	 * placeholders, so the position is the only identity a cell has.
	 */
	private class WOMAdapter extends BaseAdapter {

		List<MediaLib> mediaList;
		LayoutInflater inflater;

		public WOMAdapter(List<MediaLib> mediaList) {
			this.mediaList = mediaList;
			inflater = LayoutInflater.from(getActivity());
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
			// Recycled cells are reused, and each call sets the image url again, so a reused cell
			// never keeps its old item's image.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.beautybox_hero_grid_item, null);
			}

			FitWidthImageView image = (FitWidthImageView) convertView.findViewById(R.id.image);
			// UrlImageViewHelper loads the image from the url in the background and sets it on the
			// view once it is ready.
			UrlImageViewHelper.setUrlDrawable(image, mediaList.get(position).url);

			return convertView;
		}

	}
}
