/*
 * Shows a grid of skin care products once the cached product list is ready, and lets the user
 * filter, sort, open details, add to cart or buy. After the view is built, a check repeated every
 * second on productListHandler waits until CacheManager reports the list loaded or the network is
 * lost. initDisplayList then keeps only packings marked visible for the current staff or member
 * login and binds them through ProductAdapter. The filter dialog's callback narrows
 * DisplayProductList into a new adapter without changing DisplayProductList itself. If the cached
 * list is empty, the user is offered a refetch through GetDataTaskBundle.
 */
package com.torrenor.hk.content.product;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.torrenor.hk.AbstractContentFragmentActivity;
import com.torrenor.hk.CacheManager;
import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.GetDataTaskBundle;
import com.torrenor.hk.Logger;
import com.torrenor.hk.TorrenorUtils;
import com.torrenor.hk.R;
import com.torrenor.hk.content.cart.CartManager;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.helper.view.StarRatingView;
import com.torrenor.hk.object.jsonbean.mtel.PackingObject;
import com.torrenor.hk.object.jsonbean.mtel.ProductBrandObject;
import com.torrenor.hk.object.jsonbean.mtel.ProductObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SkinCareProductMainPageFragment extends AbstractProductFragment {

	GridView productGridView;
	ImageView filterButton;

	/**
	 * Reset to false by every onCreateView and set to true by the first onResume that follows it.
	 */
	boolean shouldExecuteOnResume;

	public static Fragment newInstance(Context context) {
		return new SkinCareProductMainPageFragment();
	}

	@Override
	protected int getSection() {
		// Fixed section code this fragment reports to AbstractProductFragment.
		return 5554;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated with a null parent, so the layout's root layout parameters are not resolved
		// against container.
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.skincareproduct_mainpage_fragment, null);

		Logger.logScreen(getActivity(), "Product Home Screen");

		filterButton = (ImageView) root.findViewById(R.id.skincareproduct_filter);

		productGridView = (GridView) root.findViewById(R.id.skincareproduct_list);

		shouldExecuteOnResume = false;

		// Background thread that starts the product list poll on the UI thread
		final Handler handler = new Handler();

		Thread thread = new Thread() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						productListStatus();
					}
				});
			}
		};
		thread.start();

		// The dialog is created once per view, and its callback feeds filter, which always starts
		// again from the full DisplayProductList, so successive filters never stack on one
		// another.
		dialog = new SkinCareProductFilterDialog(getActivity());
		dialog.setFilterCallback(new SkinCareProductFilterDialog.FilterCallback() {

			@Override
			public void onConfirmed(String function, String skinType, String brand, int sortOrder) {
				filter(function, skinType, brand, sortOrder);
			}
		});

		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.logScreen(getActivity(), "Product Filter Screen");
				dialog.show();
			}
		});

		ImageView transition_image = (ImageView) root.findViewById(R.id.skincareproduct_transition_image);
		transition_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hands the shop page URI to whatever app handles ACTION_VIEW.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example/Product"));
				startActivity(i);
			}
		});

		return root;
	}


    @Override
    public void onResume()
    {
        super.onResume();

        if(!shouldExecuteOnResume) {
            shouldExecuteOnResume = true;
        }
    }

	private void productListStatus() {
		// Schedules the first status check one delay (1000 ms) later; productListRunnable then
		// reschedules itself for as long as it needs to.
		productListHandler.postDelayed(productListRunnable, delay);
	}

	@Override
	public void onPause() {
		// Dropping pending checks while paused stops the runnable from touching the grid off
		// screen; polling is started again only from onCreateView.
		productListHandler.removeCallbacks(productListRunnable); // Remove the
																	// runnable
		super.onPause();
	}

	@Override
	public void onDestroy() {
		productListHandler.removeCallbacks(productListRunnable);
		super.onDestroy();
	}

	/**
	 * Bound to the looper of the thread that constructs the fragment, so each check runs on that
	 * thread.
	 */
	Handler productListHandler = new Handler();
	/**
	 * Interval in milliseconds, used for the first check and for every re-check.
	 */
	int delay = 1000; // 1 second

	// Polls until the product list is loaded or the network is gone, then shows the list
	Runnable productListRunnable = new Runnable() {
		public void run() {
			Log.d("Alex", "Checking product list staus :" + CacheManager.loadProductListStaus(getActivity()));

			// Polling ends when the status flag is set or the device is offline; in the offline
			// case whatever list is already cached is shown, and an empty one leads to the retry
			// prompt in initDisplayList.
			if (!CacheManager.loadProductListStaus(getActivity()) && isNetworkConnected()) {
				productListHandler.postDelayed(this, delay);

			} else {
				closeLoadingDialog();
				initDisplayList();
			}
		}

	};

	/**
	 * Products visible to the current login type; replaced by each initDisplayList and used as the
	 * base set by every filter.
	 */
	ArrayList<ProductObject> DisplayProductList = new ArrayList<ProductObject>();

	private void initDisplayList() {
		DisplayProductList = new ArrayList<ProductObject>();
		ArrayList<ProductObject> tempProductList = TorrenorUtils.getProductPackingList(getActivity());

		boolean isStaff = LoginManager.isStaff(getActivity());

		for (ProductObject product : tempProductList) {
			// Only the first packing of each product is consulted, here and everywhere else in
			// this class.
			PackingObject packing = product.product_packings.get(0);

			// Example: a staff login keeps a packing whose show_in_catalog_staff is "Y" even if
			// show_in_catalog_member is "N"; null or any other value hides it.
			if (isStaff) {
				if (packing.show_in_catalog_staff != null && packing.show_in_catalog_staff.equals("Y"))
					DisplayProductList.add(product);
			} else {
				if (packing.show_in_catalog_member != null && packing.show_in_catalog_member.equals("Y"))
					DisplayProductList.add(product);
			}
		}

		Log.d("Alex", "List size from CMS: " + tempProductList.size());
		Log.d("Alex", "Display product list size: " + DisplayProductList.size());

		// The prompt depends on the raw cached list, not the filtered one, so a non-empty list
		// with nothing visible gives an empty grid and no prompt.
		if (tempProductList.size() == 0) {

			failToGetProductList();
		}

		// The adapter is set even after the failure prompt, leaving an empty grid until a
		// successful refetch calls initDisplayList again.
		adapter = new ProductAdapter(DisplayProductList);
		productGridView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

	}

	/**
	 * Built in onCreateView; the filter button shows this same instance each time.
	 */
	SkinCareProductFilterDialog dialog;

	private void failToGetProductList() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(getString(R.string.fail_to_get_product_list))
				.setPositiveButton(getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// Retry refetches instead of polling again.
						getNewProductList();
					}
				}).create().show();
	}

	/**
	 * Shows the loading dialog, clears the cached last-update mark, then starts renewProductList;
	 * onDone closes the dialog and either rebuilds the grid or, if the refreshed list is still
	 * empty, shows a network error.
	 */
	private void getNewProductList() {
		showLoadingDialog();
		CacheManager.clearProductPackingLastUpdate(getActivity());
		GetDataTaskBundle getDataTask = new GetDataTaskBundle(getActivity(), new GetDataTaskBundle.LoginBundleCallback() {

			@Override
			public void onDone() {
				Log.d("Alex", "Updated Product List");
				closeLoadingDialog();
				if (TorrenorUtils.getProductPackingList(getActivity()).size() > 0)
					initDisplayList();
				else {
					alert(getString(R.string.network_error));
				}
			}

			@Override
			public void onNeedActivate() {
			}

		}, false);

		getDataTask.renewProductList();
	}

	class ProductObjectComparator implements Comparator<ProductObject> {
		@Override
		public int compare(ProductObject a, ProductObject b) {
			// Orders by the first packing's member regular price, ascending; for prices 300 and
			// 120 this returns 180, so the 120 product sorts first.
			return a.product_packings.get(0).amt_unit_member_regular_price
					- b.product_packings.get(0).amt_unit_member_regular_price;
		}
	}

	private void filter(String function, String skinType, String brand, int sortOrder) {
		Log.d("filter", "filter function: " + function + " skintype: " + skinType + " brand: " + brand);

		ArrayList<ProductObject> filteredList = new ArrayList<ProductObject>();

		for (ProductObject product : DisplayProductList) {
			PackingObject packing = product.product_packings.get(0);

			// A null criterion matches every product; otherwise the packing field must contain the
			// criterion as a substring, so a brand value "AB" also matches an id "ABC", and a null
			// field never matches.
			if ((function == null
					|| (packing.product_category_id != null && packing.product_category_id.contains(function)))
					&& (skinType == null
							|| (packing.product_solution_id != null && packing.product_solution_id.contains(skinType)))
					&& (brand == null || (packing.product_brand_id != null && packing.product_brand_id.contains(brand))))
				filteredList.add(product);
		}

		if (sortOrder == SkinCareProductFilterDialog.SORT_LOW_TO_HIGH) {
			Collections.sort(filteredList, new ProductObjectComparator());
		} else if (sortOrder == SkinCareProductFilterDialog.SORT_HIGH_TO_LOW) {
			// High to low reuses the ascending comparator and then reverses the result; any other
			// sortOrder keeps the DisplayProductList order.
			Collections.sort(filteredList, new ProductObjectComparator());
			Collections.reverse(filteredList);
		}

		// Each filter binds a new adapter over its own filtered list rather than changing the
		// existing adapter's list.
		ProductAdapter adapter = new ProductAdapter(filteredList);
		productGridView.setAdapter(adapter);

		// The empty grid stays in place while the no-result alert is shown.
		if (filteredList.size() == 0) {
			alert(getString(R.string.skincareproduct_filter_noresult));
		}
	}

	/**
	 * Binds a fixed list of products to grid cells, reusing cell views through a ViewHolder stored
	 * as the view's tag.
	 */
	private class ProductAdapter extends BaseAdapter {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		ArrayList<ProductObject> mProductList;

		public ProductAdapter(ArrayList<ProductObject> productList) {
			mProductList = productList;
		}

		@Override
		public int getCount() {
			return mProductList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		class ViewHolder {
			ImageView background;
			TextView brandName;
			TextView nameTC;
			TextView nameEN;
			TextView price;
			TextView display_price;
			StarRatingView star;
			ImageView buyNow;
			ImageView addCart;
			ImageView image;
			ImageView heroProduct;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder vh;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.skincareproduct_item, null);

				vh = new ViewHolder();
				vh.background = (ImageView) convertView.findViewById(R.id.skincareproduct_item_background);

				vh.brandName = (TextView) convertView.findViewById(R.id.skincareproduct_item_brandname);
				vh.nameEN = (TextView) convertView.findViewById(R.id.skincareproduct_item_productname_en);
				vh.nameTC = (TextView) convertView.findViewById(R.id.skincareproduct_item_productname_tc);
				vh.price = (TextView) convertView.findViewById(R.id.skincareproduct_item_price);
				vh.display_price = (TextView) convertView.findViewById(R.id.skincareproduct_item_display_price);

				vh.star = (StarRatingView) convertView.findViewById(R.id.skincareproduct_item_rating);
				vh.image = (ImageView) convertView.findViewById(R.id.skincareproduct_item_image);
				vh.buyNow = (ImageView) convertView.findViewById(R.id.skincareproduct_item_buynow);
				vh.addCart = (ImageView) convertView.findViewById(R.id.skincareproduct_item_cart);
				vh.heroProduct = (ImageView) convertView.findViewById(R.id.skincareproduct_item_heroproduct);

				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			// Final so the listeners below capture this position's packing; listeners are set
			// again on every bind, so a recycled cell acts on its current product, not the one it
			// showed before.
			final PackingObject productPacking = mProductList.get(position).product_packings.get(0);

			vh.addCart.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Logger.logEvent(getActivity(), "Product", "Order_addcart_home", productPacking.product_brand_id);
					boolean isStaff = LoginManager.isStaff(getActivity());
					boolean allowPurchase = false;

					// Purchase permission follows the login type: staff need allow_purchase_staff
					// equal to "Y", everyone else allow_purchase_member equal to "Y"; null counts
					// as not allowed.
					if (isStaff && productPacking.allow_purchase_staff != null
							&& productPacking.allow_purchase_staff.equals("Y"))
						allowPurchase = true;

					if (!isStaff && productPacking.allow_purchase_member != null
							&& productPacking.allow_purchase_member.equals("Y"))
						allowPurchase = true;

					if (allowPurchase) {
						CartManager.addProductToCart(getActivity(), productPacking.product_id, productPacking.packing_id);
						((AbstractContentFragmentActivity) getActivity()).updateCartNum();
						alert(getString(R.string.added_to_cart));
					} else {
						alert(getString(R.string.product_disable_purchase));
					}
				}
			});

			vh.buyNow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Logger.logEvent(getActivity(), "Product", "Order_checkout_home", productPacking.product_brand_id);
					boolean isStaff = LoginManager.isStaff(getActivity());
					boolean allowPurchase = false;

					if (isStaff && productPacking.allow_purchase_staff != null
							&& productPacking.allow_purchase_staff.equals("Y"))
						allowPurchase = true;

					if (!isStaff && productPacking.allow_purchase_member != null
							&& productPacking.allow_purchase_member.equals("Y"))
						allowPurchase = true;

					// Buy now applies the same permission check and cart update as the cart
					// button, then moves to section 5565 instead of showing a confirmation.
					if (allowPurchase) {
						CartManager.addProductToCart(getActivity(), productPacking.product_id, productPacking.packing_id);
						((AbstractContentFragmentActivity) getActivity()).updateCartNum();
						((AbstractContentFragmentActivity) getActivity()).gotoSection(5565, null);
					} else {
						alert(getString(R.string.product_disable_purchase));
					}
				}
			});

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Logger.logEvent(getActivity(), "Product", "Click_banner", productPacking.product_brand_id);
					// Hero status is passed as true only when is_product_hero is exactly "Y"; null
					// gives false.
					Fragment mProductDetailsContainerFragment = ProductDetailsFragment.newInstance(getActivity(),
							"Y".equals(productPacking.is_product_hero), productPacking);

					FragmentHelper.startChildFragment(getActivity(), mProductDetailsContainerFragment);
				}
			});

			// Both branches set visibility, so a recycled cell never keeps the previous product's
			// hero marker.
			if ("Y".equals(productPacking.is_product_hero)) {
				vh.heroProduct.setVisibility(View.VISIBLE);
			} else {
				vh.heroProduct.setVisibility(View.GONE);
			}

			vh.brandName.setText(productPacking.product_brand_id);
			vh.nameTC.setText(productPacking.product_packing_detail_name);
			vh.nameEN.setText(productPacking.product_packing_detail_name_en);
			vh.price.setText("HK$" + productPacking.amt_unit_member_regular_price);
			vh.star.setResource(R.drawable.product_star_small_on, R.drawable.product_star_small_off);
			vh.star.setStar(false, productPacking.getRating(), 3);

			UrlImageViewHelper.setUrlDrawable(vh.image, productPacking.getFirstImage());
			
			//For lists other than MemberList, show the display price and strike through the regular price.
			if(!CacheManager.loadProductList_type(getActivity()).equals("MemberList"))
			{
				// Example: outside MemberList, a packing with regular price 300 and
				// displayed_price 250 shows HK$250 next to a struck-through HK$300.
				vh.display_price.setVisibility(View.VISIBLE);
				vh.display_price.setText("HK$" + productPacking.displayed_price);
				vh.price.setPaintFlags(vh.price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}

			ProductBrandObject brand = CacheManager.getProductBrandById(getActivity(), productPacking.product_brand_id);
			// The brand background is set when the brand is found in the cache, and cleared when
			// not, so a recycled row never keeps an earlier product's background.
			if (brand != null) {
				UrlImageViewHelper.setUrlDrawable(vh.background, brand.listingPageImageUrl);
			} else {
				UrlImageViewHelper.setUrlDrawable(vh.background, null);
			}

			return convertView;
		}
	}


	/**
	 * Adapter built by initDisplayList; filter installs its own local adapter and leaves this
	 * field pointing at the unfiltered one.
	 */
	ProductAdapter adapter;

}
