/*
 * First step of the BA flow: takes a phone number and asks the server for a checkout preview of
 * the current items. The items come from a preview response passed in through the arguments
 * bundle. On confirm they are reduced to product, packing and quantity and sent with the typed
 * number to CheckoutShoppingCartPreview_ProductListOnly. A successful reply replaces this step
 * with CartBAPaymentPriceFragment, carrying the new response forward.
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

public class CartBAPaymentTelFragment extends AbstractCartSubFragment {
	CheckoutShoppingCartResponse previewResponse;
	EditText telET;
	TextView back, confirm;

	@Override
	protected int getSection() {
		return CART_SUBSECTION_BA_PAYMENT;
	}

	public static Fragment newInstance(Context context, CheckoutShoppingCartResponse previewResponse) {
		CartBAPaymentTelFragment f = new CartBAPaymentTelFragment();

		Bundle b = new Bundle();
		b.putSerializable("previewResponse", previewResponse);
		f.setArguments(b);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.cart_ba_tel, null);

		// Logged each time the view is created, including when it is rebuilt.
		Logger.logScreen(getActivity(), "BA Payment Screen");

		previewResponse = (CheckoutShoppingCartResponse) getArguments().getSerializable("previewResponse");
		telET = (EditText) root.findViewById(R.id.cart_ba_payment_tel);
		back = (TextView) root.findViewById(R.id.cart_ba_payment_back);
		confirm = (TextView) root.findViewById(R.id.cart_ba_payment_confirm);

		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				previewPayment();
			}
		});

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back finishes the whole cart activity.
				getActivity().finish();
			}
		});

		return root;
	}

	private void previewPayment() {
		List<ShoppingCartItemDetails> previewResponseCart = previewResponse.item_details_list;
		List<CartObject> cartToRequest = new ArrayList<CartObject>();
		// Same reduction as in the reference step: only the two ids and the quantity are sent, and
		// any prices in the earlier response are dropped.
		for (ShoppingCartItemDetails responseCartItem : previewResponseCart) {
			CartObject cartObj = new CartObject();
			cartObj.PackingId = responseCartItem.PackingId;
			cartObj.ProductId = responseCartItem.ProductId;
			cartObj.qty = responseCartItem.qty;
			cartToRequest.add(cartObj);
		}

		FWAPIService.CheckoutShoppingCartPreview_ProductListOnly(this, new APIService.APICallback() {

			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
				// This local shadows the field: the new server response, not the one received in
				// the arguments, goes to the price step.
				CheckoutShoppingCartResponse previewResponse = (CheckoutShoppingCartResponse) responseObject;
				closeLoadingDialog();
				Fragment mCartBAPaymentPriceFragment= CartBAPaymentPriceFragment.newInstance(getActivity(), previewResponse);
				FragmentHelper.changeSubSection(getParentFragment(), mCartBAPaymentPriceFragment);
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

		}, cartToRequest, telET.getText().toString());
	}
}
