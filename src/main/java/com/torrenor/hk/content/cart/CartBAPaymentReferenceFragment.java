/*
 * Last step of the BA flow: collects a reference string and submits the order. On confirm it
 * rebuilds the request cart from the preview response's items and calls CheckoutShoppingCartBA
 * with those items, the preview total, the preview's phone number and the typed reference. Success
 * moves the parent to CartThankyouFragment with the invoice reference number; an error or network
 * failure keeps this screen and shows an alert.
 */
package com.torrenor.hk.content.cart;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.Logger;
import com.torrenor.hk.R;
import com.torrenor.hk.helper.http.APIService;
import com.torrenor.hk.helper.http.FWAPIService;
import com.torrenor.hk.object.jsonbean.fw.CheckoutShoppingCartResponse;
import com.torrenor.hk.object.jsonbean.fw.ShoppingCartItemDetails;

import java.util.ArrayList;
import java.util.List;

public class CartBAPaymentReferenceFragment extends AbstractCartSubFragment {
	/**
	 * Preview response from the price step; it supplies the items, total and phone number, none of
	 * which are entered again here.
	 */
	CheckoutShoppingCartResponse previewResponse;
	EditText refET;
	TextView back, confirm;

	@Override
	protected int getSection() {
		return CART_SUBSECTION_BA_PAYMENT;
	}

	public static Fragment newInstance(Context context, CheckoutShoppingCartResponse previewResponse) {
		CartBAPaymentReferenceFragment f = new CartBAPaymentReferenceFragment();

		Bundle b = new Bundle();
		b.putSerializable("previewResponse", previewResponse);
		f.setArguments(b);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.cart_ba_reference, null);

		previewResponse = (CheckoutShoppingCartResponse) getArguments().getSerializable("previewResponse");
		refET = (EditText) root.findViewById(R.id.cart_ba_payment_ref);
		back = (TextView) root.findViewById(R.id.cart_ba_payment_back);
		confirm = (TextView) root.findViewById(R.id.cart_ba_payment_confirm);

		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkoutBAShoppingCart();
			}
		});

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back closes the cart activity rather than returning to the price step.
				getActivity().finish();
			}
		});

		return root;
	}

	private void checkoutBAShoppingCart() {
		List<ShoppingCartItemDetails> previewResponseCart = previewResponse.item_details_list;
		List<CartObject> cartToRequest = new ArrayList<CartObject>();
		// Only PackingId, ProductId and qty are copied per item, so a line of 2 units becomes a
		// CartObject with those two ids and qty 2; the amount to pay travels separately as the
		// preview total.
		for (ShoppingCartItemDetails responseCartItem : previewResponseCart) {
			CartObject cartObj = new CartObject();
			cartObj.PackingId = responseCartItem.PackingId;
			cartObj.ProductId = responseCartItem.ProductId;
			cartObj.qty = responseCartItem.qty;
			cartToRequest.add(cartObj);
		}

		FWAPIService.CheckoutShoppingCartBA(this, new APIService.APICallback() {

			@Override
			public void onStart() {
				// Each of the three result callbacks closes this dialog, so any new outcome path
				// must close it too.
				showLoadingDialog();
			}

			@Override
			public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
				CheckoutShoppingCartResponse checkoutResponse = (CheckoutShoppingCartResponse) responseObject;
				Logger.logEvent(getActivity(), "Cart_BA", "Order_success",  null);
				closeLoadingDialog();
				// The thank-you step receives only the invoice reference number, not the whole
				// response.
				Fragment mCartThankyouFragment = CartThankyouFragment.newInstance(getActivity(), checkoutResponse.invoice_reference_number);
				FragmentHelper.changeSubSection(getParentFragment(), mCartThankyouFragment);
			}

			@Override
			public void onErrorReturned(int errorCode, String errorMessage) {
				closeLoadingDialog();
				alert(errorMessage);
			}

			@Override
			public void onNetworkError() {
				closeLoadingDialog();
				alert(getString(R.string.network_error));
			}

		}, cartToRequest, previewResponse.total_to_be_paid, previewResponse.phone_mobile_local_number, refET.getText().toString());
	}

}
