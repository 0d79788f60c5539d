/*
 * Hosts the cart screen: it inflates a layout with two alternative tab bars, shows the normal bar
 * and hides the other, then places a first child fragment with FragmentHelper.changeSubSection.
 * That child is a PayPal step when a paypalUrl argument is present and the cart list otherwise.
 * updateSectionUI sets which tab images look selected for a sub-section constant and records that
 * constant.
 */
package com.torrenor.hk.content.cart;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torrenor.hk.AbstractFragment;
import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.R;

public class CartFragment extends AbstractFragment{

	/**
	 * Two alternative tab bars; onCreateView starts with the normal bar visible and the other one
	 * hidden.
	 */
	LinearLayout BABar , normalBar ;
	ImageView topBarBAMyCart ,  topbarMyCart, topbarDelivery, topbarPayment , topBarBAPayment;
	/**
	 * Last sub-section constant passed to updateSectionUI for one of its four handled cases; it
	 * stays 0 until then.
	 */
	int currentSubSection ;

	/**
	 * Stores the URL in the arguments, so onCreateView opens the PayPal sub-section instead of the
	 * cart list.
	 */
	public static Fragment newInstance(Context context , String paypalUrl) {
		CartFragment f = new CartFragment();
		Bundle b = new Bundle();
		
		b.putString("paypalUrl" , paypalUrl);
		f.setArguments(b);
		return f;
	}
	/**
	 * The arguments bundle is left empty, so getString("paypalUrl") returns null and onCreateView
	 * opens the cart list.
	 */
	public static Fragment newInstance(Context context ) {
		CartFragment f = new CartFragment();
		Bundle b = new Bundle();
		
		f.setArguments(b);
		return f;
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// ** init view
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.cart_main, null);
		
		normalBar = (LinearLayout) root.findViewById(R.id.cart_tab_normal);
		BABar = (LinearLayout) root.findViewById(R.id.cart_tab_ba);
		topBarBAMyCart = (ImageView) root.findViewById(R.id.cart_tab_ba_mycart);
		topBarBAPayment = (ImageView) root.findViewById(R.id.cart_tab_ba_payment);
		topbarMyCart = (ImageView) root.findViewById(R.id.cart_tab_mycart);
		topbarDelivery = (ImageView) root.findViewById(R.id.cart_tab_delivery);
		topbarPayment = (ImageView) root.findViewById(R.id.cart_tab_payment);
		
		
		BABar.setVisibility(View.GONE);
		normalBar.setVisibility(View.VISIBLE);
		
		boolean isStaff = false;

		// ** init fragment
		if (getArguments().getString("paypalUrl") != null){
			// getArguments() is expected to be non-null here because both factories set a bundle;
			// a non-null URL skips the cart list entirely.
			Fragment f = CartPaypalFragment.newInstance(getActivity(), getArguments().getString("paypalUrl"));
			FragmentHelper.changeSubSection(this , f);
		}else{
			// isStaff is passed as the child's isBA flag, which only chooses the screen name that
			// the child logs.
			Fragment mCartMyCartFragment = CartMyCartFragment.newInstance(getActivity(), isStaff);
			FragmentHelper.changeSubSection(this , mCartMyCartFragment);
		}
		
		return root;

	}
	
	/**
	 * Sets the selected state of the tab images in both bars for the given sub-section constant
	 * and stores that constant; any other value changes nothing.
	 */
	public void updateSectionUI(int section) {
		switch (section) {
		case AbstractCartSubFragment.CART_SUBSECTION_MYCART: // my cart
			// ** top tab update
			topbarMyCart.setSelected(true);
			topbarDelivery.setSelected(false);
			topbarPayment.setSelected(false);
			topBarBAMyCart.setSelected(true);
			topBarBAPayment.setSelected(false);
			currentSubSection = section;
			break;
		case AbstractCartSubFragment.CART_SUBSECTION_DELIVERY:
			// ** top tab update
			topbarMyCart.setSelected(false);
			topbarDelivery.setSelected(true);
			topbarPayment.setSelected(false);
			topBarBAMyCart.setSelected(false);
			topBarBAPayment.setSelected(false);
			currentSubSection=section;
			break;
		case AbstractCartSubFragment.CART_SUBSECTION_PAYMENT:
			// ** top tab update
			topbarMyCart.setSelected(false);
			topbarDelivery.setSelected(false);
			topbarPayment.setSelected(true);
			topBarBAMyCart.setSelected(false);
			topBarBAPayment.setSelected(false);
			currentSubSection=section;
			break;
		case AbstractCartSubFragment.CART_SUBSECTION_BA_PAYMENT:
			topbarMyCart.setSelected(false);
			topbarDelivery.setSelected(false);
			topBarBAPayment.setSelected(false);
			topBarBAMyCart.setSelected(false);
			topBarBAPayment.setSelected(true);
		    currentSubSection=section;
			
		default:
			break;
		}
	}

	
	
}
