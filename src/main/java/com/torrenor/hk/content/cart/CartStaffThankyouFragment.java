/*
 * Shows the thank-you screen after a staff checkout, with the invoice number, and sends the user
 * on to one of two sections. On view creation it clears the cart, sets up the checkout tab bar,
 * shows a loading dialog and asks GetDataTaskBundle to renew the product list. The check and
 * shopping buttons stay unclickable until that task's onDone callback closes the dialog and
 * enables them. Either button then passes a fixed key to finishFragment, which picks the section
 * the host activity moves to.
 */
package com.torrenor.hk.content.cart;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrenor.hk.AbstractContentFragmentActivity;
import com.torrenor.hk.CacheManager;
import com.torrenor.hk.GetDataTaskBundle;
import com.torrenor.hk.R;

public class CartStaffThankyouFragment extends AbstractCartSubFragment {

	TextView thankyouText;
	TextView check;
	TextView shopping;
	View gapView;
	String invoiceNumber;
	
	
	/**
	 * The invoice number travels in the arguments bundle under the key invoiceNumber, and
	 * onCreateView reads it back from there.
	 */
	public static Fragment newInstance(Context context, String invoiceNumber) {
		CartStaffThankyouFragment f = new CartStaffThankyouFragment();
		Bundle b = new Bundle();
		b.putString("invoiceNumber", invoiceNumber);
		f.setArguments(b);
		return f;
	}
	
	@Override
	protected int getSection() {
		return CART_SUBSECTION_THANKYOU;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.cart_staff_thankyou, null);
		invoiceNumber = getArguments().getString("invoiceNumber");
		
		thankyouText = (TextView)root.findViewById(R.id.cart_staff_thankyou_text);
		check = (TextView)root.findViewById(R.id.cart_staff_thankyou_check);
		shopping = (TextView)root.findViewById(R.id.cart_staff_thankyou_shopping);
		gapView = root.findViewById(R.id.cart_staff_gap_view);

		// The invoice number is substituted into the string resource as its format argument.
		thankyouText.setText(String.format(getString(R.string.cart_staff_thankyou_text), invoiceNumber));
		
		// The cart is cleared every time this view is built, before any section change can happen.
		CartManager.clearCart(getActivity());
		initizleTopBar();
		showLoadingDialog();
		checkProductListUpdate(getActivity());
		
		check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{			
	        	finishFragment("check");	        		
			}
		});
		
		shopping.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{		
	        	finishFragment("shopping");
			}
		});
		
		// buttons stay disabled until the product list has been renewed; set after the listeners,
		// which make a view clickable again
		check.setClickable(false);
		shopping.setClickable(false);
		
		return root;
	}
	
	private void initizleTopBar()
	{
		ImageView topbarMyCart = (ImageView) getActivity().findViewById(R.id.cart_tab_mycart);
		ImageView topbarDelivery = (ImageView) getActivity().findViewById(R.id.cart_tab_delivery);
		ImageView topbarPayment = (ImageView) getActivity().findViewById(R.id.cart_tab_payment);
		ImageView topbarDelivery_arrow = (ImageView) getActivity().findViewById(R.id.cart_tab_delivery_arrow);
		
		// Delivery is marked as the current tab first; the quota branch below either keeps that
		// selection or moves it to payment.
		topbarMyCart.setSelected(false);
		topbarDelivery.setSelected(true);
		
		// When loadStaffQuotaLeft returns true, the payment tab and its arrow are hidden and
		// delivery stays selected; otherwise payment becomes the selected tab and delivery is
		// deselected.
		if (CacheManager.loadStaffQuotaLeft(getActivity()))
		{
			topbarPayment.setVisibility(View.GONE);
			topbarDelivery_arrow.setVisibility(View.GONE);
		}
		else
		{			
			topbarPayment.setSelected(true);
			topbarDelivery.setSelected(false);
		}
			    
	}
	
	private void checkProductListUpdate(Context context) {
		{
			Log.d("Kai", "need to update product list");
			// The stored packing update mark is cleared before the renewal starts, and the renewal
			// runs on every call with no condition checked.
			CacheManager.clearProductPackingLastUpdate(getActivity());

			GetDataTaskBundle getDataTask = new GetDataTaskBundle(getActivity(), new GetDataTaskBundle.LoginBundleCallback() {
				@Override
				public void onDone() {
					Log.d("Kai", "Updated product list");
					// Only this callback re-enables the two buttons, so if it never fires they
					// stay unclickable behind the dialog.
					closeLoadingDialog();
					check.setClickable(true);
					shopping.setClickable(true);
				}

				@Override
				public void onNeedActivate() {

				}
			}, false);

			getDataTask.renewProductList();
		}
	}
	
    private void finishFragment(String RedirectPage) 
    {
    	// Only the exact key check goes to section 5559; any other key, including shopping, goes
    	// to section 5554.
    	if (RedirectPage.equals("check"))
    		((AbstractContentFragmentActivity)getActivity()).gotoSection(5559, null);
    	else
    		((AbstractContentFragmentActivity)getActivity()).gotoSection(5554, null);   		   		    	
    }
	
}
