/*
 * Lists a member's invoices between two dates and lets the member cancel or re-pay invoices whose
 * status text matches a set string resource. onCreateView sets up two date spinners that default
 * to one year ago through today, checks each pick against the other date and the current date, and
 * loads the list at once and again on each search tap. Every server call goes through FWAPIService
 * with a callback that shows a loading dialog on start and closes it on every outcome. A
 * successful load builds a new PurchaseHistoryAdapter, which draws the rows and opens an order
 * detail fragment when a row is tapped. A successful cancel reloads the list, and so does each
 * retry response that does not go on to payment.
 */
package com.torrenor.hk.content.member;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrenor.hk.AbstractContentFragmentActivity;
import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.Logger;
import com.torrenor.hk.R;
import com.torrenor.hk.helper.http.APIService;
import com.torrenor.hk.helper.http.FWAPIService;
import com.torrenor.hk.helper.utils.CalendarUtil;
import com.torrenor.hk.helper.view.MTELDateSpinner;
import com.torrenor.hk.object.jsonbean.fw.Invoice;
import com.torrenor.hk.object.jsonbean.fw.InvoiceItem;
import com.torrenor.hk.object.jsonbean.fw.RetryPaypalResponse;

import java.util.Calendar;
import java.util.List;

public class MemberPurchaseHistoryTableFragment extends AbstractMemberFragment {

    ListView purchaseHistoryListView;
    MTELDateSpinner fromSpinner;
    MTELDateSpinner toSpinner;
    ImageView searchButton;

    /**
     * The context argument is not used and no arguments are set, so the date range always starts
     * from the defaults chosen in onCreateView.
     */
    public static Fragment newInstance(Context context) {
        return new MemberPurchaseHistoryTableFragment();
    }

    @Override
    protected int getSection() {
        // Returns 5559, the same section value as the order detail fragment.
        return 5559;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.member_purchasehistory_table, null);
        Logger.logScreen(getActivity(), "Purchase Table Screen");
        fromSpinner = (MTELDateSpinner) root.findViewById(R.id.member_purchasehistory_filter_from);
        toSpinner = (MTELDateSpinner) root.findViewById(R.id.member_purchasehistory_filter_to);
        searchButton = (ImageView) root.findViewById(R.id.member_purchasehistory_filter_search);

        // add(YEAR, -1) clamps the day when it has to, so on 29 February the default start becomes
        // 28 February of the year before, and the end is now.
        Calendar from = Calendar.getInstance();
        from.add(Calendar.YEAR,-1);
        fromSpinner.setDate(from);
        toSpinner.setDate(Calendar.getInstance());

        // Loads once with the default range, so the list fills without the user having to tap
        // search.
        getPurchaseHistory(fromSpinner.getDate(), toSpinner.getDate());

        // Returning false rejects the pick and shows an alert; returning true accepts it.
        toSpinner.setMTELSpinnerDateSelectedListener(new MTELDateSpinner.MTELSpinnerDateSelectedListener() {
            @Override
            public boolean onDateSelected(MTELDateSpinner spinner, int year, int monthOfYear, int dayOfMonth) {

                // The end date may not be in the future or earlier than the start date. The start
                // is read before cal is built, so picking the start's own date is not earlier.
                Calendar start = fromSpinner.getDate();
                // set() replaces only the year, month and day, so cal keeps the current time of
                // day. Because now is taken after cal, choosing today passes the "after now"
                // check, while choosing tomorrow fails it.
                Calendar cal = Calendar.getInstance();
                cal.set(year, monthOfYear, dayOfMonth);
                Calendar now = Calendar.getInstance();
                if (cal.after(now) || cal.before(start)) {
                    alert(getString(R.string.member_purchasehistory_order_date_incorrect));
                    return false;
                }
                return true;
            }
        });

        // Only the upper bound is checked here. A start later than the end date is rejected, and
        // any earlier start, however far back, is accepted.
        fromSpinner.setMTELSpinnerDateSelectedListener(new MTELDateSpinner.MTELSpinnerDateSelectedListener() {
            @Override
            public boolean onDateSelected(MTELDateSpinner spinner, int year, int monthOfYear, int dayOfMonth) {

                Calendar cal = Calendar.getInstance();
                cal.set(year, monthOfYear, dayOfMonth);
                Calendar now = Calendar.getInstance();
                if (cal.after(toSpinner.getDate())) {
                    alert(getString(R.string.member_purchasehistory_order_date_incorrect));
                    return false;
                }
                return true;
            }
        });

        // Each tap reads both spinners again, so dates picked since the last load are used only
        // after search is tapped.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPurchaseHistory(fromSpinner.getDate(), toSpinner.getDate());
            }
        });
        purchaseHistoryListView = (ListView) root.findViewById(R.id.member_purchasehistory_listview);

        return root;
    }

    /**
     * Holds the list from one response. A reload replaces the whole adapter rather than updating
     * it, and the same object is also set as the list's item click listener.
     */
    private class PurchaseHistoryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        List<Invoice> mInvoiceList;

        public PurchaseHistoryAdapter(List<Invoice> list) {
            mInvoiceList = list;
        }

        @Override
        public int getCount() {
            // An empty response list gives a count of zero, so no rows are shown.
            return mInvoiceList.size();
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

            View view = inflater.inflate(R.layout.member_purchasehistory_table_item, null);

            TextView purchaseDate = (TextView) view.findViewById(R.id.member_purchasehistory_purchasedate);
            TextView billNo = (TextView) view.findViewById(R.id.member_purchasehistory_billno);
            TextView billPrice = (TextView) view.findViewById(R.id.member_purchasehistory_billprice);
            TextView status = (TextView) view.findViewById(R.id.member_purchasehistory_status);
            TextView shippingDate = (TextView) view.findViewById(R.id.member_purchasehistory_shippingdate);
            TextView cancel = (TextView) view.findViewById(R.id.member_purchasehistory_cancel);
            TextView paynow = (TextView) view.findViewById(R.id.member_purchasehistory_paynow);

            final Invoice invoice = mInvoiceList.get(position);

            purchaseDate.setText(CalendarUtil.formatStringDate(invoice.date));
            billNo.setText(invoice.invoiceNo);

            // The bill price is the sum of the item subtotals rather than a field on the invoice.
            // Because total is an int, subtotals of 120 and 35 show as "$155" with no decimals.
            int total = 0;
            for (InvoiceItem item: invoice.itemList) {
                total += item.subtotal;
            }
            billPrice.setText("$"+total);
            status.setText(invoice.statusDesc);
            shippingDate.setText(invoice.deliveryDateTime);

            // Cancel and pay-now appear only when the status description equals this string.
            // Otherwise they are made INVISIBLE, which keeps their space in the row layout.
            if (invoice.statusDesc.equals(getString(R.string.member_purchasehistory_cancel_comapre))) {
                cancel.setVisibility(View.VISIBLE);
                // Cancelling asks for confirmation first. Only the positive button calls
                // cancelPayment; the negative button just closes the dialog.
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.logEvent(getActivity(), "Order_detail", "Order_cancel", null);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.member_purchasehistory_confirmcancel))
                                .setPositiveButton(getActivity().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        cancelPayment(invoice.invoiceNo);
                                    }
                                })
                                .setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                })
                                .create()
                                .show();
                    }
                });

                paynow.setVisibility(View.VISIBLE);
                // Pay-now calls retryPayment with no local confirmation. Any prompt comes from the
                // server's warning message in the response.
                paynow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.logEvent(getActivity(), "Order_detail", "Order_repay", null);
                        retryPayment(invoice.invoiceNo);
                    }
                });
            } else {
                cancel.setVisibility(View.INVISIBLE);
                paynow.setVisibility(View.INVISIBLE);
            }

            return view;
        }

        /**
         * Opens the detail screen for the tapped invoice as a child fragment. The invoice goes
         * into that fragment's arguments through newInstance.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Invoice invoice = mInvoiceList.get(position);
            Logger.logEvent(getActivity(), "Order_detail", "Click_content_orderdetail", null);
            Fragment mMemberPurchaseHistoryTableOrderFragment = MemberPurchaseHistoryTableOrderFragment.newInstance(getActivity(), invoice);
            FragmentHelper.startChildFragment(getActivity(), mMemberPurchaseHistoryTableOrderFragment);
        }
    }

    /**
     * Both dates are formatted by CalendarUtil.formatStringDate before they are sent. On error the
     * current adapter stays in place, so the earlier rows remain on screen under the alert.
     */
    private void getPurchaseHistory(Calendar from, Calendar to) {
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
            public void onErrorReturned(int errorCode, String errorMessage) {
                closeLoadingDialog();
                alert(errorMessage);
            }

            @Override
            public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
                closeLoadingDialog();
                List<Invoice> list = (List<Invoice>) responseObject;
                PurchaseHistoryAdapter adapter = new PurchaseHistoryAdapter(list);
                // Attaching a fresh adapter and click listener on every success makes taps use the
                // newly loaded list.
                purchaseHistoryListView.setAdapter(adapter);
                purchaseHistoryListView.setOnItemClickListener(adapter);
            }
        }, CalendarUtil.formatStringDate(from), CalendarUtil.formatStringDate(to));
    }

    /**
     * On success the list reloads with the spinners' current dates. These can differ from the
     * dates of the last load if the user changed a spinner without tapping search.
     */
    private void cancelPayment(String orderNo) {
        FWAPIService.CancelPayment(this, new APIService.APICallback() {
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
            public void onErrorReturned(int errorCode, String errorMessage) {
                closeLoadingDialog();
                alert(errorMessage);
            }

            @Override
            public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
                closeLoadingDialog();
                getPurchaseHistory(fromSpinner.getDate(), toSpinner.getDate());
            }
        }, orderNo);
    }

    /**
     * The success path decides among going straight to payment, asking first, or alerting and
     * reloading, based on is_invoice_updated, can_proceed_paypal and warning_msg.
     */
    private void retryPayment(String orderNo) {
        FWAPIService.RetryPaypal(this, new APIService.APICallback() {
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
            public void onErrorReturned(int errorCode, String errorMessage) {
                closeLoadingDialog();
                alert(errorMessage);
            }

            @Override
            public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
                closeLoadingDialog();
                final RetryPaypalResponse retryResponse = (RetryPaypalResponse) responseObject;
                // When the invoice was updated and payment may proceed, a non-empty warning_msg is
                // shown as a confirm dialog before payment. Without a warning, payment resumes at
                // once.
                if (retryResponse.is_invoice_updated) {
                    if (retryResponse.can_proceed_paypal) {
                        // A null or empty warning_msg counts as no warning.
                        if (retryResponse.warning_msg != null && !retryResponse.warning_msg.equals("")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(retryResponse.warning_msg)
                                    .setPositiveButton(getActivity().getString(R.string.member_purchasehistory_confirmpaynow), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            resumePayment(retryResponse.paypal_url);
                                        }
                                    })
                                    .setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            // Declining the warning reloads the list so the row
                                            // shows the updated invoice.
                                            getPurchaseHistory(fromSpinner.getDate(), toSpinner.getDate());
                                        }
                                    })
                                    .create()
                                    .show();
                        } else {
                            resumePayment(retryResponse.paypal_url);
                        }
                    } else {
                        // Payment cannot proceed: the server's warning is shown if it has one,
                        // otherwise the default pay-now warning.
                        if (retryResponse.warning_msg != null && !retryResponse.warning_msg.equals("")) {
                            alert(retryResponse.warning_msg);
                        } else {
                            alert(getString(R.string.member_purchasehistory_paynow_default_warning));
                        }
                        // Reloads after the alert so the row reflects the invoice's current state
                        // on the server.
                        getPurchaseHistory(fromSpinner.getDate(), toSpinner.getDate());
                    }
                } else {
                    // When the invoice was not updated and payment may proceed, any warning_msg is
                    // ignored and payment resumes directly.
                    if (retryResponse.can_proceed_paypal) {
                        resumePayment(retryResponse.paypal_url);
                    } else {
                        // Same fallback as the updated case: the server warning if present,
                        // otherwise the default text, then a reload.
                        if (retryResponse.warning_msg != null && !retryResponse.warning_msg.equals("")) {
                            alert(retryResponse.warning_msg);
                        } else {
                            alert(getString(R.string.member_purchasehistory_paynow_default_warning));
                        }
                        getPurchaseHistory(fromSpinner.getDate(), toSpinner.getDate());
                    }
                }
            }
        }, orderNo);
    }

    /**
     * The host activity must be an AbstractContentFragmentActivity or the cast throws. A non-empty
     * URL is passed to its gotoSection with section 5565. A null or empty URL shows an error and
     * reloads the list.
     */
    private void resumePayment(String paypalUrl) {
        if (paypalUrl != null && !paypalUrl.equals("")) {
            ((AbstractContentFragmentActivity)getActivity()).gotoSection(5565, paypalUrl);
        } else {
            alert(getString(R.string.member_purchasehistory_paynow_error));
            getPurchaseHistory(fromSpinner.getDate(), toSpinner.getDate());
        }
    }

}
