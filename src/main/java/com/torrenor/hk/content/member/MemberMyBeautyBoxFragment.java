/*
 * Shows the member's subscription screen. On view creation it binds the widgets, wires the edit,
 * cancel, refer and resubscribe actions, then fetches subscription info; that callback fills the
 * views and switches between an active pair of layouts and an inactive layout by status code. For
 * pickup delivery a second request looks up the pickup point's name by shop id and caches the
 * list. Referral, offered only to logged-in users, shares the same text plus link by email,
 * Facebook or a messaging app. A flag in CacheManager makes the fragment refetch once when shown
 * again after being hidden, and each request shows a loading dialog in onStart and closes it in
 * every outcome callback.
 */
package com.torrenor.hk.content.member;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrenor.hk.AbstractContentFragmentActivity;
import com.torrenor.hk.CacheManager;
import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.Logger;
import com.torrenor.hk.TorrenorUtils;
import com.torrenor.hk.R;
import com.torrenor.hk.content.login.LoginActivity;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.helper.http.APIService;
import com.torrenor.hk.helper.http.FWAPIService;
import com.torrenor.hk.helper.utils.CalendarUtil;
import com.torrenor.hk.helper.view.NestedListView;
import com.torrenor.hk.object.jsonbean.fw.AreaDetails;
import com.torrenor.hk.object.jsonbean.fw.BeautyBoxSubscriptionInfo;
import com.torrenor.hk.object.jsonbean.fw.BeautyBoxSubscriptionItemRecord;
import com.torrenor.hk.object.jsonbean.fw.PickupPoint;
import com.torrenor.hk.object.jsonbean.fw.PickupPointList;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import java.util.List;
import java.util.regex.Pattern;

public class MemberMyBeautyBoxFragment extends AbstractMemberFragment {

    /**
     * Summary fields filled by the subscription-info callback; plan type and next date are set
     * only on the active branch, while statusTV is set for every recognised status.
     */
    TextView		statusTV;
    TextView		nextDateTV;
    TextView		planTypeTV;
    TextView		remarksTV;

    /**
     * Delivery detail views, all inside the active layouts; pickupLocationLayout is shown only for
     * delivery type P and its text comes from the separate pickup-point request.
     */
    ImageView editButton;
    TextView		deliveryMethodTV;
    LinearLayout	pickupLocationLayout;
    TextView		pickupLocationTV;
    TextView		addressTV;
    TextView		pickupHourTV;
    TextView		receiverTV;
    TextView		telTV;


    /**
     * Referral and subscription actions; their click listeners are attached once in onCreateView.
     */
    TextView referralIDTV;
    TextView referFriendTV;
    TextView cancelSubscrpitionTV;

    NestedListView historyListView;

    /**
     * Visibility groups toggled together by status: the two active layouts show only for status A,
     * the inactive layout and resubscribe link for W, N and S.
     */
    LinearLayout	activeLayout1;
    LinearLayout	activeLayout2;
    LinearLayout	inactiveLayout;
    TextView		resubscribeTV;
    TextView		active_priceReminderTV;
    TextView		inactive_priceReminderTV;

    /**
     * Inactive-state texts that embed the subscription price; they are rewritten on every
     * successful fetch regardless of status.
     */
    TextView inActiveTV1, inActiveTV3;

    /**
     * The context argument is not used; each call returns a new fragment with no arguments.
     */
    public static Fragment newInstance(Context context) {
        return new MemberMyBeautyBoxFragment();
    }

    @Override
    protected int getSection() {
        return 5556;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All widget lookups below must finish before getBeautyBoxInfo runs at the end of this
        // method, because its callback writes straight into these fields.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.member_mybeautybox, null);

        Logger.logScreen(getActivity(), "My BB Screen");

        statusTV = (TextView) root.findViewById(R.id.member_mybeautybox_status);
        nextDateTV = (TextView) root.findViewById(R.id.member_mybeautybox_nextdate);
        planTypeTV = (TextView) root.findViewById(R.id.member_mybeautybox_plantype);
        remarksTV = (TextView) root.findViewById(R.id.member_mybeautybox_remarks);

        editButton = (ImageView) root.findViewById(R.id.member_mybeautybox_edit_delivery);
        deliveryMethodTV = (TextView) root.findViewById(R.id.member_mybeautybox_delivery_method);
        pickupLocationLayout = (LinearLayout) root.findViewById(R.id.member_mybeautybox_pickup_location_layout);
        pickupLocationTV = (TextView) root.findViewById(R.id.member_mybeautybox_pickup_location);
        addressTV = (TextView) root.findViewById(R.id.member_mybeautybox_address);
        pickupHourTV = (TextView) root.findViewById(R.id.member_mybeautybox_pickup_hour);
        receiverTV = (TextView) root.findViewById(R.id.member_mybeautybox_receiver);
        telTV = (TextView) root.findViewById(R.id.member_mybeautybox_tel);

        referralIDTV = (TextView) root.findViewById(R.id.member_mybeautybox_referral_id);
        referFriendTV = (TextView) root.findViewById(R.id.member_mybeautybox_refer_friend);
        cancelSubscrpitionTV = (TextView) root.findViewById(R.id.member_mybeautybox_cancel_subscription);

        historyListView = (NestedListView) root.findViewById(R.id.member_mybeautybox_subscription_history);

        activeLayout1 = (LinearLayout) root.findViewById(R.id.member_mybeautybox_active_layout_1);
        activeLayout2 = (LinearLayout) root.findViewById(R.id.member_mybeautybox_active_layout_2);
        inactiveLayout = (LinearLayout) root.findViewById(R.id.member_mybeautybox_inactive_layout);
        resubscribeTV = (TextView) root.findViewById(R.id.member_mybeautybox_inactive_resubscribe);
        active_priceReminderTV = (TextView) root.findViewById(R.id.member_mybeautybox_price_increment_active_reminder);
        inactive_priceReminderTV = (TextView) root.findViewById(R.id.member_mybeautybox_price_increment_inactive_reminder);


        inActiveTV1 = (TextView) root.findViewById(R.id.member_mybeautybox_inactive_text1);
        inActiveTV3 = (TextView) root.findViewById(R.id.member_mybeautybox_inactive_text3);

        // Edit and cancel both push a child fragment through FragmentHelper; this fragment stays
        // alive underneath, so returning here goes through onHiddenChanged, not onCreateView.
        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Fragment mMemberMyBeautyBoxEditFragment = MemberMyBeautyBoxEditFragment.newInstance(getActivity());
                FragmentHelper.startChildFragment(getActivity(), mMemberMyBeautyBoxEditFragment);
            }
        });

        cancelSubscrpitionTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Fragment mMemberMyBeautyBoxUnsubscribeFragment = MemberMyBeautyBoxUnsubscribeFragment.newInstance(getActivity());
                FragmentHelper.startChildFragment(getActivity(), mMemberMyBeautyBoxUnsubscribeFragment);
            }
        });

        referFriendTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                // Sharing needs a logged-in member; otherwise the login screen is started and no
                // dialog is shown.
                if (LoginManager.isLoggedIn(getActivity())) {

                    AlertDialog.Builder shareToDialog = new AlertDialog.Builder(getActivity());
                    // Three buttons map to three share channels: positive is email, neutral is
                    // Facebook, negative is a messaging app, each with its label taken from string
                    // resources.
                    shareToDialog.setMessage(getActivity().getString(R.string.product_details_desc_shareto)).setPositiveButton(getActivity().getString(R.string.product_details_desc_shareto_email), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // An email chooser is offered only when some device account name looks
                            // like an email address; otherwise the user is told to set one up.
                            if(haveEmailAccount()){
                                // The mailto URI has an empty address, so the user picks the
                                // recipient in the mail app; only the body text is prefilled.
                                Intent Email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
                                String content = TorrenorUtils.getShareContent(getActivity());
                                // Share text is the share content, a blank line, then the share
                                // link; the messaging branch builds the identical string.
                                content = content + "\n\n" + TorrenorUtils.getShareLink(getActivity());
                                Email.putExtra(Intent.EXTRA_TEXT, content);
                                getActivity().startActivity(Intent.createChooser(Email, "Email"));
                            }else{
                                alert(getString(R.string.setup_email_address));
                            }


                            dialog.dismiss();
                        }
                    }).setNeutralButton(getActivity().getString(R.string.product_details_desc_shareto_facebook), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The dialog is dismissed before the Facebook check so it does not
                            // stay on screen while the login flow or the alert runs.
                            dialog.dismiss();
                            if ( isFaceBookInstalled() ) {
                                onClickFacebookShare();
                            }
                            else {
                                alert(getString(R.string.no_facebook_installed));
                            }

                        }
                    }).setNegativeButton(getActivity().getString(R.string.product_details_desc_shareto_whatsapp), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            // Restricting the intent to one package means the chooser can only
                            // offer that app.
                            sendIntent.setPackage("com.whatsapp");
                            String content = TorrenorUtils.getShareContent(getActivity());
                            content = content + "\n\n" + TorrenorUtils.getShareLink(getActivity());
                            sendIntent.putExtra(Intent.EXTRA_TEXT, content);
                            getActivity().startActivity(Intent.createChooser(sendIntent, "Share with"));
                            dialog.dismiss();
                        }
                    }).create().show();
                } else {
                    LoginActivity.startLoginActivity(getActivity(), false);
                }
            }
        });

        resubscribeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Resubscribing asks the server for a URL and opens it in another section rather
                // than changing state here.
                getSubscribeBeautyBoxWebView();
            }
        });

        // The initial fetch happens on every view creation; later refreshes rely on the flag read
        // in onHiddenChanged.
        getBeautyBoxInfo();

        return root;

    }

    /**
     * Scans every account on the device and returns true if any account name matches the platform
     * email pattern; the loop does not stop at the first match, and an empty account list gives
     * false.
     */
    private boolean haveEmailAccount(){

        final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(getActivity()).getAccounts();
        boolean haveEmail = false;
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                haveEmail = true;

            }
        }

        return haveEmail;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        Log("onHiddenChanged");
        if (!hidden) {

            Log.d("Dana", "CacheManager.loadIsGetBBInfo(getActivity()) : " + CacheManager.loadIsGetBBInfo(getActivity()));
            // The flag is consumed: after one refetch it is cleared, so later shows do not refetch
            // until something sets it to true again.
            if (CacheManager.loadIsGetBBInfo(getActivity())) {
                getBeautyBoxInfo();
                CacheManager.saveIsGetBBInfo(getActivity(), false);
            }

            ((MemberActivity) getActivity()).updateCurrentSection(getSection());
        }

    }

    /**
     * Loads subscription info for the signed-in member and renders it; the callback runs after the
     * request completes, so the views it touches must already be bound.
     */
    private void getBeautyBoxInfo() {

        FWAPIService.GetBeautyBoxSubscriptionInfo(this, new APIService.APICallback() {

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

                final BeautyBoxSubscriptionInfo response = (BeautyBoxSubscriptionInfo) responseObject;
                // The response is stored through LoginManager before any view work, so other
                // screens can read the same subscription data.
                LoginManager.updateBBInfo(getActivity(), response);

                // A null price becomes an empty string so the sentence never contains the word
                // null; for a price of 120 the text reads first part + 120 + last part.
                String price_to_subscribe = "";
                if(response.price_to_subscribe != null){
                    price_to_subscribe = response.price_to_subscribe;
                }
                inActiveTV1.setText(getString(R.string.member_mybeautybox_inactive_text1_first_part) +
                        price_to_subscribe + getString(R.string.member_mybeautybox_inactive_text1_last_part));
                inActiveTV3.setText(getString(R.string.member_mybeautybox_inactive_text3_first_part) + price_to_subscribe +
                                    getString(R.string.member_mybeautybox_inactive_text3_last_part));

                // Calls equals on subscription_status directly, so the response must carry a
                // non-null status; W and N share one branch and differ from S only in the status
                // label, and any other code leaves all layouts as they were.
                if (response.subscription_status.equals("W") || response.subscription_status.equals("N")) {
                    statusTV.setText(getString(R.string.member_mybeautybox_status_never));
                    inactive_priceReminderTV.setText(response.reminder_msg_active_or_suspended);
                    inactive_priceReminderTV.setVisibility(View.VISIBLE);

                    activeLayout1.setVisibility(View.GONE);
                    activeLayout2.setVisibility(View.GONE);
                    inactiveLayout.setVisibility(View.VISIBLE);
                    resubscribeTV.setVisibility(View.VISIBLE);

                } else if (response.subscription_status.equals("S")) {
                    statusTV.setText(getString(R.string.member_mybeautybox_status_suspend));
                    inactive_priceReminderTV.setText(response.reminder_msg_active_or_suspended);
                    inactive_priceReminderTV.setVisibility(View.VISIBLE);

                    activeLayout1.setVisibility(View.GONE);
                    activeLayout2.setVisibility(View.GONE);
                    inactiveLayout.setVisibility(View.VISIBLE);
                    resubscribeTV.setVisibility(View.VISIBLE);

                } else if (response.subscription_status.equals("A")) {

                    statusTV.setText(getString(R.string.member_mybeautybox_status_active));
                    // The default plan label is set first and replaced only when subscribe_mode
                    // equals the one other known code; a null or any other mode keeps the default.
                    planTypeTV.setText(getResources().getString(R.string.beautybox_plan_SUB1M180));

                    if(response.subscribe_mode != null) {
                        Log.d("Dana", "planTypeTV: " + response.subscribe_mode);
                        if (response.subscribe_mode.equals("SUB1M120"))
                            planTypeTV.setText(getResources().getString(R.string.beautybox_plan_SUB1M120));
                    }

                    active_priceReminderTV.setText(response.reminder_msg_active_or_suspended);

                    nextDateTV.setText(CalendarUtil.formatStringDate(response.next_tx_date));

                    // Type A hides the pickup row, type P shows it and starts a lookup for the
                    // point name; any other type leaves the method text and pickup row unchanged.
                    if (response.delivery_type.equals("A")) {
                        deliveryMethodTV.setText(getString(R.string.member_mybeautybox_status_a));
                        pickupLocationLayout.setVisibility(View.GONE);
                    } else if (response.delivery_type.equals("P")) {
                        deliveryMethodTV.setText(getString(R.string.member_mybeautybox_status_p));
                        pickupLocationLayout.setVisibility(View.VISIBLE);

                        String checkout;

                        // The checkout type sent with the pickup-point request depends on a cached
                        // staff-quota flag: Q when quota is left, S otherwise.
                        if(CacheManager.loadStaffQuotaLeft(getActivity())){
                            checkout = "Q";
                        }else{
                            checkout = "S";
                        }
                        // This request opens its own loading dialog after the one above was
                        // closed, so the user sees a second spinner while the name loads.
                        getPickupPointName(response.shop_location_id, checkout);

                    }

                    // The area comes from a cached address table keyed by area id; when no area is
                    // found, the address text keeps whatever it showed before.
                    AreaDetails area = CacheManager.getSysAddressById(getActivity(), response.addr_area_id);
                    if (area != null){
                        // Address parts are appended directly in the order area, street, building,
                        // block, floor, flat, with each null part skipped and no separator added
                        // between them.
                        addressTV.setText((new StringBuilder()).append(area.name)
                                .append(response.addr_street != null ? response.addr_street : "")
                                .append(response.addr_bldg != null ? response.addr_bldg : "")
                                .append(response.addr_block != null ? response.addr_block : "")
                                .append(response.addr_floor != null ? response.addr_floor : "")
                                .append(response.addr_flat != null ? response.addr_flat : "").toString());
                    }

                    // Receiver name is first name, a space, then surname.
                    receiverTV.setText(response.firstname_delivery_to + " " + response.surname_delivery_to);
                    telTV.setText(response.phone_mobile_local_number);


                    // The adapter requires a non-null list, so history stays empty when the server
                    // omits it.
                    if (response.history != null)
                        historyListView.setAdapter(new BBHistoryAdapter(response.history));

                    // The referral id comes from stored member info, not from this response.
                    referralIDTV.setText(LoginManager.getMemberInfo(getActivity()).referral_id);

                    activeLayout1.setVisibility(View.VISIBLE);
                    activeLayout2.setVisibility(View.VISIBLE);
                    inactiveLayout.setVisibility(View.GONE);
                    resubscribeTV.setVisibility(View.GONE);

                }



            }

        });

    }

    /**
     * Asks the server for a subscription page URL, then has the host activity open section 5600
     * with it; the host must be an AbstractContentFragmentActivity.
     */
    private void getSubscribeBeautyBoxWebView() {

        FWAPIService.SubscribeBeautyBoxWebView(getActivity(), new APIService.APICallback() {

            @Override
            public void onStart() {
                showLoadingDialog();
            }

            @Override
            public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
                // The response object is used as a plain string URL and passed on unchanged.
                String url = (String) responseObject;

                ((AbstractContentFragmentActivity) getActivity()).gotoSection(5600, url);
                closeLoadingDialog();
            }

            @Override
            public void onErrorReturned(int errorCode, String errorMessage) {
                alert(errorMessage);
                closeLoadingDialog();
            }

            @Override
            public void onNetworkError() {
                alert(getString(R.string.network_error));
                closeLoadingDialog();
            }
        });

    }

    /**
     * Fetches the pickup point list for the given checkout type and shows the name of the point
     * whose shop_id equals shopLocationID.
     */
    private void getPickupPointName(final String shopLocationID, String checkout_type){
        FWAPIService.GetPickupPoints(this, new APIService.APICallback() {

            @Override
            public void onStart() {
                showLoadingDialog();
            }

            @Override
            public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
                Log.d("Dana", "dataJson:" + dataJson);

                PickupPointList pointListResult = (PickupPointList) responseObject;
                PickupPoint[] pointList = pointListResult.pickup_pt_list;

                // Every matching point overwrites the label, so with duplicate ids the last one
                // wins; with no match the label keeps its earlier text.
                for( PickupPoint point: pointList ){

                    if( point.shop_id.equals(shopLocationID)){
                        pickupLocationTV.setText(point.name);
                    }
                }

                // The raw list JSON is cached after the loop, so later screens can reuse it
                // without refetching.
                CacheManager.savePickupPoint(getActivity(), dataJson);

                closeLoadingDialog();
            }

            // Errors here only close the dialog; the pickup name is simply left unset without an
            // alert.
            @Override
            public void onErrorReturned(int errorCode, String errorMessage) {
                closeLoadingDialog();
            }

            @Override
            public void onNetworkError() {
                closeLoadingDialog();
            }
        },checkout_type );
    }


    /**
     * Shares at once when a Facebook session exists; otherwise logs in first, loads the profile,
     * and shares only after the profile arrives.
     */
    private void onClickFacebookShare() {

        if ( SimpleFacebook.getInstance().isLogin() ) {
            TorrenorUtils.facebookReferBeautyBox(getActivity());
        }
        else {
            OnLoginListener onLoginListener = new OnLoginListener() {

                @Override
                public void onLogin() {
                    Log.d( "SimpleFacebook", "Logged in" );
                    OnProfileListener onProfileListener = new OnProfileListener() {

                        @Override
                        public void onComplete(Profile response) {

                            Log.i("SimpleFacebook", "On MyComplete GetProfile" );
                            TorrenorUtils.facebookReferBeautyBox(getActivity());

                        }
                    };

                    // Sharing is chained after the profile request completes rather than right
                    // after login.
                    SimpleFacebook.getInstance().getProfile(onProfileListener);

                }

                @Override
                public void onNotAcceptingPermissions(Permission.Type type) {

                    // A declined permission, exception or failure only logs, so the share never
                    // happens in those cases.
                    Log.d("SimpleFacebook", String.format("You didn't accept %s permissions", type.name()) );

                }

                @Override
                public void onThinking() {
                    Log.d("SimpleFacebook", "onThinking" );
                }

                @Override
                public void onException(Throwable throwable) {
                    // Login failed
                    throwable.printStackTrace();
                }

                @Override
                public void onFail(String reason) {
                    // Login failed
                    Log.d("SimpleFacebook", "onFail: " + reason );
                }
            };

            SimpleFacebook.getInstance().login(onLoginListener);
        }
    }

    /**
     * Lists history records, one row per record showing item name and status.
     */
    private class BBHistoryAdapter extends BaseAdapter {

        List<BeautyBoxSubscriptionItemRecord>mBeautyBoxSubscriptionItemRecordList;
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        public BBHistoryAdapter(List<BeautyBoxSubscriptionItemRecord> list){
            this.mBeautyBoxSubscriptionItemRecordList = list;
        }

        @Override
        public int getCount() {
            // The list given to the constructor must be non-null, because its size is read on
            // every layout pass.
            return mBeautyBoxSubscriptionItemRecordList.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated for every position and convertView is not reused; each call
            // reads the record at that position directly from the list.
            View view = inflater.inflate(R.layout.member_mybeautybox_history_item, null);

            BeautyBoxSubscriptionItemRecord	data	=	mBeautyBoxSubscriptionItemRecordList.get(position);

            TextView nameTV	=	(TextView) view.findViewById(R.id.member_mybeautybox_history_item_name);
            TextView	statusTV	=	(TextView) view.findViewById(R.id.member_mybeautybox_history_item_status);

            nameTV.setText(data.item_name);
            statusTV.setText(data.status);

            return view;
        }


    }


}
