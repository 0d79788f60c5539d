/*
 * Lets a staff member pick a pickup point and check out the cart, either with no online payment or
 * through PayPal with an optional n-dollar deduction. onCreateView reads the checkout preview
 * passed in, shows its totals and requests the pickup points, which fill the spinner and the
 * headline texts. A TextWatcher on the n-dollar field debounces edits and asks the server for a
 * fresh preview, and the corrected amount and total are written back. Submit takes the selected
 * point's shop_id and, depending on CacheManager.loadStaffQuotaLeft, runs either the COD checkout,
 * which leads to a thank-you screen, or the PayPal checkout, which opens CartPaypalFragment.
 */
package com.torrenor.hk.content.cart;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrenor.hk.CacheManager;
import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.R;
import com.torrenor.hk.helper.http.APIService;
import com.torrenor.hk.helper.http.FWAPIService;
import com.torrenor.hk.helper.view.MTELChoiceSpinner;
import com.torrenor.hk.object.jsonbean.fw.CheckoutShoppingCartResponse;
import com.torrenor.hk.object.jsonbean.fw.PickupPoint;
import com.torrenor.hk.object.jsonbean.fw.PickupPointList;

import java.util.ArrayList;

public class CartStaffDeliveryFragment  extends AbstractCartSubFragment{

	MTELChoiceSpinner pickupPointSpinner;
	TextView title;
	TextView subtitle;
	TextView details;
	TextView submit;
	
	TextView nmoneyAvailableTV;
	TextView totalTV;
	EditText nmoneyToUseET;
	
	/**
	 * Replaced by the server response in getPickupPointName. pointList and nameList are built from
	 * it in the same order.
	 */
	PickupPointList pointListResult = new PickupPointList();
	
	PickupPoint[] pointList;
	
	ArrayList<String> nameList;
	
	/**
	 * The preview handed over by newInstance. It sets the first totals, supplies checkout_type for
	 * the pickup-point request, and provides the amount sent by the COD checkout.
	 */
	CheckoutShoppingCartResponse previewResponseFromPrevious;
	
	LinearLayout ndollar_section;
	
	/**
	 * Runs the debounced preview. Only nMoneyWatcher posts to it, so clearing all of its callbacks
	 * cancels just the pending preview.
	 */
	Handler handler;
	
	/**
	 * Stays empty until Submit picks a point, so any preview triggered before then sends an empty
	 * shop_location_id.
	 */
	String shop_id ="";
	
	/**
	 * True from a preview request's onStart until any of its three outcomes. While it is set,
	 * further preview calls are skipped, not queued.
	 */
	boolean isWaitingPreview;
	
	@Override
	protected int getSection() {
		return 0;
	}

	public static Fragment newInstance(Context context, CheckoutShoppingCartResponse previewResponse) {
		CartStaffDeliveryFragment f = new CartStaffDeliveryFragment();
		Bundle b = new Bundle();
		b.putSerializable("previewResponse", previewResponse);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.cart_staff_delivery, null);
		
		// Reads the tab images from the activity's layout, so the fragment must already be
		// attached to its activity.
		initizleTopBar();

		previewResponseFromPrevious = (CheckoutShoppingCartResponse) getArguments().getSerializable("previewResponse");
		pickupPointSpinner = (MTELChoiceSpinner) root.findViewById(R.id.cart_staff_pickup_point);
		title = (TextView) root.findViewById(R.id.cart_staff_delivery_title);
		subtitle = (TextView) root.findViewById(R.id.cart_staff_delivery_subtitle);
		details = (TextView) root.findViewById(R.id.cart_staff_delivery_details);
		submit = (TextView) root.findViewById(R.id.cart_staff_delivery_submit);
		nmoneyAvailableTV = (TextView) root.findViewById(R.id.cart_delivery_staff_nmoney_available);
		totalTV = (TextView) root.findViewById(R.id.cart_staff_delivery_total);
		nmoneyToUseET = (EditText) root.findViewById(R.id.cart_delivery_nmoney_touse);
		ndollar_section = (LinearLayout) root.findViewById(R.id.cart_staff_delivery_nDollars); 
		
		isWaitingPreview = false;
		handler = new Handler();
		
		nmoneyToUseET.addTextChangedListener(nMoneyWatcher);
		
		totalTV.setText(String.valueOf(previewResponseFromPrevious.total_to_be_paid));
		nmoneyAvailableTV.setText(String.format(getString(R.string.cart_delivery_nmoney_available), previewResponseFromPrevious.n_dollar_available));
		// The watcher is attached before this setText, so writing "0" fires afterTextChanged and
		// schedules the first preview one second later.
		nmoneyToUseET.setText("0");
		
		getPickupPointName(previewResponseFromPrevious.checkout_type);
		
		
		// When loadStaffQuotaLeft is true the COD path applies and no n-dollars are spent, so the
		// section is hidden; checkout makes the same test.
		if (CacheManager.loadStaffQuotaLeft(getActivity())) {
			ndollar_section.setVisibility(View.GONE);
		}
		
		submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// An index of -1 means no point is chosen. Any other index maps straight into
				// pointList, because nameList was filled from it in the same order.
				if(pickupPointSpinner.getSelectedIndex() == -1){
					alert(getString(R.string.cart_staff_delivery_no_address));
				} else{ 
					Log.d("CartStaff","Selected Position: "+pickupPointSpinner.getSelectedIndex() 
							+"\n\n" +
							"Shop id: "+pointList[pickupPointSpinner.getSelectedIndex()].shop_id);
					
					shop_id = pointList[pickupPointSpinner.getSelectedIndex()].shop_id;
					checkout(shop_id);
				}
			}
		});

		return root;

	}
	private void initizleTopBar() {
		ImageView topbarMyCart = (ImageView) getActivity().findViewById(R.id.cart_tab_mycart);
		ImageView topbarDelivery = (ImageView) getActivity().findViewById(R.id.cart_tab_delivery);
		ImageView topbarPayment = (ImageView) getActivity().findViewById(R.id.cart_tab_payment);
		ImageView topbarDelivery_arrow = (ImageView) getActivity().findViewById(R.id.cart_tab_delivery_arrow);

		topbarMyCart.setSelected(false);
		topbarDelivery.setSelected(true);
		// On the COD path there is no payment step, so the payment tab and the delivery arrow are
		// hidden.
		if (CacheManager.loadStaffQuotaLeft(getActivity())) {
			// staff
			topbarPayment.setVisibility(View.GONE);
			topbarDelivery_arrow.setVisibility(View.GONE);
		}
		
	}
	
	private void getPickupPointName(String checkout_type) {
		FWAPIService.GetPickupPoints(this, new APIService.APICallback() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onSuccess(String raw, Object result, String extra) {
				
				pointListResult = (PickupPointList) result;
				pointList = pointListResult.pickup_pt_list;
				
				nameList = new ArrayList<String>();
				for(PickupPoint point : pointList){
					nameList.add(point.name);
					Log.d("CartStaff","point.name : "+point.name);
				}
				
				pickupPointSpinner.setContentList(nameList);
				
				// The dialog closes only after the spinner is filled. setUpInterface then shows
				// the list's title, subtitle and details.
				closeLoadingDialog();
				
				setUpInterface();
			}

			@Override
			public void onErrorReturned(int category, String details) {
				closeLoadingDialog();
				alert(details);
			}

			@Override
			public void onNetworkError() {
				closeLoadingDialog();
				alert(getString(R.string.network_error));
			}

		}, checkout_type);
	}

	/**
	 * nmoneyToUse is the deduction the user asked for and total_to_be_paid is the total currently
	 * on screen. The reply is applied by previewResponseToLayout.
	 */
	private void checkout_staff_preview(int nmoneyToUse, String total_to_be_paid, String shop_location_id) {
		
		if(!isWaitingPreview){
			FWAPIService.CheckoutShoppingCartPreview_Staff_WithDetails(this, new APIService.APICallback() {
				@Override
				public void onStart() {
					showLoadingDialog();
					isWaitingPreview = true;
				}
				
				@Override
				public void onSuccess(String raw, Object result, String extra) {
					CheckoutShoppingCartResponse checkoutResponse = (CheckoutShoppingCartResponse) result;
					Log.d("CartStaff","Calling previewResponseToLayout");
					previewResponseToLayout(checkoutResponse);
					isWaitingPreview = false;
					closeLoadingDialog();
					
				}
				
				@Override
				public void onErrorReturned(int category, String details) {
					closeLoadingDialog();
					alert(details);
					isWaitingPreview = false;
				}
				
				@Override
				public void onNetworkError() {
					closeLoadingDialog();
					alert(getString(R.string.network_error));
					isWaitingPreview = false;
				}
				
			}, nmoneyToUse, CartManager.loadCart(getActivity()), total_to_be_paid, shop_location_id);
		}
		
	}
	
	/**
	 * Sends the total from the preview passed into newInstance, not the on-screen total. On
	 * success it goes straight to the staff thank-you screen with the returned invoice reference.
	 */
	private void checkoutCOD(String shop_location_id) {
		FWAPIService.CheckoutShoppingCartStaff_COD(this, new APIService.APICallback() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}
			
			@Override
			public void onSuccess(String raw, Object result, String extra) {
				CheckoutShoppingCartResponse checkoutResponse = (CheckoutShoppingCartResponse) result;
				closeLoadingDialog();
				
				Fragment mCartStaffThankyouFragment = CartStaffThankyouFragment.newInstance(getActivity(), checkoutResponse.invoice_reference_number);
				FragmentHelper.changeSubSection(getParentFragment(), mCartStaffThankyouFragment);
				
			}
			
			@Override
			public void onErrorReturned(int category, String details) {
				closeLoadingDialog();
				alert(details);
			}
			
			@Override
			public void onNetworkError() {
				closeLoadingDialog();
				alert(getString(R.string.network_error));
			}
			
		}, CartManager.loadCart(getActivity()), previewResponseFromPrevious.total_to_be_paid, shop_location_id);
		
	}
	
	/**
	 * The last argument is the return address that CartPaypalFragment watches for. The response's
	 * paypal_url is then opened in that fragment, which replaces this one.
	 */
	private void checkout_staff_paypal(int nmoneyToUse, String total_to_be_paid, String shop_location_id) {
		FWAPIService.CheckoutShoppingCartPayPalStaff(this, new APIService.APICallback() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onSuccess(String raw, Object result, String extra) {
				closeLoadingDialog();
				CheckoutShoppingCartResponse submitResponse = (CheckoutShoppingCartResponse) result;
								
				Fragment mCartPaypalFragment = CartPaypalFragment.newInstance(getActivity(), submitResponse.paypal_url);
				FragmentHelper.changeSubSection(getParentFragment(), mCartPaypalFragment);
				
			}

			@Override
			public void onErrorReturned(int category, String details) {
				closeLoadingDialog();
				alert(details);
			}

			@Override
			public void onNetworkError() {
				closeLoadingDialog();
				alert(getString(R.string.network_error));
			}

		}, nmoneyToUse, CartManager.loadCart(getActivity()), total_to_be_paid, shop_location_id,
				"https://app.shop.example/ShopWS/WCFService.svc/Get/PayPal/Params");
	}
	
	private void setUpInterface() {
		if (pointListResult != null) {
			title.setText(pointListResult.title);
			subtitle.setText(pointListResult.subtitle);
			details.setText(pointListResult.details);
		}
	}
	
	private void checkout(String shop_id) {
		if (CacheManager.loadStaffQuotaLeft(getActivity())) {
			// staff cod no payment
			checkoutCOD(shop_id);
		} else {
			// staff paypal
			if (nmoneyToUseET.getText().toString().equals("")){
				// An empty field is set to "0" with the watcher detached, so no preview is
				// scheduled and the parse below reads "0".
				nmoneyToUseET.removeTextChangedListener(nMoneyWatcher);
				nmoneyToUseET.setText("0");
				nmoneyToUseET.addTextChangedListener(nMoneyWatcher);
			}
			
			// The total sent is the one on screen, which is the total_to_be_paid of the latest
			// preview applied.
			checkout_staff_paypal(Integer.valueOf(nmoneyToUseET.getText().toString()), totalTV.getText().toString(), shop_id);
		}
	}
	
	/**
	 * Checks the field against the server's answer. The watcher is removed first so the writes
	 * below don't start another preview. If the typed amount is below 0 or above
	 * n_dollar_available an alert is shown, and the field is then overwritten with n_dollar_spent
	 * either way. For example, with 50 available and 80 typed, the user is alerted and then sees
	 * the amount the server reports as spent.
	 */
	private void previewResponseToLayout(CheckoutShoppingCartResponse previewResponse){
		Log.d("CartStaff","Inside previewResponseToLayout");
		nmoneyToUseET.removeTextChangedListener(nMoneyWatcher);
		if(nmoneyToUseET.getText().toString().equals(""))	nmoneyToUseET.setText("0");
		if(Integer.parseInt(nmoneyToUseET.getText().toString()) > previewResponse.n_dollar_available || 
			Integer.parseInt(nmoneyToUseET.getText().toString()) < 0){
			alert(getString(R.string.out_of_n_dollats));
		}
		nmoneyToUseET.setText(""+previewResponse.n_dollar_spent);
		nmoneyToUseET.addTextChangedListener(nMoneyWatcher);
		nmoneyAvailableTV.setText(String.format(getString(R.string.cart_delivery_nmoney_available),previewResponse.n_dollar_available));
		totalTV.setText(""+previewResponse.total_to_be_paid);
	}
	
	// Refreshes the preview one second after the n-dollar amount stops changing
	TextWatcher nMoneyWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Clearing pending callbacks makes this a debounce. Typing 1, 2 and 0 within a second
			// leaves one runnable, which fires a second after the last key with "120".
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The delayed run is skipped if the fragment is no longer attached to its
					// activity by then.
					if(isAdded()){
						if(nmoneyToUseET.getText().toString().equals("")){
							nmoneyToUseET.removeTextChangedListener(nMoneyWatcher);
							nmoneyToUseET.setText("0");
							nmoneyToUseET.addTextChangedListener(nMoneyWatcher);
						}
						checkout_staff_preview(Integer.valueOf(nmoneyToUseET.getText().toString()), totalTV.getText().toString(), shop_id);
					}
				}
			}, 1000L);
		}
	};
}
