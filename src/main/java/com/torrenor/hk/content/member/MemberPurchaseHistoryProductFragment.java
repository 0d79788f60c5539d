/*
 * Lists the member's purchased products, one row per invoice item, each with add-to-cart and
 * buy-now buttons. onCreateView sends the purchase history request. On success every Invoice's
 * itemList is flattened into AdapterItems that carry the invoice date, and a new
 * PurchaseHistoryAdapter is set on the list view. Each row shows a brand background and thumbnail
 * loaded by URL, the formatted date, names, unit and price. Both buttons add the item's product
 * and packing to the cart through CartManager and refresh the activity's cart count; buy now then
 * switches the activity to another section.
 */
package com.torrenor.hk.content.member;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.torrenor.hk.AbstractContentFragmentActivity;
import com.torrenor.hk.CacheManager;
import com.torrenor.hk.Logger;
import com.torrenor.hk.R;
import com.torrenor.hk.content.cart.CartManager;
import com.torrenor.hk.helper.http.APIService;
import com.torrenor.hk.helper.http.FWAPIService;
import com.torrenor.hk.helper.utils.CalendarUtil;
import com.torrenor.hk.object.jsonbean.fw.Invoice;
import com.torrenor.hk.object.jsonbean.fw.InvoiceItem;
import com.torrenor.hk.object.jsonbean.mtel.ProductBrandObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MemberPurchaseHistoryProductFragment extends AbstractMemberFragment {

    ListView purchaseHistoryListView;

    /**
     * Returns a new fragment with no arguments; the history is fetched when its view is created.
     */
    public static Fragment newInstance(Context context) {

        return new MemberPurchaseHistoryProductFragment();

    }

    @Override
    protected int getSection() {
        return 5558;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(
                R.layout.member_purchasehistory_product, null);

        Logger.logScreen(getActivity(), "Purchase History Screen");
        purchaseHistoryListView =
            (ListView) root.findViewById(R.id.member_purchasehistory_product_listview);
        // The request goes out on every view creation, and each success replaces the list's
        // adapter with a new one.
        getPurchaseHistory();
        return root;
    }

    private void getPurchaseHistory() {

        FWAPIService.GetPurchaseHistory(this, new APIService.APICallback() {

            @Override
            public void onStart() {

                showLoadingDialog();
            }

            @Override
            public void onNetworkError() {

                closeLoadingDialog();
                alert(getString(R.string.network_error));
            }

            @Override
            public void onErrorReturned(int errorCode,
                                        String errorMessage) {

                closeLoadingDialog();
                alert(errorMessage);
            }

            @Override
            public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {

                closeLoadingDialog();
                // The response is cast without a check to a list of Invoice. Flattening keeps
                // invoice order and, within each invoice, item order. Example: two invoices with 2
                // and 1 items give 3 rows, and the first two rows carry the first invoice's date.
                List<Invoice> originalList = (List<Invoice>) responseObject;

                // One list row per invoice item, carrying its invoice date
                List<AdapterItem> adapterList = new ArrayList<AdapterItem>();

                for (Invoice invoice : originalList) {
                    for (InvoiceItem item : invoice.itemList) {
                        AdapterItem newItem = new AdapterItem();
                        newItem.date = invoice.date;
                        newItem.invoiceItem = item;
                        adapterList.add(newItem);
                    }
                }

                // A new adapter is built each time instead of updating the old one, so the list
                // always shows exactly the latest response.
                PurchaseHistoryAdapter adapter = new PurchaseHistoryAdapter(adapterList);
                purchaseHistoryListView.setAdapter(adapter);

            }


        }, "", "");

    }

    /**
     * Pairs one invoice item with its invoice's date string so each row can show when it was
     * bought.
     */
    public class AdapterItem {
        String date;
        InvoiceItem invoiceItem;
    }


    // Adapter
    class PurchaseHistoryAdapter extends BaseAdapter {

        List<AdapterItem> mList;
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        /**
         * The list is kept as given, and getCount reads its size directly.
         */
        public PurchaseHistoryAdapter(List<AdapterItem> list) {
            mList = list;

        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {

            return null;
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        /**
         * Holds the row's child views and is stored as the row's tag, so recycled rows reuse them
         * without findViewById.
         */
        class ViewHolder {
            ImageView image;
            TextView date;
            TextView brandname;
            TextView productname_tc;
            TextView productname_en;
            TextView volume;
            TextView price;
            RelativeLayout addCart;
            RelativeLayout buynow;
            ImageView background;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            // A null convertView means there is no row to recycle, so the row is inflated and its
            // holder built. Otherwise the holder stored in the tag is reused.
            if (convertView == null) {
                convertView =
                    inflater.inflate(R.layout.member_purchasehistory_product_item, null);
                viewHolder = new ViewHolder();

                viewHolder.image =
                    (ImageView) convertView
                            .findViewById(R.id.member_purchasehistory_product_image);

                viewHolder.date =
                    (TextView) convertView
                            .findViewById(R.id.member_purchasehistory_product_date);
                viewHolder.brandname =
                    (TextView) convertView
                            .findViewById(R.id.member_purchasehistory_product_brandname);
                viewHolder.productname_en =
                    (TextView) convertView
                            .findViewById(R.id.member_purchasehistory_product_productname_en);
                viewHolder.productname_tc =
                    (TextView) convertView
                            .findViewById(R.id.member_purchasehistory_product_productname_tc);
                viewHolder.volume =
                    (TextView) convertView
                            .findViewById(R.id.member_purchasehistory_product_volume);
                viewHolder.price =
                    (TextView) convertView
                            .findViewById(R.id.member_purchasehistory_product_price);
                viewHolder.addCart =
                    (RelativeLayout) convertView.findViewById(R.id.member_purchasehistory_addcart);
                viewHolder.buynow =
                    (RelativeLayout) convertView.findViewById(R.id.member_purchasehistory_buynow);
                viewHolder.background =
                    (ImageView) convertView
                            .findViewById(R.id.member_purchasehistory_product_background);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }


            final AdapterItem item = mList.get(position);

            // The background comes from the cached brand. When CacheManager has no such brand,
            // the background is cleared, so a recycled row does not keep the previous brand's.
            ProductBrandObject brand =
                CacheManager.getProductBrandById(getActivity(), item.invoiceItem.productBrandId);
            if (brand != null) {
                UrlImageViewHelper.setUrlDrawable(viewHolder.background, brand.purchaseHistoryImageUrl);
            } else {
                UrlImageViewHelper.setUrlDrawable(viewHolder.background, null);
            }


            // Row image from the item's thumbnail URL. Set on every call, so a recycled row
            // replaces its earlier image.
            UrlImageViewHelper.setUrlDrawable(viewHolder.image, item.invoiceItem.thumbnail);

            // The date string is parsed by CalendarUtil.fromTorreNorFormat, then shown as day,
            // abbreviated month and four-digit year. Locale.ENGLISH keeps the month names English
            // on any device.
            Calendar cal = CalendarUtil.fromTorreNorFormat(item.date);
            Date date = cal.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);

            // Example: a parsed date of the 5th day of the third month of some year shows as "05
            // Mar" followed by the four-digit year.
            viewHolder.date.setText(sdf.format(date));
            viewHolder.brandname.setText(item.invoiceItem.productBrandName);
            viewHolder.productname_en.setText(item.invoiceItem.nameEng);
            viewHolder.productname_tc.setText(item.invoiceItem.name);
            viewHolder.volume.setText(item.invoiceItem.unitName);
            // HK$ is prefixed to the text form of unitPrice with no further formatting.
            viewHolder.price.setText("HK$" + item.invoiceItem.unitPrice);

            // Listeners are set on every getView call and capture the final item, so a recycled
            // row's buttons act on the item at its current position.
            viewHolder.addCart.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Logger.logEvent(getActivity(), "History", "Order_addcart_home", item.invoiceItem.productBrandId);
                    // The cart gets the product and packing ids. The activity's cart count is
                    // refreshed right after, so the badge matches CartManager.
                    CartManager.addProductToCart(getActivity(), item.invoiceItem.product_id,
                            item.invoiceItem.packing_id);
                    ((AbstractContentFragmentActivity) getActivity()).updateCartNum();
                    alert(getString(R.string.added_to_cart));
                }

            });
            // Adds the same product and packing as the add-to-cart button and refreshes the cart
            // count. It then asks the activity to go to section 5565 with a null argument, and
            // unlike add-to-cart it shows no alert.
            viewHolder.buynow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Logger.logEvent(getActivity(), "History", "Order_checkout_home", item.invoiceItem.productBrandId);
                    CartManager.addProductToCart(getActivity(), item.invoiceItem.product_id,
                            item.invoiceItem.packing_id);
                    ((AbstractContentFragmentActivity) getActivity()).updateCartNum();

                    ((AbstractContentFragmentActivity) getActivity())
                            .gotoSection(5565,
                                    null);
                }

            });


            return convertView;
        }

    }

}
