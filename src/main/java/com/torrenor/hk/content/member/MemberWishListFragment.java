/*
 * Shows the signed-in member's wish list and lets each row be removed, added to the cart or bought
 * at once. onCreateView calls getWishList, which fetches product and packing id pairs through
 * FWAPIService, resolves each to a PackingObject with TorrenorUtils.findPacking and binds the
 * result through a new WishListAdapter. A row's delete button calls removeWish, whose success
 * handler runs getWishList again, so the list is always rebuilt from the server's answer rather
 * than edited in place. Every request shows the loading dialog on start, closes it on any outcome
 * and alerts on failure.
 */
package com.torrenor.hk.content.member;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.torrenor.hk.AbstractContentFragmentActivity;
import com.torrenor.hk.CacheManager;
import com.torrenor.hk.Logger;
import com.torrenor.hk.TorrenorUtils;
import com.torrenor.hk.R;
import com.torrenor.hk.content.cart.CartManager;
import com.torrenor.hk.helper.http.APIService;
import com.torrenor.hk.helper.http.FWAPIService;
import com.torrenor.hk.object.jsonbean.fw.ProductPackingId;
import com.torrenor.hk.object.jsonbean.mtel.PackingObject;
import com.torrenor.hk.object.jsonbean.mtel.ProductBrandObject;

import java.util.ArrayList;
import java.util.List;

public class MemberWishListFragment extends AbstractMemberFragment {

	ListView wishListView;

	public static Fragment newInstance(Context context) {
		return new MemberWishListFragment();
	}

	@Override
	protected int getSection() {
		return 5557;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.member_wishlist, null);

		Logger.logScreen(getActivity(), "Wish List Screen");

		wishListView = (ListView) root.findViewById(R.id.member_wishlist_listview);

		// The list is fetched on each view creation, so coming back to this screen re-reads the
		// server's list.
		getWishList();

		return root;
	}

	private void removeWish(String product_id, String packing_id) {
		FWAPIService.RemoveProductFromWishlist(this, new APIService.APICallback() {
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
			public void onErrorReturned(int errorCode, String errorMessage) {
				closeLoadingDialog();
				alert(errorMessage);
			}

			@Override
			public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
				closeLoadingDialog();
				// The row is not dropped locally; reloading the whole list keeps the screen in
				// step with what the server now holds.
				getWishList();
			}
		}, product_id, packing_id);
	}

	private void getWishList() {
		FWAPIService.ListWishlistProducts(this, new APIService.APICallback() {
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
			public void onErrorReturned(int errorCode, String errorMessage) {
				closeLoadingDialog();
				alert(errorMessage);
			}

			@Override
			public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
				closeLoadingDialog();

				// The unchecked cast relies on ListWishlistProducts handing back a List of
				// ProductPackingId; any other type throws ClassCastException here.
				List<ProductPackingId> list = (List<ProductPackingId>) responseObject;
				List<PackingObject> productList = new ArrayList<PackingObject>();
				for (ProductPackingId ppid : list) {
					PackingObject productPacking = TorrenorUtils.findPacking(getActivity(), ppid.product_id,
							ppid.packing_id);
					// Pairs that findPacking cannot resolve are skipped, so three ids with one
					// unknown packing give a two-row list.
					if (productPacking != null) {
						productList.add(productPacking);
					}
				}

				// A fresh adapter replaces the old one on each load, dropping the previous rows
				// entirely.
				wishListView.setAdapter(new WishListAdapter(productList));

			}
		});
	}

	/**
	 * Binds a fixed list of resolved packings; getView reads mList directly by position rather
	 * than going through getItem.
	 */
	class WishListAdapter extends BaseAdapter {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		List<PackingObject> mList;

		public WishListAdapter(List<PackingObject> list) {
			this.mList = list;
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
			// Each call inflates a fresh row and sets every field and listener, so nothing carries
			// over from a previously shown row.
			View view = inflater.inflate(R.layout.member_wishlist_item, null);

			ImageView image = (ImageView) view.findViewById(R.id.member_wishlist_image);
			TextView brandname = (TextView) view.findViewById(R.id.member_wishlist_brandname);
			TextView productname_en = (TextView) view.findViewById(R.id.member_wishlist_productname_en);
			TextView productname_tc = (TextView) view.findViewById(R.id.member_wishlist_productname_tc);
			ImageView delete = (ImageView) view.findViewById(R.id.member_wishlist_delete);
			TextView volume = (TextView) view.findViewById(R.id.member_wishlist_volume);
			TextView price = (TextView) view.findViewById(R.id.member_wishlist_price);
			RelativeLayout addCart = (RelativeLayout) view.findViewById(R.id.member_wishlist_addcart);
			RelativeLayout buynow = (RelativeLayout) view.findViewById(R.id.member_wishlist_buynow);
			ImageView background = (ImageView) view.findViewById(R.id.member_wishlist_background);

			// Declared final so the click listeners below can capture this row's product and
			// packing ids.
			final PackingObject item = mList.get(position);

			final ProductBrandObject brand = CacheManager.getProductBrandById(getActivity(),
					item.product_brand_id);
			// The brand comes from the local cache and may be missing; then the background keeps
			// whatever the layout gives it.
			if (brand != null) {
				UrlImageViewHelper.setUrlDrawable(background, brand.myFavouriteImageUrl);
			}

			UrlImageViewHelper.setUrlDrawable(image, item.getFirstImage());
			brandname.setText(item.product_brand_id);
			productname_en.setText(item.product_packing_detail_name_en);
			productname_tc.setText(item.product_packing_detail_name);
			volume.setText(item.unit);
			// The member regular price is shown with a fixed prefix, e.g. 120 becomes "HK$120".
			price.setText("HK$" + item.amt_unit_member_regular_price);

			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeWish(item.product_id, item.packing_id);
				}
			});
			addCart.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Logger.logEvent(getActivity(), "Wishlist", "Order_addcart_home", item.product_brand_id);
					// The cart count on the host activity is refreshed right after adding, and the
					// cast requires that activity to be an AbstractContentFragmentActivity.
					CartManager.addProductToCart(getActivity(), item.product_id, item.packing_id);
					((AbstractContentFragmentActivity) getActivity()).updateCartNum();
					alert(getString(R.string.added_to_cart));
				}
			});
			buynow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Logger.logEvent(getActivity(), "Wishlist", "Order_checkout_home", item.product_brand_id);
					// Same add-and-refresh as the add-to-cart button, but instead of an alert it
					// moves the activity to section 5565.
					CartManager.addProductToCart(getActivity(), item.product_id, item.packing_id);
					((AbstractContentFragmentActivity) getActivity()).updateCartNum();

					((AbstractContentFragmentActivity) getActivity()).gotoSection(5565, null);
				}
			});
			
			return view;
		}
	}
}
