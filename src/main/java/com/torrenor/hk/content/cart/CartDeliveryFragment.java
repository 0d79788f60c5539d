/*
 * Runs the delivery step of the cart checkout. It shows the figures of a checkout preview and lets
 * the member pick 24-hour or 2-day shipping, the current or a new address, and an amount of
 * n-money to spend, then submits the order. Each change of shipping mode, address choice, area or
 * n-money amount makes getFormData build a DeliveryFormData snapshot and asks the server for a new
 * preview, which previewResponseToLayout writes back into the views. The isWaitingPreview flag
 * keeps a single preview request in flight, and n-money typing is debounced through a Handler.
 * Submit runs validateSubmit, sends the same snapshot plus the coupons of the last preview, and on
 * success opens the payment fragment.
 */
package com.torrenor.hk.content.cart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrenor.hk.CacheManager;
import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.Logger;
import com.torrenor.hk.R;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.helper.http.APIService.APICallback;
import com.torrenor.hk.helper.http.FWAPIService;
import com.torrenor.hk.helper.view.MTELChoiceSpinner;
import com.torrenor.hk.helper.view.MTELChoiceSpinner.MTELSpinnerSelcetedListener;
import com.torrenor.hk.object.jsonbean.fw.AreaDetails;
import com.torrenor.hk.object.jsonbean.fw.CheckoutShoppingCartResponse;
import com.torrenor.hk.object.jsonbean.fw.MemberInfo;
import com.torrenor.hk.object.jsonbean.fw.ShoppingCartCoupon;
import com.torrenor.hk.object.jsonbean.fw.Timeslot;

import java.util.ArrayList;

public class CartDeliveryFragment extends AbstractCartSubFragment {

    TextView shippingTV;
    TextView totalTV;
    TextView gainTV;
    EditText nmoneyToUseET;
    TextView nmoneyAvailableTV;
    TextView couponTV;
    TextView submit;
    LinearLayout detailsButton;
    LinearLayout timeslotLayout;
    TextView shipping24;
    TextView shipping2Days;
    ImageView useCurrentAddr;
    ImageView useNewAddr;

    TextView currentAddress;
    TextView currentTel;
    TextView currentName;
    /**
     * Logged-in member, read once in onCreateView. getFormData copies its residential address
     * fields when the current address is chosen.
     */
    MemberInfo mMemberInfo;

    /**
     * Only the available timeslots, in the same order as the timeslot spinner's entries. It stays
     * null until the timeslot request succeeds.
     */
    ArrayList<Timeslot> timeslotList;

    EditText newName;
    EditText newTel;
    EditText flat;
    EditText floor;
    EditText block;
    EditText building;
    EditText street;
    MTELChoiceSpinner area;
    MTELChoiceSpinner timeslotSpinner;
    EditText staffNoET;
    EditText mmcET;
    EditText remarkET;

    /**
     * Cached areas in the same order as the area spinner's names, so a spinner index picks an
     * area's delivery_area_id in getFormData.
     */
    ArrayList<AreaDetails> areaList;

    /**
     * Created in onCreateView and used only to delay previews after n-money edits.
     */
    Handler handler;

    /**
     * Coupons of the last successful preview, sent with the order by checkoutSubmit. It stays null
     * until a preview succeeds.
     */
    ArrayList<ShoppingCartCoupon> coupon_list;
    /**
     * Set in a preview's onStart and cleared in each of its three outcome callbacks. While it is
     * true, checkoutPreview returns at once, so overlapping triggers do not stack requests.
     */
    boolean isWaitingPreview;
    /**
     * Last preview received from the server, as opposed to the one passed in the arguments.
     * getFormData takes the 24-hour delivery period from it, so that period is sent as null until
     * a preview succeeds.
     */
    CheckoutShoppingCartResponse previewResponse;

    private static final String BUNDLE_KEY_PREVIEW_RESPONSE = "previewResponse";

    @Override
    protected int getSection() {
        return CART_SUBSECTION_DELIVERY;
    }


    /**
     * Stores the preview from the previous cart step as a Serializable argument, which
     * onCreateView reads back because fragment arguments are kept when the fragment is recreated.
     */
    public static Fragment newInstance(Context context, CheckoutShoppingCartResponse previewResponse) {

        Fragment f = new CartDeliveryFragment();

        Bundle b = new Bundle();
        b.putSerializable(BUNDLE_KEY_PREVIEW_RESPONSE, previewResponse);
        f.setArguments(b);

        return f;
    }


    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.cart_delivery, null);
        Logger.logScreen(getActivity(), "Cart Delivery Screen");

        // The preview handed over by the previous step fills the figures at once, before any
        // request of this screen has returned.
        CheckoutShoppingCartResponse previewResponseFromPrevious =
                (CheckoutShoppingCartResponse) getArguments().getSerializable(BUNDLE_KEY_PREVIEW_RESPONSE);

        nmoneyAvailableTV = (TextView) root.findViewById(R.id.cart_delivery_nmoney_available);
        nmoneyToUseET = (EditText) root.findViewById(R.id.cart_delivery_nmoney_touse);
        shippingTV = (TextView) root.findViewById(R.id.cart_delivery_shipping);
        totalTV = (TextView) root.findViewById(R.id.cart_delivery_total);
        gainTV = (TextView) root.findViewById(R.id.cart_delivery_gain);

        shipping24 = (TextView) root.findViewById(R.id.cart_delivery_24hr);
        shipping2Days = (TextView) root.findViewById(R.id.cart_delivery_2days);

        useCurrentAddr = (ImageView) root.findViewById(R.id.cart_delivery_use_current_addr);
        useNewAddr = (ImageView) root.findViewById(R.id.cart_delivery_use_new_addr);

        detailsButton = (LinearLayout) root.findViewById(R.id.cart_delivery_details);

        currentAddress = (TextView) root.findViewById(R.id.cart_delivery_current_addr);
        currentTel = (TextView) root.findViewById(R.id.cart_delivery_current_tel);
        currentName = (TextView) root.findViewById(R.id.cart_delivery_current_name);

        couponTV = (TextView) root.findViewById(R.id.cart_delivery_coupon);

        newName = (EditText) root.findViewById(R.id.cart_delivery_name);
        newTel = (EditText) root.findViewById(R.id.cart_delivery_tel);
        flat = (EditText) root.findViewById(R.id.cart_delivery_flat);
        floor = (EditText) root.findViewById(R.id.cart_delivery_floor);
        block = (EditText) root.findViewById(R.id.cart_delivery_block);
        building = (EditText) root.findViewById(R.id.cart_delivery_building);
        street = (EditText) root.findViewById(R.id.cart_delivery_street);
        area = (MTELChoiceSpinner) root.findViewById(R.id.cart_delivery_area);

        timeslotSpinner = (MTELChoiceSpinner) root.findViewById(R.id.cart_delivery_timeslot);
        timeslotLayout = (LinearLayout) root.findViewById(R.id.cart_delivery_timeslot_layout);
        staffNoET = (EditText) root.findViewById(R.id.cart_delivery_staffno);
        mmcET = (EditText) root.findViewById(R.id.cart_delivery_mmc);
        remarkET = (EditText) root.findViewById(R.id.cart_delivery_remarks);
        submit = (TextView) root.findViewById(R.id.cart_delivery_submit);

        // Validation runs first, so no order request is sent while a timeslot or area is missing.
        submit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (validateSubmit()) {
                    checkoutSubmit();
                }
            }
        });

        // end init content view

        isWaitingPreview = false;
        // The handler must exist before the watcher is attached, because afterTextChanged posts to
        // it.
        handler = new Handler();
        nmoneyToUseET.addTextChangedListener(nMoneyWatcher);

        useCurrentAddr.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Previews only when switching from the new address to the current one; tapping
                // the already selected choice does nothing.
                if (!useCurrentAddr.isSelected()) {
                    setUseCurrentUI(true);
                    checkoutPreview();
                }
            }
        });

        // Unlike the current-address button, this one previews on every tap, even when already
        // selected.
        useNewAddr.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setUseCurrentUI(false);
                checkoutPreview();
            }
        });

        // The selection state set here is what getFormData reads to choose the shipping code and
        // delivery period.
        shipping24.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setIs2DaysShipping(false);
                checkoutPreview();
            }
        });

        shipping2Days.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setIs2DaysShipping(true);
                checkoutPreview();
            }
        });

        // Setting the initial preview data
        previewResponseToLayout(previewResponseFromPrevious);

        // 24-hour shipping is the default. This runs after previewResponseToLayout, so the details
        // button already has its listener when it is shown.
        setIs2DaysShipping(false);

        mMemberInfo = LoginManager.getMemberInfo(getActivity());
        // nameList is built in areaList's order, which keeps spinner indexes valid for
        // areaList.get in getFormData.
        areaList = CacheManager.loadSysAddress(getActivity());
        ArrayList<String> nameList = new ArrayList<>();
        for (AreaDetails area : areaList) {
            nameList.add(area.name);
        }

        // The timeslot request is asynchronous. Until it succeeds the spinner has no selection,
        // and validateSubmit rejects the order.
        getTimeslot();

        currentTel.setText(mMemberInfo.phone_mobile_local_number);
        currentName.setText(mMemberInfo.name);
        AreaDetails memberArea = CacheManager.getSysAddressById(getActivity(), mMemberInfo.addr_residential_area_id);
        if (memberArea != null) {
            // The address is shown only when the member's area is found in the cache. The parts
            // are joined without separators, so for example area "A", street "B" and an empty
            // building give "AB".
            currentAddress.setText(
                    memberArea.name +
                            (mMemberInfo.addr_residential_street != null ? mMemberInfo.addr_residential_street : "") +
                            (mMemberInfo.addr_residential_bldg != null ? mMemberInfo.addr_residential_bldg : "") +
                            (mMemberInfo.addr_residential_block != null ? mMemberInfo.addr_residential_block : "") +
                            (mMemberInfo.addr_residential_floor != null ? mMemberInfo.addr_residential_floor : "") +
                            (mMemberInfo.addr_residential_flat != null ?
                                    mMemberInfo.addr_residential_flat : ""));
        }

        // The default pick is made before the listener is attached, so that pick cannot trigger a
        // preview.
        area.setContentList(nameList);
        area.setSelected(0);
        area.setMTELSpinnerSelectedListener(new MTELSpinnerSelcetedListener() {

            @Override
            public void selceted(MTELChoiceSpinner spinner, int index) {
                checkoutPreview();
            }
        });

        // the default status for use current address
        setUseCurrentUI(true);

        // Staff and BA members use a fixed delivery address
        if (LoginManager.getMemberInfo(getActivity()).staff_id != null || LoginManager.getMemberInfo(getActivity()).member_type.equals("BA")) {
            // Both address buttons are made unclickable so the fixed values stay selected. The
            // fields below get preset values and lose focusability instead of being disabled,
            // since setUseCurrentUI(false) just enabled them.
            setUseCurrentUI(false);
            useNewAddr.setClickable(false);
            useCurrentAddr.setClickable(false);
            newName.setText(mMemberInfo.name);
            newTel.setText(mMemberInfo.phone_mobile_local_number);
            flat.setText("");
            flat.setFocusable(false);
            floor.setText("67");
            floor.setFocusable(false);
            block.setFocusable(false);
            building.setText("示例中心");
            building.setFocusable(false);
            street.setText("1號示例路");
            street.setFocusable(false);
            area.setSelected(11);
            area.setFocusable(false);
            area.setClickable(false);
        }

        // A fresh preview is requested using the address chosen above (the fixed one for staff and
        // BA members, whose area pick may already have sent it), replacing the figures passed in.
        checkoutPreview();

        return root;
    }

    /**
     * Writes a preview's figures into the views and rebinds the details button to that preview's
     * delivery period. It is called with the argument preview during setup and with each
     * successful server preview.
     */
    private void previewResponseToLayout(final CheckoutShoppingCartResponse previewResponse) {
        nmoneyAvailableTV.setText(String.format(
                getString(R.string.cart_delivery_nmoney_available),
                previewResponse.n_dollar_available));

        shippingTV.setText("" + (previewResponse.delivery_charge));
        totalTV.setText("" + (previewResponse.total_to_be_paid));
        gainTV.setText("" + (previewResponse.n_dollar_gained));
        // The watcher is detached while the field is rewritten below; otherwise setText would
        // schedule another preview after one second, and each preview would keep causing the next.
        nmoneyToUseET.removeTextChangedListener(nMoneyWatcher);
        if (nmoneyToUseET.getText().toString().equals(""))
            nmoneyToUseET.setText("0");
        // Checks the amount the member typed against the new figures. For example, with 50
        // available and 80 typed, the alert is shown, and the line below then replaces the 80 with
        // the server's n_dollar_spent.
        if (Integer.parseInt(nmoneyToUseET.getText().toString()) > previewResponse.n_dollar_available ||
                Integer.parseInt(nmoneyToUseET.getText().toString()) < 0) {
            alert(getString(R.string.out_of_n_dollats));
        }

        nmoneyToUseET.setText("" + (previewResponse.n_dollar_spent));
        nmoneyToUseET.addTextChangedListener(nMoneyWatcher);

        String couponStr = "";
        // Each coupon description is followed by a blank line, so two coupons "X" and "Y" give
        // "X\n\nY\n\n".
        for (ShoppingCartCoupon coupon : previewResponse.coupon_list) {
            couponStr += (coupon.description + "\n\n");
        }
        couponTV.setText(couponStr);

        // The listener is replaced on each call, so the alert always shows the period of the
        // latest preview.
        detailsButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                alert(String.format(
                        getString(R.string.cart_delivery_24hrs_details_alert),
                        previewResponse.address_delivery_period.timeslot_name));
            }
        });

    }


    /**
     * The selected state of the two shipping buttons is the stored choice. Two-day shipping shows
     * the timeslot spinner and hides the 24-hour details button; 24-hour shipping does the
     * reverse.
     */
    private void setIs2DaysShipping(boolean is2DaysShipping) {
        if (is2DaysShipping) {
            shipping2Days.setSelected(true);
            shipping2Days.setTextColor(getResources().getColor(R.color.product_a88765));
            shipping24.setTextColor(Color.WHITE);
            shipping24.setSelected(false);

            timeslotLayout.setVisibility(View.VISIBLE);
            detailsButton.setVisibility(View.GONE);
        } else {
            shipping2Days.setSelected(false);
            shipping2Days.setTextColor(Color.WHITE);
            shipping24.setTextColor(getResources().getColor(R.color.product_a88765));
            shipping24.setSelected(true);

            timeslotLayout.setVisibility(View.GONE);
            detailsButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The selected state of useCurrentAddr is the stored address choice, read by getFormData and
     * validateSubmit. The new-address fields are disabled and dimmed to 0.3 alpha while the
     * current address is in use.
     */
    private void setUseCurrentUI(boolean isUseCurrent) {
        if (isUseCurrent) {
            useCurrentAddr.setSelected(true);
            useNewAddr.setSelected(false);

            newName.setEnabled(false);
            newName.setAlpha(0.3f);
            newTel.setEnabled(false);
            newTel.setAlpha(0.3f);
            flat.setEnabled(false);
            flat.setAlpha(0.3f);
            floor.setEnabled(false);
            floor.setAlpha(0.3f);
            block.setEnabled(false);
            block.setAlpha(0.3f);
            building.setEnabled(false);
            building.setAlpha(0.3f);
            street.setEnabled(false);
            street.setAlpha(0.3f);
            area.setEnabled(false);
            area.setAlpha(0.3f);
        } else {
            useCurrentAddr.setSelected(false);
            useNewAddr.setSelected(true);

            newName.setEnabled(true);
            newName.setAlpha(1f);
            newTel.setEnabled(true);
            newTel.setAlpha(1f);
            flat.setEnabled(true);
            flat.setAlpha(1f);
            floor.setEnabled(true);
            floor.setAlpha(1f);
            block.setEnabled(true);
            block.setAlpha(1f);
            building.setEnabled(true);
            building.setAlpha(1f);
            street.setEnabled(true);
            street.setAlpha(1f);
            area.setEnabled(true);
            area.setAlpha(1f);
        }
    }


    /**
     * Snapshot of the form, filled by getFormData, so that a preview and a submit send the same
     * set of values.
     */
    class DeliveryFormData {
        String totalToBePaid;

        int useNMoney;

        boolean is2DaysShipping;
        Timeslot selectedTimeSlot;

        String name;
        String tel;
        String flat;
        String floor;
        String block;
        String building;
        String street;
        String areaID;

        String staffNo;
        String mmc;
        String remarks;
    }

    /**
     * Reads every view into a new DeliveryFormData. The shipping choice decides where the delivery
     * period comes from, and the address choice decides whether the member's stored address or the
     * edit fields are used.
     */
    private DeliveryFormData getFormData() {
        DeliveryFormData mDeliveryFormData = new DeliveryFormData();

        //If n money is "", set to "0".
        if (nmoneyToUseET.getText().toString().equals("")) {
            // The watcher is detached while the empty field becomes "0", so filling it in does not
            // schedule a preview of its own.
            nmoneyToUseET.removeTextChangedListener(nMoneyWatcher);
            nmoneyToUseET.setText("0");
            nmoneyToUseET.addTextChangedListener(nMoneyWatcher);
        }

        // The total is the text last written by previewResponseToLayout, so it reflects the latest
        // preview, not a value worked out here.
        mDeliveryFormData.totalToBePaid = totalTV.getText().toString();

        //Set NMoney
        if (nmoneyToUseET.getText().toString().equals(""))
            mDeliveryFormData.useNMoney = 0;
        else
            mDeliveryFormData.useNMoney = Integer.valueOf(nmoneyToUseET.getText().toString());

        //Check delivery period
        if (shipping2Days.isSelected()) {
            mDeliveryFormData.is2DaysShipping = true;
            // Spinner index i maps to timeslotList.get(i), because getTimeslot builds both lists
            // from the same filtered slots. timeslotList is only assigned when the timeslot
            // request succeeds. With no slot selected (-1: request failed or pending, or no
            // available slot) the period stays null.
            if (timeslotSpinner.getSelectedIndex() != -1)
                mDeliveryFormData.selectedTimeSlot = timeslotList.get(timeslotSpinner.getSelectedIndex());
        } else {
            // For 24-hour shipping the period is the one the server returned in the last preview,
            // not a user choice.
            mDeliveryFormData.is2DaysShipping = false;
            if (previewResponse != null)
                mDeliveryFormData.selectedTimeSlot = previewResponse.address_delivery_period;
            else
                mDeliveryFormData.selectedTimeSlot = null;
        }

        //Set other fields
        if (useCurrentAddr.isSelected()) {
            // Current address: the name, phone and address parts come from the stored member info,
            // not from the edit fields.
            mDeliveryFormData.name = mMemberInfo.name;
            mDeliveryFormData.tel = mMemberInfo.phone_mobile_local_number;
            mDeliveryFormData.flat = mMemberInfo.addr_residential_flat;
            mDeliveryFormData.floor = mMemberInfo.addr_residential_floor;
            mDeliveryFormData.block = mMemberInfo.addr_residential_block;
            mDeliveryFormData.building = mMemberInfo.addr_residential_bldg;
            mDeliveryFormData.street = mMemberInfo.addr_residential_street;
            mDeliveryFormData.areaID = mMemberInfo.addr_residential_area_id;

            mDeliveryFormData.mmc = mmcET.getText().toString();
            mDeliveryFormData.staffNo = staffNoET.getText().toString();
            mDeliveryFormData.remarks = remarkET.getText().toString();
        } else {
            mDeliveryFormData.useNMoney = Integer.valueOf(nmoneyToUseET.getText().toString());

            mDeliveryFormData.name = newName.getText().toString();
            mDeliveryFormData.tel = newTel.getText().toString();
            mDeliveryFormData.flat = flat.getText().toString();
            mDeliveryFormData.floor = floor.getText().toString();
            mDeliveryFormData.block = block.getText().toString();
            mDeliveryFormData.building = building.getText().toString();
            mDeliveryFormData.street = street.getText().toString();
            // Needs an area index of 0 or more. validateSubmit checks this before a submit, but
            // not before a preview.
            mDeliveryFormData.areaID = areaList.get(area.getSelectedIndex()).delivery_area_id;

            mDeliveryFormData.mmc = mmcET.getText().toString();
            mDeliveryFormData.staffNo = staffNoET.getText().toString();
            mDeliveryFormData.remarks = remarkET.getText().toString();
        }

        // Debug logging of each snapshot field, including the name, phone and address entered.
        Log.d("getFormData", "totalToBePaid: " + mDeliveryFormData.totalToBePaid);
        Log.d("getFormData", "useNMoney: " + mDeliveryFormData.useNMoney);

        Log.d("getFormData", "is2DaysShipping: " + mDeliveryFormData.is2DaysShipping);
        Log.d("getFormData", "selectedTimeSlot: " + mDeliveryFormData.selectedTimeSlot);

        Log.d("getFormData", "name: " + mDeliveryFormData.name);
        Log.d("getFormData", "tel: " + mDeliveryFormData.tel);
        Log.d("getFormData", "flat: " + mDeliveryFormData.flat);
        Log.d("getFormData", "floor: " + mDeliveryFormData.floor);
        Log.d("getFormData", "block: " + mDeliveryFormData.block);
        Log.d("getFormData", "building: " + mDeliveryFormData.building);
        Log.d("getFormData", "street: " + mDeliveryFormData.street);
        Log.d("getFormData", "areaID: " + mDeliveryFormData.areaID);

        Log.d("getFormData", "mmc: " + mDeliveryFormData.mmc);
        Log.d("getFormData", "staffNo: " + mDeliveryFormData.staffNo);
        Log.d("getFormData", "remarks: " + mDeliveryFormData.remarks);

        return mDeliveryFormData;
    }

    /**
     * Sends the current form snapshot for a price preview. Its success callback stores the
     * response, keeps its coupons for the submit, and redraws the figures.
     */
    private void checkoutPreview() {
        if (isWaitingPreview) {
            return;
        }
        final DeliveryFormData formData = getFormData();

        // The shipping mode is sent as a code: 2-day gives "N" and 24-hour gives "A". The cart
        // itself is loaded from CartManager on each call rather than kept by this fragment.
        FWAPIService.CheckoutShoppingCartPreview_WithDetails(
                this,
                new APICallback() {

                    @Override
                    public void onStart() {
                        showLoadingDialog();
                        isWaitingPreview = true;
                    }

                    @Override
                    public void onErrorReturned(int errorCode, String errorMessage) {
                        closeLoadingDialog();
                        alert(errorMessage);
                        isWaitingPreview = false;
                    }

                    @Override
                    public void onNetworkError() {
                        closeLoadingDialog();
                        alert(getString(R.string.network_error));
                        isWaitingPreview = false;
                    }

                    @Override
                    public void onSuccess(String rawResponseString,
                                          Object responseObject, String dataJson) {
                        closeLoadingDialog();
                        // Kept in the field so that later snapshots take the 24-hour period from
                        // this response.
                        previewResponse = (CheckoutShoppingCartResponse) responseObject;
                        coupon_list = new ArrayList<>();
                        coupon_list = previewResponse.coupon_list;

                        previewResponseToLayout(previewResponse);
                        isWaitingPreview = false;
                    }

                },
                formData.useNMoney,
                CartManager.loadCart(getActivity()),
                formData.totalToBePaid,
                (formData.is2DaysShipping ? "N" : "A"),
                formData.selectedTimeSlot,
                formData.name,
                formData.tel,
                formData.flat,
                formData.floor,
                formData.block, formData.building,
                formData.street, formData.areaID,
                formData.remarks,
                formData.staffNo,
                formData.mmc,
                "https://app.shop.example/ShopWS/WCFService.svc/Get/PayPal/Params");
    }

    /**
     * Places the order with the same snapshot the preview uses, plus the coupons of the last
     * successful preview. Unlike the preview, it has no in-flight guard, so each tap that passes
     * validation sends a request.
     */
    private void checkoutSubmit() {
        Logger.logEvent(getActivity(), "Cart_customer", "Order_delvierysubmit", null);
        final DeliveryFormData formData = getFormData();

        FWAPIService.CheckoutShoppingCartPayPalMember(
                this,
                new APICallback() {

                    @Override
                    public void onStart() {
                        showLoadingDialog();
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

                    @Override
                    public void onSuccess(String rawResponseString,
                                          Object responseObject, String dataJson) {
                        closeLoadingDialog();
                        CheckoutShoppingCartResponse submitResponse = (CheckoutShoppingCartResponse) responseObject;
                        // The payment page address from the response is handed to the payment
                        // fragment, which replaces this sub-section inside the parent fragment.
                        Fragment mCartPaypalFragment = CartPaypalFragment.newInstance(getActivity(), submitResponse.paypal_url);
                        FragmentHelper.changeSubSection(getParentFragment(), mCartPaypalFragment);
                    }
                },
                formData.useNMoney,
                CartManager.loadCart(getActivity()),
                coupon_list,
                formData.totalToBePaid,
                (formData.is2DaysShipping ? "N" : "A"),
                formData.selectedTimeSlot,
                formData.name,
                formData.tel,
                formData.flat,
                formData.floor,
                formData.block, formData.building,
                formData.street, formData.areaID,
                formData.remarks,
                formData.staffNo,
                formData.mmc,
                "https://app.shop.example/ShopWS/WCFService.svc/Get/PayPal/Params");
    }

    /**
     * Debounces n-money edits into a single preview request.
     */
    TextWatcher nMoneyWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each edit first drops every pending post of this handler, so only the last edit in a
            // burst fires. For example, typing "1" and then "2" within one second sends one
            // preview, one second after the "2".
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(
                    new Runnable() {

                        @Override
                        public void run() {
                            // The delayed run may come after the fragment is detached, so the
                            // preview is sent only while it is still added.
                            if (isAdded())
                                checkoutPreview();
                        }

                    }, 1000);
        }
    };

    /**
     * Returns false after showing the first failing alert. The timeslot check applies whatever
     * shipping mode is chosen, so a submit needs a loaded timeslot list even for 24-hour shipping.
     */
    private boolean validateSubmit() {
        //1.shipping period 2. zone
        if (timeslotSpinner.getSelectedIndex() == -1) {
            alert(getString(R.string.cart_delivery_select_timeslot));
            return false;
        }

        // An area is required only for a new address; the current address uses the member's stored
        // area id.
        if (!useCurrentAddr.isSelected() && area.getSelectedIndex() == -1) {
            alert(getString(R.string.cart_delivery_input_area));
            return false;
        }

        //If all new address fields are empty and the member has no staff id
        if ((!useCurrentAddr.isSelected()) &&
                (LoginManager.getMemberInfo(getActivity()).staff_id == null) &&
                (isEmpty(flat) && isEmpty(floor) && isEmpty(block) &&
                        isEmpty(building) && isEmpty(street)
                        )
                ) {

            alert(getString(R.string.valid_address));
            return false;
        }

        return true;
    }

    /**
     * Whitespace counts as empty because of the trim: "  " has length 0 after trimming.
     */
    private boolean isEmpty(EditText etText) {
        return etText.getText().toString().trim().length() == 0;
    }

    /**
     * Loads the delivery timeslots once, from onCreateView. On success it fills timeslotList and
     * the spinner with the available slots and selects the first one.
     */
    private void getTimeslot() {
        FWAPIService.GetDeliveryTimeslotAvailable(this,
                new APICallback() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
                        // On error or network failure both callbacks only alert, so the spinner
                        // stays unfilled and timeslotList keeps its previous value.
                        ArrayList<Timeslot> allTimeslots = (ArrayList<Timeslot>) responseObject;
                        // Keep only available slots so spinner indexes match list indexes
                        timeslotList = new ArrayList<>();
                        ArrayList<String> strList = new ArrayList<>();

                        for (Timeslot t : allTimeslots) {
                            if (t.is_available) {
                                timeslotList.add(t);
                                strList.add(t.timeslot_name);
                            }
                        }

                        // Both lists are filled in the same loop, which keeps a spinner index
                        // equal to its timeslotList index.
                        timeslotSpinner.setContentList(strList);
                        timeslotSpinner.setSelected(0);
                    }

                    @Override
                    public void onErrorReturned(int errorCode, String errorMessage) {
                        alert(errorMessage);
                    }

                    @Override
                    public void onNetworkError() {
                        alert(getString(R.string.network_error));
                    }
                });
    }

}
