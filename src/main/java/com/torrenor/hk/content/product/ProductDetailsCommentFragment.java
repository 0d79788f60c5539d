/*
 * Lists the comments for the product in its PackingObject argument, with a count and links to the
 * description, recommended and add-comment sub-fragments. onCreateView binds the views and wires
 * the buttons through setupComment. The list itself is fetched by getProductComment, which both
 * onResume and onHiddenChanged call, so it reloads on every resume and every change of visibility.
 * Each fetched list feeds a new CommentAdapter that styles its rows by the hero flag.
 */
package com.torrenor.hk.content.product;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.Logger;
import com.torrenor.hk.R;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.helper.http.MtelAPIService;
import com.torrenor.hk.helper.utils.CalendarUtil;
import com.torrenor.hk.helper.view.StarRatingView;
import com.torrenor.hk.object.jsonbean.mtel.PackingObject;
import com.torrenor.hk.object.jsonbean.mtel.ProductCommentObject;

import java.net.URLDecoder;
import java.util.List;

public class ProductDetailsCommentFragment extends AbstractProductSubFragment {
	boolean isHeroProduct;
	PackingObject mProductPackingObject;

	ListView commentListView;
	LinearLayout commentGoLeft;
	LinearLayout commentGoRight;
	LinearLayout commentContent;
	TextView addCommentTV;
	RelativeLayout commentBar;
	TextView commentNum;

	/**
	 * The Context is not kept; the flag and the PackingObject are put in the arguments bundle that
	 * onCreateView reads.
	 */
	public static Fragment newInstance(Context context, boolean isHeroProduct,
			PackingObject mProductPackingObject) {
		ProductDetailsCommentFragment f = new ProductDetailsCommentFragment();
		Bundle b = new Bundle();
		b.putBoolean("isHeroProduct", isHeroProduct);
		b.putSerializable("ProductPackingObject", mProductPackingObject);
		f.setArguments(b);
		return f;
	}

	@Override
	protected int getSection() {
		return SUB_MODE_COMMENT;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.product_details_comment, null);
		// The flag is read before setViewStyle and setupComment, since the colours and the
		// listeners both use it.
		isHeroProduct = getArguments().getBoolean("isHeroProduct");
		if (isHeroProduct) {
			Logger.logScreen(getActivity(), "Hero WOM Screen");
		} else {
			Logger.logScreen(getActivity(), "Product WOM Screen");
		}

		mProductPackingObject = (PackingObject) getArguments()
				.getSerializable("ProductPackingObject");

		commentGoLeft = (LinearLayout) root
				.findViewById(R.id.product_details_comment_left);
		commentGoRight = (LinearLayout) root
				.findViewById(R.id.product_details_comment_right);
		commentContent = (LinearLayout) root
				.findViewById(R.id.product_details_comment);
		addCommentTV = (TextView) root
				.findViewById(R.id.product_details_comment_addcomment);
		commentListView = (ListView) root
				.findViewById(R.id.product_details_comment_listview);
		commentBar = (RelativeLayout) root
				.findViewById(R.id.product_details_comment_bar);
		commentNum = (TextView) root
				.findViewById(R.id.product_details_comment_num);
		setViewStyle(root);
		setupComment();
		return root;
	}

	private void setViewStyle(View root) {
		if (isHeroProduct) {
			commentBar.setBackgroundColor(getResources().getColor(
					R.color.bestselling_7fb4a6));
		} else {
			commentBar.setBackgroundColor(getResources().getColor(
					R.color.product_a88765));
		}
	}

	private void setupComment() {
		addCommentTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opening the form needs a login; a logged-out user only gets an alert here.
				if (LoginManager.isLoggedIn(getActivity())) {
					Fragment f = ProductDetailsAddCommentFragment.newInstance(
							getActivity(), isHeroProduct, mProductPackingObject);
					FragmentHelper
							.startChildSubFragment(getParentFragment(), f);
				} else {
					alert(getString(R.string.require_login));
				}
			}
		});

		// The side buttons open the neighbouring detail pages as child sub-fragments of the
		// parent, passing the same flag and product on.
		commentGoLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Fragment f = ProductDetailsDescriptionFragment.newInstance(
						getActivity(), isHeroProduct, mProductPackingObject);
				FragmentHelper.startChildSubFragment(getParentFragment(), f);
			}
		});

		commentGoRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Fragment f = ProductDetailsRecommendedFragment
						.newInstance(getActivity(), isHeroProduct, mProductPackingObject);
				FragmentHelper.startChildSubFragment(getParentFragment(), f);
			}
		});
		
		// The count stays blank until getProductComment succeeds and fills it in.
		commentNum.setText("");
		
	}

	private void getProductComment(String id) {
		// onStart shows the loading dialog and each outcome closes it. On an error, the previous
		// adapter and count stay in place.
		MtelAPIService.GetNDProductComment(this, new MtelAPIService.MtelAPICallback() {

			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onNetworkError() {
				closeLoadingDialog();
				alert(getString(R.string.network_error));
			}

			@Override
			public void onErrorReturned(int errorCode, String description,
					String transactionDateTime) {
				closeLoadingDialog();
				alert(description);
			}

			@Override
			public void onSuccess(String responseJsonString, Object valueObject,
					String definedObjectInJson, String transactionDateTime) {
				closeLoadingDialog();
				// The value object is cast without a check, so this call's response must be a List
				// of ProductCommentObject. Each successful load replaces the old adapter with a
				// new one.
				List<ProductCommentObject> list = (List<ProductCommentObject>) valueObject;
				commentListView.setAdapter(new CommentAdapter(list, isHeroProduct));
				commentNum.setText("" + list.size());
			}

		}, id);

	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		// The hidden flag is not tested, so hiding and showing both start a fresh fetch.
		super.onHiddenChanged(hidden);
		getProductComment(mProductPackingObject.product_id);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getProductComment(mProductPackingObject.product_id);
	}

	/**
	 * Builds one row per ProductCommentObject. Items and ids are not exposed, because getItem
	 * returns null and getItemId returns 0.
	 */
	private class CommentAdapter extends BaseAdapter {

		List<ProductCommentObject> mList;
		/**
		 * The inflater is taken from the fragment's activity when the adapter is constructed.
		 */
		LayoutInflater inflater = LayoutInflater
				.from(ProductDetailsCommentFragment.this.getActivity());
		boolean isHeroProduct;

		public CommentAdapter(List<ProductCommentObject> mList,
				boolean isHeroProduct) {
			this.mList = mList;
			this.isHeroProduct = isHeroProduct;
		}

		@Override
		public int getCount() {
			return mList.size();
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
			// A fresh row is inflated on every call, and convertView is not reused.
			View view = inflater
					.inflate(R.layout.product_details_comment_item, null);
			ImageView mImage = (ImageView) view
					.findViewById(R.id.product_details_comment_item_image);
			TextView date = (TextView) 
					view.findViewById(R.id.product_details_comment_item_date);
			TextView mName = (TextView) view
					.findViewById(R.id.product_details_comment_item_name);
			TextView mContent = (TextView) view
					.findViewById(R.id.product_details_comment_item_content);
			StarRatingView rating = (StarRatingView) view
					.findViewById(R.id.product_details_comment_item_rating);
			
			ProductCommentObject mComment = mList.get(position);
			// The hero flag picks the name colour, the placeholder shown for the profile picture,
			// and the star drawables, using the same colours as setViewStyle.
			if (isHeroProduct) {
				mName.setTextColor(getResources().getColor(
						R.color.bestselling_7fb4a6));
				UrlImageViewHelper.setUrlDrawable(mImage,
						mComment.member_profile_pic_relative_url_path,
						R.drawable.bestsellingcomment_image_profile_default);
				rating.setResource(R.drawable.bestsellingcomment_star_on,
						R.drawable.bestsellingcomment_star_off);
			} else {
				mName.setTextColor(getResources().getColor(
						R.color.product_a88765));
				UrlImageViewHelper.setUrlDrawable(mImage,
						mComment.member_profile_pic_relative_url_path,
						R.drawable.product_profile_default);
				rating.setResource(R.drawable.product_star_on,
						R.drawable.product_star_off);
			}
			
			date.setText(CalendarUtil.formatDateTime(mComment.datetime_comment));
			mName.setText(mComment.member_name);
			// The masked comment text is URL-decoded, so "Nice%21+buy" shows as "Nice! buy". The
			// one-argument decode uses the platform default charset.
			mContent.setText(URLDecoder
					.decode(mComment.comment_masked_banned_word));
			
			// The row's stars show that comment's own rating.
			rating.setStar(true, mComment.rating, 3);
			return view;
		}

	}
}
