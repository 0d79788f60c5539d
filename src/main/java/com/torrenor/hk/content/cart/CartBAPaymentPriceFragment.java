/*
 * Second step of the BA flow: lists the items of a checkout preview response with brand, names,
 * unit, quantity and subtotal. The response arrives serialized in the arguments bundle and is read
 * in onCreateView. Tapping toRef passes the same response object on to
 * CartBAPaymentReferenceFragment, which needs its item list, total and phone number for the final
 * checkout, while cancel leaves the cart entirely.
 */
package com.torrenor.hk.content.cart;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.TorrenorUtils;
import com.torrenor.hk.R;
import com.torrenor.hk.object.jsonbean.fw.CheckoutShoppingCartResponse;
import com.torrenor.hk.object.jsonbean.fw.ShoppingCartItemDetails;
import com.torrenor.hk.object.jsonbean.mtel.PackingObject;

import java.util.List;

public class CartBAPaymentPriceFragment extends AbstractCartSubFragment {
	/**
	 * Handed unchanged to the reference step, so that step checks out exactly the items shown
	 * here.
	 */
	CheckoutShoppingCartResponse previewResponse;
	ListView listView;
	TextView cancel, toRef;

	@Override
	protected int getSection() {
		// All three BA steps return this same code, so the parent keeps one section UI across the
		// tel, price and reference screens.
		return CART_SUBSECTION_BA_PAYMENT;
	}

	public static Fragment newInstance(Context context, CheckoutShoppingCartResponse previewResponse) {
		CartBAPaymentPriceFragment f = new CartBAPaymentPriceFragment();

		Bundle b = new Bundle();
		b.putSerializable("previewResponse", previewResponse);
		f.setArguments(b);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.cart_ba_price, null);

		previewResponse = (CheckoutShoppingCartResponse) getArguments().getSerializable("previewResponse");
		listView = (ListView) root.findViewById(R.id.cart_ba_payment_listview);
		cancel = (TextView) root.findViewById(R.id.cart_ba_payment_cancel);
		toRef = (TextView) root.findViewById(R.id.cart_ba_payment_ref);
		
		toRef.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment mCartBAPaymentReferenceFragment = CartBAPaymentReferenceFragment.newInstance(getActivity(), previewResponse);
				FragmentHelper.changeSubSection(getParentFragment(), mCartBAPaymentReferenceFragment);
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel ends the whole cart activity, not just this step.
				getActivity().finish();
			}
		});

		List<ShoppingCartItemDetails> previewResponseCart = previewResponse.item_details_list;
		listView.setAdapter(new CartPreviewAdapter(previewResponseCart));

		return root;
	}

	private class CartPreviewAdapter extends BaseAdapter {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		List<ShoppingCartItemDetails> mShoppingCartItemDetailsList;

		public CartPreviewAdapter(List<ShoppingCartItemDetails> list) {
			mShoppingCartItemDetailsList = list;
		}

		@Override
		public int getCount() {
			return mShoppingCartItemDetailsList.size();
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
			// A new row view is inflated on every call; convertView is not reused.
			View view = inflater.inflate(R.layout.cart_ba_price_item, null);
			ShoppingCartItemDetails data = mShoppingCartItemDetailsList.get(position);

			final TextView brand = (TextView) view.findViewById(R.id.cart_ba_payment_brand);
			final TextView productName = (TextView) view.findViewById(R.id.cart_ba_payment_productname);
			final TextView volume = (TextView) view.findViewById(R.id.cart_ba_payment_volume);
			final TextView quantity = (TextView) view.findViewById(R.id.cart_ba_payment_quantity);
			final TextView price = (TextView) view.findViewById(R.id.cart_ba_payment_price);

			// Brand, names and unit come from the packing looked up by the item's product and
			// packing ids, while quantity and price come from the preview response itself.
			PackingObject packing = TorrenorUtils.findPacking(getActivity(), data.ProductId, data.PackingId);
			brand.setText(packing.product_brand_id);
			// The _en name sits above the plain name, separated by a newline.
			productName.setText(packing.product_packing_detail_name_en + "\n" + packing.product_packing_detail_name);
			volume.setText(packing.unit);
			quantity.setText(data.qty + "");
			// The line's final subtotal is shown after a literal HK$ prefix, in the field's
			// default string form.
			price.setText("HK$" + data.amt_subtotal_final);
			
			return view;
		}

	}

}
