/*
 * Shows the thank-you screen for a normal checkout with the invoice number, clears the cart, and
 * lets the user leave the hosting activity in one of two ways. Unlike the staff screen, it does no
 * product list renewal, so both buttons respond at once.
 */
package com.torrenor.hk.content.cart;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrenor.hk.R;

public class CartThankyouFragment extends AbstractCartSubFragment {

	TextView thankyouText;
	TextView check;
	TextView shopping;
	String invoiceNumber;

	@Override
	protected int getSection() {
		return CART_SUBSECTION_THANKYOU;
	}
	
	public static Fragment newInstance(Context context, String invoiceNumber) {
		CartThankyouFragment f = new CartThankyouFragment();
		Bundle b = new Bundle();
		b.putString("invoiceNumber", invoiceNumber);
		f.setArguments(b);
		return f;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.cart_thankyou, null);
		invoiceNumber = getArguments().getString("invoiceNumber");
		
		thankyouText = (TextView)root.findViewById(R.id.cart_thankyou_text);
		check = (TextView)root.findViewById(R.id.cart_thankyou_check);
		shopping = (TextView)root.findViewById(R.id.cart_thankyou_shopping);

		thankyouText.setText(String.format(getString(R.string.cart_thankyou_text), invoiceNumber));
		
		CartManager.clearCart(getActivity());
		
		check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// The result code 5559 is set before finish, so the caller can tell this exit
				// apart from the shopping button, which finishes without setting a result.
				getActivity().setResult(5559);
				getActivity().finish();
				
			}
		});
		
		shopping.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		
		return root;

	}

}
