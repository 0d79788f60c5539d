/*
 * Shows the member's N dollar balance and a filterable history. On view creation, the date filters
 * are set to one year ago through now, the type filter is set to its first entry, and the
 * available bags are requested at once. Each bag becomes one row in currentLayout, and the total
 * goes into currentTextView. The search button reads both date spinners and the type index at
 * click time and calls getNMoneyHistory, which maps the index to a type code and puts a new
 * NMoneyAdapter on the list. Each date spinner's listener checks a picked date against today and
 * the other spinner, shows an alert and returns false when the range would be invalid.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torrenor.hk.Logger;
import com.torrenor.hk.R;
import com.torrenor.hk.helper.http.APIService;
import com.torrenor.hk.helper.http.FWAPIService;
import com.torrenor.hk.helper.utils.CalendarUtil;
import com.torrenor.hk.helper.view.MTELChoiceSpinner;
import com.torrenor.hk.helper.view.MTELDateSpinner;
import com.torrenor.hk.object.jsonbean.fw.NDollarBag;
import com.torrenor.hk.object.jsonbean.fw.NDollarInfo;
import com.torrenor.hk.object.jsonbean.fw.NDollarRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MemberNMoneyFragment extends AbstractMemberFragment {

    MTELChoiceSpinner typeSpinner;
    MTELDateSpinner fromSpinner, toSpinner;
    ImageView searchButton;
    ListView nmoneyListView;
    /**
     * Kept as a field because the balance callback inflates bag rows with it. It is assigned
     * before getAvailableNMoney is called.
     */
    LayoutInflater layoutInflater;
    LinearLayout currentLayout;
    TextView currentTextView;

    public static Fragment newInstance(Context context) {
        return new MemberNMoneyFragment();
    }

    @Override
    protected int getSection() {
        return 5560;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.member_nmoney, null);
        Logger.logScreen(getActivity(), "N Dollar Screen");
        nmoneyListView = (ListView) root.findViewById(R.id.member_nmoney_listview);
        fromSpinner = (MTELDateSpinner) root.findViewById(R.id.member_nmoney_filter_from);
        toSpinner = (MTELDateSpinner) root.findViewById(R.id.member_nmoney_filter_to);
        searchButton = (ImageView) root.findViewById(R.id.member_nmoney_filter_search);
        typeSpinner = (MTELChoiceSpinner) root.findViewById(R.id.member_nmoney_filter_type);
        currentLayout = (LinearLayout) root.findViewById(R.id.member_nmoney_table_current_layout);
        currentTextView = (TextView) root.findViewById(R.id.member_nmoney_table_current);

        // The start date is the current moment moved back one calendar year, with the same month,
        // day and time of day.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, -1);
        fromSpinner.setDate(cal);
        toSpinner.setDate(Calendar.getInstance());
        // The order of the entries in arrNMoneyChoice must match the index-to-code switch in
        // getNMoneyHistory.
        typeSpinner.setContentList(getActivity().getResources().getStringArray(R.array.arrNMoneyChoice));
        typeSpinner.setSelected(0);
        toSpinner.setMTELSpinnerDateSelectedListener(new MTELDateSpinner.MTELSpinnerDateSelectedListener() {
            @Override
            public boolean onDateSelected(MTELDateSpinner spinner, int year, int month, int date) {
                // Calendar.set changes only year, month and day and keeps the current time of day.
                // Because cal is built just before today, picking today's date does not count as
                // after today; because the start is read just before cal, picking the start's date
                // does not count as before the start.
                Calendar start = fromSpinner.getDate();
                Calendar cal = Calendar.getInstance();
                cal.set(year, month, date);
                Calendar today = Calendar.getInstance();
                boolean result = true;
                // The end date is refused if it lies after now or before the current start date,
                // so the range can never run backwards.
                if (cal.after(today) || cal.before(start)) {
                    alert(getString(R.string.member_nmoney_date_incorrect));
                    result = false;
                }
                return result;
            }
        });
        // The start date is refused if it lies after now or after the currently selected end date.
        fromSpinner.setMTELSpinnerDateSelectedListener(new MTELDateSpinner.MTELSpinnerDateSelectedListener() {
            @Override
            public boolean onDateSelected(MTELDateSpinner spinner, int year, int month, int date) {
                Calendar cal = Calendar.getInstance();
                cal.set(year, month, date);
                Calendar today = Calendar.getInstance();
                boolean result = true;
                if (cal.after(today) || cal.after(toSpinner.getDate())) {
                    alert(getString(R.string.member_nmoney_date_incorrect));
                    result = false;
                }
                return result;
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are read when the button is clicked, so the most recently accepted
                // spinner dates are the ones sent.
                getNMoneyHistory(fromSpinner.getDate(), toSpinner.getDate(), typeSpinner.getSelectedIndex());
            }
        });
        layoutInflater = LayoutInflater.from(getActivity());
        // The balance is requested as soon as the view is built; the history waits for the first
        // search.
        getAvailableNMoney();

        return root;
    }

    /**
     * Requests the available bags and fills the balance area. The callbacks open and close the
     * loading dialog around the request and report failures in an alert.
     */
    private void getAvailableNMoney() {
        FWAPIService.GetAvailableNDollarBags(this, new APIService.APICallback() {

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
                NDollarInfo mNDollarInfo = (NDollarInfo) responseObject;
                ArrayList<NDollarBag> bagList = mNDollarInfo.n_dollar_bag_list;
                // Each bag is inflated into its own row, showing its points on the left and its
                // formatted validDate on the right, and is added to currentLayout in list order.
                for (NDollarBag bag : bagList) {
                    LinearLayout bagLayout = (LinearLayout) layoutInflater.inflate(R.layout.member_nmoney_current_item, null);
                    TextView left = (TextView) bagLayout.findViewById(R.id.member_nmoney_current_item_left);
                    TextView right = (TextView) bagLayout.findViewById(R.id.member_nmoney_current_item_right);
                    // With point_available 50, the left text reads "N$50", or "N$50.0" if the
                    // field is a double.
                    left.setText("N$" + bag.point_available);
                    right.setText(CalendarUtil.formatStringDate(bag.validDate));
                    currentLayout.addView(bagLayout);
                }
                double currentPoint = mNDollarInfo.amt_point_available;
                // StringBuilder.append(double) uses Java's default double text, so a total of 120
                // shows as "120.0".
                currentTextView.setText(new StringBuilder().append(currentPoint).toString());
            }
        });
    }

    /**
     * Maps the spinner position to a type code. Index 0, and any index outside 0 to 6, sends an
     * empty string. For example, index 3 sends "FRD_SHOP_GAIN". The dates are formatted with
     * CalendarUtil.formatStringDate before the request is sent.
     */
    private void getNMoneyHistory(Calendar from, Calendar to, int typeIndex) {
        // Every search is logged as an event, before the request is made.
        Logger.logEvent(getActivity(), "N_dollar", "Click_content_ndollar", null);
        String typeID = "";
        switch (typeIndex) {
            case 0:
                typeID = "";
                break;
            case 1:
                typeID = "SHOP_GAIN";
                break;
            case 2:
                typeID = "FRD_REG_GAIN";
                break;
            case 3:
                typeID = "FRD_SHOP_GAIN";
                break;
            case 4:
                typeID = "REG_TEST_GAIN";
                break;
            case 5:
                typeID = "SHOP_USE";
                break;
            case 6:
                typeID = "EXP";
                break;
            default:
                break;
        }
        FWAPIService.GetNDollarHistory(this, new APIService.APICallback() {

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
                // The response object is cast to a list of NDollarRecord; the service is expected
                // to supply that type for this call.
                List<NDollarRecord> list = (List<NDollarRecord>) responseObject;

                // A new adapter is created for each successful search, so the list shows only the
                // latest results.
                NMoneyAdapter adapter = new NMoneyAdapter(list);
                nmoneyListView.setAdapter(adapter);
            }
        },
                CalendarUtil.formatStringDate(from),
                CalendarUtil.formatStringDate(to),
                typeID);
    }

    /**
     * Shows one history row per NDollarRecord in the list given to it. Rows are looked up by
     * position in mNDollarRecordList.
     */
    private class NMoneyAdapter extends BaseAdapter {

        List<NDollarRecord> mNDollarRecordList;
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        public NMoneyAdapter(List<NDollarRecord> list) {
            this.mNDollarRecordList = list;
        }

        @Override
        public int getCount() {
            return mNDollarRecordList.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are not fetched through getItem; getView reads mNDollarRecordList directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row with a null parent and fills it from the record at
            // position.
            View view = inflater.inflate(R.layout.member_nmoney_item, null);
            NDollarRecord data = mNDollarRecordList.get(position);
            TextView date = (TextView) view.findViewById(R.id.member_nmoney_date);
            TextView type = (TextView) view.findViewById(R.id.member_nmoney_type);
            TextView billno = (TextView) view.findViewById(R.id.member_nmoney_billno);
            TextView earned = (TextView) view.findViewById(R.id.member_nmoney_earned);
            TextView used = (TextView) view.findViewById(R.id.member_nmoney_used);
            TextView friend = (TextView) view.findViewById(R.id.member_nmoney_friend);
            TextView status = (TextView) view.findViewById(R.id.member_nmoney_status);
            TextView expirydate = (TextView) view.findViewById(R.id.member_nmoney_expirydate);
            date.setText(CalendarUtil.formatStringDate(data.date));
            type.setText(data.actionType);
            billno.setText(data.invoiceNo);
            // The earned and used points are turned into text through StringBuilder.append, so
            // numeric values appear in Java's default format.
            earned.setText(new StringBuilder().append(data.pointEarned).toString());
            used.setText(new StringBuilder().append(data.pointUsed).toString());
            friend.setText(data.friendName);
            status.setText(data.statusDesc);
            // The expiry date goes through the same formatter as the record date.
            expirydate.setText(CalendarUtil.formatStringDate(data.validDate));
            return view;
        }

    }
}
