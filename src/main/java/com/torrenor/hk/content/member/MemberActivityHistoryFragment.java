/*
 * Shows the member's activity history. Creating the view starts a request, and on success the
 * returned records are bound to the list through an inner adapter that fills one row per record.
 * The fragment reports section 5562 to the host, the same code the drawer item uses to open it.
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
import com.torrenor.hk.helper.http.APIService;
import com.torrenor.hk.helper.http.FWAPIService;
import com.torrenor.hk.helper.utils.CalendarUtil;
import com.torrenor.hk.object.jsonbean.fw.ActivityRecord;

import java.util.List;

public class MemberActivityHistoryFragment extends AbstractMemberFragment {

    ListView historyListView;

    public static Fragment newInstance(Context context) {
        return new MemberActivityHistoryFragment();
    }

    @Override
    protected int getSection() {
        return 5562;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(
                R.layout.member_activityhistory, null);
        Logger.logScreen(getActivity(), "Activity Screen");

        historyListView = (ListView) root
                .findViewById(R.id.member_activityhistory_listview);
        // The request runs on every view creation, so the list is fetched again whenever the view
        // is rebuilt.
        getActivityHistory();

        return root;
    }

    private void getActivityHistory() {

        FWAPIService.GetActivityHistory(
                this, new APIService.APICallback() {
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
                        // The response object is taken to be a List<ActivityRecord>; any other
                        // type makes this unchecked cast fail.
                        List<ActivityRecord> list = (List<ActivityRecord>) responseObject;

                        // A new adapter is built on each successful response and replaces any
                        // previous one, so the list always shows the latest records.
                        historyListView.setAdapter(new ActivityHistoryAdapter(list));

                    }
                }
        );
    }

    /**
     * The adapter reads records only by position in getView; getItem and getItemId return fixed
     * values, so nothing can look up an item through them.
     */
    private class ActivityHistoryAdapter extends BaseAdapter {
        List<ActivityRecord> mRecordList;
        /**
         * The inflater is made from the host activity when the adapter is constructed, which
         * happens inside onSuccess.
         */
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        public ActivityHistoryAdapter(List<ActivityRecord> recordList) {
            mRecordList = recordList;

        }

        @Override
        public int getCount() {
            // The row count follows the list given to the constructor, so an empty response gives
            // an empty list view.
            return mRecordList.size();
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
            // A new row is inflated on each call and convertView is not reused, so every row looks
            // up its six text views again.
            View view = inflater.inflate(R.layout.member_activityhistory_item, null);
            TextView date = (TextView) view.findViewById(R.id.member_activityhistory_date);
            TextView type = (TextView) view.findViewById(R.id.member_activityhistory_type);
            TextView details = (TextView) view.findViewById(R.id.member_activityhistory_details);
            TextView earned = (TextView) view.findViewById(R.id.member_activityhistory_earned);
            TextView friend = (TextView) view.findViewById(R.id.member_activityhistory_friend);
            TextView status = (TextView) view.findViewById(R.id.member_activityhistory_status);


            ActivityRecord record = mRecordList.get(position);
            // Only the date goes through CalendarUtil; the other five fields are shown exactly as
            // the server sent them.
            date.setText(CalendarUtil.formatStringDate(record.Date));
            type.setText(record.Type);
            details.setText(record.Desc);
            earned.setText(record.ItemEarned);
            friend.setText(record.FriendName);
            status.setText(record.StatusDesc);
            return view;
        }


    }


}
