/*
 * Shows the details of one invoice handed over from the purchase history list. newInstance stores
 * the invoice as a Serializable under the key "data" in the fragment arguments, and onCreateView
 * reads it back before attaching the adapter. Row 0 of the list shows delivery, coupon and member
 * point details, and each later row shows one invoice item. The fragment must be built through
 * newInstance, because onCreateView expects that argument to be present.
 */
package com.torrenor.hk.content.member;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torrenor.hk.Logger;
import com.torrenor.hk.R;
import com.torrenor.hk.object.jsonbean.fw.Invoice;
import com.torrenor.hk.object.jsonbean.fw.InvoiceItem;

public class MemberPurchaseHistoryTableOrderFragment extends AbstractMemberFragment
{
    ListView detailsListView;
    Invoice invoice;

    /**
     * The context is not used. Passing the invoice through arguments keeps it available when the
     * framework recreates the fragment.
     */
    public static Fragment newInstance(Context context, Invoice data)
    {
        Fragment f = new MemberPurchaseHistoryTableOrderFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", data);
        f.setArguments(bundle);
        return f;
    }

    @Override
    protected int getSection() {
        // Same section value as the purchase history list screen.
        return 5559;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.member_purchasehistory_order, null);
        Logger.logScreen(getActivity(), "Purchase Detail Screen");
        // Read before the adapter is attached, because the adapter's getCount and getView read
        // this field.
        invoice = (Invoice) getArguments().getSerializable("data");
        detailsListView = (ListView) root.findViewById(R.id.member_purchasehistory_order_listview);
        detailsListView.setAdapter(new purchasehistory_orderAdapter());

        return root;
    }


    /**
     * Holds no data of its own and reads the enclosing fragment's invoice on every call.
     */
    private class purchasehistory_orderAdapter extends BaseAdapter
    {

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        public purchasehistory_orderAdapter()
        {
        }

        // One delivery info row followed by one row per invoice item
        @Override
        public int getCount()
        {
            // An invoice with three items gives 4: the info row at position 0 plus rows 1 to 3.
            return invoice.itemList.size() + 1;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;
            // Position 0 uses the delivery info layout; every other position uses the item layout.
            if (position == 0)
            {
                view = inflater.inflate(R.layout.member_purchasehistory_order_item_deliveryinfo, null);

                TextView couponUsed = (TextView) view.findViewById(R.id.member_purchasehistory_order_couponused);
                TextView receiver = (TextView) view.findViewById(R.id.member_purchasehistory_order_receiver);
                TextView contactNo = (TextView) view.findViewById(R.id.member_purchasehistory_order_contactno);
                TextView shippingDatetime = (TextView) view.findViewById(R.id.member_purchasehistory_order_shippingdatetime);
                TextView shippingAddress = (TextView) view.findViewById(R.id.member_purchasehistory_order_shippingaddress);
                TextView nmoneyUsed = (TextView) view.findViewById(R.id.member_purchasehistory_order_nmoney_used);
                TextView nmoneyEarn = (TextView) view.findViewById(R.id.member_purchasehistory_order_nmoney_earn);

                couponUsed.setText(invoice.usedCouponDesc);
                receiver.setText(invoice.deliveryTo);
                contactNo.setText(invoice.deliveryPhone);
                shippingDatetime.setText(invoice.deliveryDateTime);
                shippingAddress.setText(invoice.deliveryAddr);
                // Member points are shown with an "N$" prefix, so a value of 20 shows as "N$20".
                nmoneyUsed.setText("N$" + invoice.memberPointUsed);
                nmoneyEarn.setText("N$" + invoice.memberPointGained);
            } else {
                view = inflater.inflate(R.layout.member_purchasehistory_order_item, null);

                // Subtracting one skips the info row: position 1 maps to item 0, and the last
                // position, count minus one, maps to the last item.
                final InvoiceItem invoiceItem = invoice.itemList.get(position-1);

                TextView product = (TextView) view.findViewById(R.id.member_purchasehistory_order_product);
                TextView price = (TextView) view.findViewById(R.id.member_purchasehistory_order_price);
                TextView quantity = (TextView) view.findViewById(R.id.member_purchasehistory_order_quantity);
                TextView extraCharge = (TextView) view.findViewById(R.id.member_purchasehistory_order_extracharge);
                TextView status = (TextView) view.findViewById(R.id.member_purchasehistory_order_status);

                product.setText(invoiceItem.name);
                price.setText("$" + invoiceItem.unitPrice);
                // The concatenation produces a String, so setText(CharSequence) is called rather
                // than setText(int), which takes a resource id.
                quantity.setText(invoiceItem.qty+"");
                // The extra charge column shows the item's subtotal, the same field the list
                // screen adds up into the bill price.
                extraCharge.setText("$" + invoiceItem.subtotal);
                status.setText(invoiceItem.status);
            }

            return view;
        }
    }
}
