/*
 * Shows the stored cart as a swipeable list with a total and a pay button. On each start, and
 * after a row's quantity change or delete, setupCartList prices entries from cached packing data,
 * rewrites the stored cart without unknown packings and asks the server for a price preview.
 * onPreviewReturn then puts in the server's item list and total and arms the pay button. That
 * button leads a logged-in member to an SMS activation prompt or to the staff or customer delivery
 * step in the parent fragment.
 */
package com.torrenor.hk.content.cart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;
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
import com.torrenor.hk.helper.view.MTELChoiceSpinner;
import com.torrenor.hk.object.jsonbean.fw.CheckoutShoppingCartResponse;
import com.torrenor.hk.object.jsonbean.fw.ShoppingCartItemDetails;
import com.torrenor.hk.object.jsonbean.mtel.PackingObject;
import com.torrenor.hk.object.jsonbean.mtel.ProductBrandObject;

import java.util.ArrayList;
import java.util.List;

public class CartMyCartFragment extends AbstractCartSubFragment{
	
	ListView listView;
	/**
	 * Shows HK$0 when the cart is empty or the preview fails; otherwise it shows the server's
	 * items subtotal.
	 */
	TextView  totalTV  ;
	TextView payTV ;

	@Override
	protected int getSection() {
		return CART_SUBSECTION_MYCART;
	}

	/**
	 * isBA only decides which screen name onCreateView logs.
	 */
	public static Fragment newInstance(Context context , boolean isBA) {
		CartMyCartFragment f = new CartMyCartFragment();
		Bundle b = new Bundle();
		b.putBoolean("isBA", isBA);
		f.setArguments(b);
		return f;
	}

	// ** Fragment Override
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// ** create view and setup
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.cart_mycart, null);
		
		if (getArguments().getBoolean("isBA")){
			Logger.logScreen(getActivity(), "BA Cart Screen");
		}else{
			Logger.logScreen(getActivity(), "Cart Screen");
		}
		listView = (ListView) root.findViewById(R.id.cart_mycart_listview);
		totalTV = (TextView) root.findViewById(R.id.cart_mycart_total);
		payTV = (TextView) root.findViewById(R.id.cart_mycart_pay);

		return root;

	}

	@Override
	public void onStart() {
		super.onStart();

		// Runs on every start, so coming back to this screen re-reads the stored cart and repeats
		// the preview request.
		setupCartList();


	}


	// ** drops cart entries whose packing is unknown, then requests a price preview
	private void setupCartList() {
		// Entries whose packing is found in cached data; only these survive the rewrite below.
		List<CartObject> checked_cartObs = new ArrayList<CartObject>();
		List<CartObject> cartObjs = CartManager.loadCart(getActivity());
		// Local rows, shown until a server preview replaces them.
		final List<ShoppingCartItemDetails> localCartList = new ArrayList<ShoppingCartItemDetails>();
		
		for (CartObject cartObj : cartObjs){
			ShoppingCartItemDetails item = new ShoppingCartItemDetails();
			item.PackingId = cartObj.PackingId;
			item.ProductId = cartObj.ProductId;
			item.qty = cartObj.qty;
			PackingObject object = TorrenorUtils.findPacking(getActivity(),  item.ProductId , item.PackingId );
			
			if (object != null){
				checked_cartObs.add(cartObj);
				localCartList.add(item);
				// The local subtotal is the unit member regular price times the quantity, e.g. a
				// unit price of 45 with quantity 3 gives 135.
				item.amt_subtotal_final = object.amt_unit_member_regular_price * item.qty;
			}else{
				item.amt_subtotal_final = 0;
			}
			
			
		} 
		listView.setAdapter(new MyCartAdapter(localCartList));
		
		// Rewrites the stored cart with only the checked entries: addProductToCart appends each
		// one with quantity 1, then changeQuantity restores its stored quantity. A pair listed
		// twice collapses into one entry holding the later quantity.
		CartManager.clearCart(getActivity());
		for (CartObject cartObj : checked_cartObs){
			CartManager.addProductToCart(getActivity(), cartObj.ProductId, cartObj.PackingId);
			CartManager.changeQuantity(getActivity(), cartObj.ProductId, cartObj.PackingId, cartObj.qty);
		}
		
		// Reloaded so that the empty check and the preview request both see the rewritten cart.
		cartObjs = CartManager.loadCart(getActivity());
		// With nothing left there is no preview to request, so the total is reset and the pay
		// button does nothing.
		if (cartObjs.size()==0){
			totalTV.setText("HK$0");
			payTV.setOnClickListener(null);
		}else{
			
			// The loading dialog opens in onStart and closes on every outcome; both failure paths
			// alert and pass null to onPreviewReturn, which resets the total and disarms pay.
			FWAPIService.CheckoutShoppingCartPreview_ProductListOnly(this, new APIService.APICallback() {
				
				@Override
				public void onErrorReturned(int errorCode, String errorMessage) {
					closeLoadingDialog();
					alert(errorMessage);
					CartMyCartFragment.this.onPreviewReturn(null);
					
					
				}
				
				@Override
				public void onStart() {
					showLoadingDialog();
				}
				
				@Override
				public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
					closeLoadingDialog();
					CartMyCartFragment.this.onPreviewReturn((CheckoutShoppingCartResponse) responseObject);
					
				}
				
				
				@Override
				public void onNetworkError() {
					closeLoadingDialog();
					alert(getString(R.string.network_error));
					CartMyCartFragment.this.onPreviewReturn(null);
				}
				
			}, cartObjs , null);

			
			// Interim handler while the preview is pending: it only warns a logged-out user, and
			// onPreviewReturn replaces it once a response arrives.
			payTV.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.d("Alex","LoginManager.isLoggedIn(getActivity()): "+LoginManager.isLoggedIn(getActivity()));
					if (!LoginManager.isLoggedIn(getActivity())){
						alert(getString(R.string.require_login));
					}
				}
			});

		}
		
	}
	
	/**
	 * OK dismisses the dialog and opens the login screen through its SMS entry point.
	 */
	private void SMSAlert(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.need_sms_validation)).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                   dialog.dismiss();
                   LoginActivity.startLoginActivityForSMS(getActivity(), false,true);
               }
		}).create().show();
	}
	
	/**
	 * A null response, from either failure path, clears the total and disarms pay; otherwise the
	 * server's subtotal, the pay handler and the item list replace the local ones.
	 */
	private void onPreviewReturn(final CheckoutShoppingCartResponse previewResponse){
		if (previewResponse!=null){
			totalTV.setText("HK$"+previewResponse.items_subtotal_cost);
			
			
			payTV.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(LoginManager.isLoggedIn(getActivity())){
						// Activation is needed only when member info exists and
						// is_activation_required equals "Y"; a missing object or field counts as
						// no.
						boolean needActive = false;
						if(!(LoginManager.getMemberInfo(getActivity())==null)){
							if(!(LoginManager.getMemberInfo(getActivity()).is_activation_required==null)){
								if(LoginManager.getMemberInfo(getActivity()).is_activation_required.equals("Y")){
									needActive = true;
								}
							}
						}
						
						if (needActive)	{
							SMSAlert();
						}else{
							// Both branches hand the preview to the next step and swap it into the
							// parent fragment's sub-section container; only the customer path logs
							// an event.
							if (LoginManager.isStaff(getActivity())){
								Fragment mStaffCartDeliveryFragment = CartStaffDeliveryFragment.newInstance(getActivity(), previewResponse);
								FragmentHelper.changeSubSection(getParentFragment(), mStaffCartDeliveryFragment);
							}else{
								Logger.logEvent(getActivity(), "Cart_customer", "Order_pay", null);
								Fragment mCartDeliveryFragment = CartDeliveryFragment.newInstance(getActivity(), previewResponse);
								FragmentHelper.changeSubSection(getParentFragment(), mCartDeliveryFragment);
							}
						}
						
					}else{
						alert(getString(R.string.require_login));
					}
				}
			});
			
			// Server rows replace the local ones, so from here each row's amt_subtotal_final is
			// the value the server returned.
			listView.setAdapter(new MyCartAdapter(previewResponse.item_details_list));
		}else{
			totalTV.setText("HK$0");
			payTV.setOnClickListener(null);
		}

	}
	
	
	/**
	 * Binds cart rows to swipe-layout items, each with a delete button and a quantity picker.
	 */
	private class MyCartAdapter extends BaseSwipeAdapter  {

		List<ShoppingCartItemDetails> mMyCartItemList;
		LayoutInflater inflater;
		/**
		 * Choices "1" to "99" for the quantity picker, so picker position p means quantity p+1.
		 */
		ArrayList<String> numList;

		
		public MyCartAdapter(List<ShoppingCartItemDetails> list) {
			super();
			inflater = LayoutInflater.from(getActivity());
			mMyCartItemList = list;
			numList = new ArrayList<String>();
			for (int i = 1 ; i<=99 ;i++){
				numList.add(""+i);
			}
		}

		@Override
		public int getCount() {
			return mMyCartItemList.size();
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
		public void fillValues(int position, View convertView) {
			// Packing data is looked up again for each row; when it is missing, names, image and
			// prices are left unset, but quantity and delete still work.
			final ShoppingCartItemDetails item = mMyCartItemList.get(position);
			
			final PackingObject object = TorrenorUtils.findPacking(getActivity(),  item.ProductId , item.PackingId );

			RelativeLayout delete = (RelativeLayout) convertView.findViewById(R.id.cart_mycart_item_delete);
			ImageView background = (ImageView) convertView.findViewById(R.id.cart_mycart_item_background); 
			ImageView image = (ImageView) convertView.findViewById(R.id.cart_mycart_item_image);
			RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.cart_mycart_item_info_layout);
			TextView brandName = (TextView) convertView.findViewById(R.id.cart_mycart_item_brandname);
			TextView productNameEn = (TextView) convertView.findViewById(R.id.cart_mycart_item_productname_en);
			TextView productNameTc = (TextView) convertView.findViewById(R.id.cart_mycart_item_productname_tc);
			MTELChoiceSpinner quantity = (MTELChoiceSpinner) convertView.findViewById(R.id.cart_mycart_item_quantity);
			quantity.setContentList(numList);
			quantity.setMTELSpinnerSelectedListener(new MTELChoiceSpinner.MTELSpinnerSelcetedListener() {
				@Override
				public void selceted(MTELChoiceSpinner spinner, int position) {
					// Picker positions start at 0, e.g. position 4 stores quantity 5; the list and
					// totals are then rebuilt from the stored cart.
					CartManager.changeQuantity(getActivity(), item.ProductId, item.PackingId, position+1);
					((AbstractContentFragmentActivity)getActivity()).updateCartNum();
					setupCartList();
				}
			});
			TextView volume = (TextView) convertView.findViewById(R.id.cart_mycart_item_volume);
			TextView price = (TextView) convertView.findViewById(R.id.cart_mycart_item_price);
			TextView display_price = (TextView) convertView.findViewById(R.id.cart_mycart_item_display_price);
			
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Logs the brand id when packing data exists, then removes every entry for
					// this pair, updates the activity's cart count and rebuilds the list.
					Logger.logEvent(getActivity(), "Cart_customer", "Order_deleteproduct", object != null ? object.product_brand_id : null);
					CartManager.deleteProductFromCart(getActivity(), item.ProductId, item.PackingId);
					((AbstractContentFragmentActivity)getActivity()).updateCartNum();
					setupCartList();
					
				}
			});
			

	
			
			if (object != null) {
		
				UrlImageViewHelper.setUrlDrawable(image, object.getFirstImage());
				
				ProductBrandObject brand =CacheManager.getProductBrandById(getActivity(),object.product_brand_id);
				if (brand !=null){
					UrlImageViewHelper.setUrlDrawable(background, brand.myCartImageUrl);
				}
				
				brandName.setText(object.product_brand_id);
				productNameEn.setText(object.product_packing_detail_name_en);
				productNameTc.setText(object.product_packing_detail_name);
				
				volume.setText(object.unit);
				// Regular member price for the whole row, e.g. 45 × 2 shows HK$90.
				price.setText("HK$" + object.amt_unit_member_regular_price*item.qty );
				
				// Unless the product list type is MemberList, the row's final subtotal is shown
				// beside a struck-through regular price.
				if (!CacheManager.loadProductList_type(getActivity()).equals("MemberList")){
					display_price.setVisibility(View.VISIBLE);
					display_price.setText("HK$" + item.amt_subtotal_final );
					
					price.setPaintFlags(price.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
				}
				
			}
			// Set even when packing data is missing, so every row shows its quantity.
			quantity.setText(""+item.qty);
		}

		@Override
		public View generateView(int position, ViewGroup parent) {
			return inflater.inflate(R.layout.cart_mycart_swipe_item, null);
		}

		@Override
		public int getSwipeLayoutResourceId(int position) {
			// Id of the swipe container inside each item layout.
			return R.id.cart_mycart_swipe;
		}


	}

	

}
