/*
 * Shows a sequence of step images as swipeable pages with a dot indicator below them. newInstance
 * stores the MediaLib list in the arguments as a Serializable, and onCreateView reads it back. It
 * wraps the list in FlowAdapter and binds both the ViewPager and the CirclePageIndicator to it.
 * Each page shows a step number taken from its position and loads its image from the item's url.
 */
package com.torrenor.hk.content.beautybox;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.torrenor.hk.R;
import com.torrenor.hk.content.product.AbstractProductFragment;
import com.torrenor.hk.helper.utils.DP;
import com.torrenor.hk.object.jsonbean.mtel.MediaLib;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class BeautyBoxFlowFragment extends AbstractProductFragment {

	ViewPager viewPager;
	CirclePageIndicator cpi;

	public static Fragment newInstance(Context context, ArrayList<MediaLib> imageList) {
		BeautyBoxFlowFragment f = new BeautyBoxFlowFragment();
		Bundle b = new Bundle();
		b.putSerializable("imageList", imageList);
		f.setArguments(b);
		return f;
	}

	@Override
	protected int getSection() {
		return 5551;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.beautybox_flow, null);

		viewPager = (ViewPager) root.findViewById(R.id.bb_flow_viewpager);
		cpi = (CirclePageIndicator) root.findViewById(R.id.bb_flow_indicator);

		// The list must not be null, because getCount calls size on it.
		ArrayList<MediaLib> imageList = (ArrayList<MediaLib>) getArguments().getSerializable("imageList");
		FlowAdapter adapter = new FlowAdapter(imageList);
		viewPager.setAdapter(adapter);

		// The indicator is bound only after the pager has its adapter, because the indicator
		// library rejects a pager that has none.
		cpi.setViewPager(viewPager);
		cpi.setPageColor(getResources().getColor(R.color.product_a88765));
		cpi.setFillColor(Color.WHITE);

		// 5dp is converted to pixels and used for both the dot radius and the padding, so the dots
		// scale with screen density.
		int dp5 = DP.dpToPixel(5, getActivity());
		cpi.setRadius(dp5);
		cpi.setStrokeWidth(0);
		cpi.setPadding(dp5, dp5, dp5, dp5);

		return root;
	}

	private class FlowAdapter extends PagerAdapter {

		ArrayList<MediaLib> mImageList;

		public FlowAdapter(ArrayList<MediaLib> imageList) {
			mImageList = imageList;
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.beautybox_flow_item, null);

			TextView stepNumber = (TextView) view.findViewById(R.id.beautybox_flow_stepnumber);
			ImageView image = (ImageView) view.findViewById(R.id.beautybox_flow_image);

			// Positions start at 0 but step labels start at 1, so page 0 shows step 1. The number
			// is passed to the format string as a string.
			stepNumber.setText(String.format(getString(R.string.bb_flow_stepnumber), (position + 1) + ""));
			UrlImageViewHelper.setUrlDrawable(image, mImageList.get(position).url);

			((ViewPager) collection).addView(view);

			// The returned view is the key object that isViewFromObject compares and that
			// destroyItem removes.
			return view;
		}

		@Override
		public int getCount() {
			// One page for each image in the list.
			return mImageList.size();
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Works because instantiateItem returns the page view itself as the key.
			return view == object;
		}
	}

}
