/*
 * Lets a member switch how their beauty box subscription is received, either picked up at a point
 * or delivered to an address, and sends the change to the server. onCreateView reads the cached
 * subscription info and area list and fills the delivery form with the saved address. It also
 * requests pickup points for the member's checkout type and starts in pickup mode. changeMode sets
 * isPickupMode, which decides which of the two update calls the confirm button sends. On success,
 * either update sets a CacheManager flag, closes this fragment and shows a success alert.
 */
package com.torrenor.hk.content.member;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrenor.hk.CacheManager;
import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.Logger;
import com.torrenor.hk.R;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.helper.http.APIService;
import com.torrenor.hk.helper.http.FWAPIService;
import com.torrenor.hk.helper.utils.CalendarUtil;
import com.torrenor.hk.helper.view.MTELChoiceSpinner;
import com.torrenor.hk.object.jsonbean.fw.AreaDetails;
import com.torrenor.hk.object.jsonbean.fw.BeautyBoxSubscriptionInfo;
import com.torrenor.hk.object.jsonbean.fw.PickupPoint;
import com.torrenor.hk.object.jsonbean.fw.PickupPointList;

import java.util.ArrayList;
import java.util.List;

public class MemberMyBeautyBoxEditFragment extends AbstractMemberFragment {
	BeautyBoxSubscriptionInfo mBeautyBoxSubscriptionInfo;
	PickupPointList pointListResult = new PickupPointList();
	/**
	 * Filled only when GetPickupPoints succeeds. Its order matches nameList, so a pickup spinner
	 * index is also an index into this array.
	 */
	PickupPoint[] pointList;
	/**
	 * Its order matches the names given to both area spinners, so a selected index i maps back to
	 * areaList.get(i).
	 */
	List<AreaDetails> areaList;
	ArrayList<String> nameList;
	ArrayList<String> groupList;
	public static Fragment newInstance(Context context) {
		return new MemberMyBeautyBoxEditFragment();
	}

	@Override
	protected int getSection() {
		return 5556; 
	}


	TextView statusTV;
	TextView nextDateTV;
	TextView remarksTV;
	TextView topPickup;
	TextView topDelivery;
	LinearLayout pickupLayout;
	LinearLayout deliveryLayout;
	EditText flat;
	EditText floor;
	EditText block;
	EditText building;
	EditText street;
	EditText phone;
	MTELChoiceSpinner pickupAreaSpinner;
	MTELChoiceSpinner deliveryAreaSpinner;
	MTELChoiceSpinner pickupPointSpinner;
	TextView cancel;
	TextView confirm;
	/**
	 * Set only by changeMode. It is true from the end of onCreateView onward until the delivery
	 * tab is tapped.
	 */
	boolean isPickupMode;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup)inflater.inflate(R.layout.member_mybeautybox_edit, null);
		Logger.logScreen(getActivity(), "My BB Edit Screen");
		mBeautyBoxSubscriptionInfo = LoginManager.getBBInfo(getActivity());
		statusTV = (TextView) root.findViewById(R.id.member_mybeautybox_edit_status);
		nextDateTV = (TextView) root.findViewById(R.id.member_mybeautybox_edit_nextdate);
		remarksTV = (TextView) root.findViewById(R.id.member_mybeautybox_edit_remarks);
		topPickup = (TextView) root.findViewById(R.id.member_mybeautybox_edit_pickup);
		topDelivery = (TextView) root.findViewById(R.id.member_mybeautybox_edit_delivery);
		pickupLayout = (LinearLayout) root.findViewById(R.id.member_mybeautybox_edit_pickup_layout);
		deliveryLayout = (LinearLayout) root.findViewById(R.id.member_mybeautybox_edit_delivery_layout);
		pickupAreaSpinner = (MTELChoiceSpinner) root.findViewById(R.id.member_mybeautybox_pickup_area);
		pickupPointSpinner = (MTELChoiceSpinner) root.findViewById(R.id.member_mybeautybox_pickup_point);
		flat = (EditText) root.findViewById(R.id.member_mybeautybox_delivery_flat);
		floor = (EditText)root.findViewById(R.id.member_mybeautybox_delivery_floor);
		block = (EditText)root.findViewById(R.id.member_mybeautybox_delivery_block);
		building = (EditText)root.findViewById(R.id.member_mybeautybox_delivery_building);
		street = (EditText)root.findViewById(R.id.member_mybeautybox_delivery_street);
		phone = (EditText)root.findViewById(R.id.member_mybeautybox_delivery_tel);
		deliveryAreaSpinner = (MTELChoiceSpinner) root.findViewById(R.id.member_mybeautybox_delivery_area);
		cancel = (TextView)root.findViewById(R.id.member_mybeautybox_edit_cancel);
		confirm = (TextView)root.findViewById(R.id.member_mybeautybox_edit_confirm);
		
		// The status label is always set to the active text, whatever the cached subscription
		// holds.
		statusTV.setText(getString(R.string.member_mybeautybox_status_active));
		nextDateTV.setText(CalendarUtil.formatStringDate(mBeautyBoxSubscriptionInfo.next_tx_date));
		areaList = CacheManager.loadSysAddress(getActivity());
		ArrayList<String> areanameList = new ArrayList<String>();
		// Area names are copied in list order, which keeps spinner positions aligned with
		// areaList.
		for (AreaDetails area: areaList){
			areanameList.add(area.name);
		}
		pickupAreaSpinner.setContentList(areanameList);
		// Checkout type: M = member, Q = staff with quota left, S = staff
		String checkout = "M";
		if(LoginManager.isStaff(getActivity())){
			if (CacheManager.loadStaffQuotaLeft(getActivity())){
				checkout = "Q";
			}else{
				checkout = "S";
			}
		}
		
		// The point spinner stays empty until this asynchronous request succeeds, so an early
		// confirm in pickup mode finds no selection and is refused.
		getPickupPointName(checkout);
		flat.setText(mBeautyBoxSubscriptionInfo.addr_flat);
		floor.setText(mBeautyBoxSubscriptionInfo.addr_floor);
		block.setText(mBeautyBoxSubscriptionInfo.addr_block);
		building.setText(mBeautyBoxSubscriptionInfo.addr_bldg);
		street.setText(mBeautyBoxSubscriptionInfo.addr_street);
		deliveryAreaSpinner.setContentList(areanameList);
		phone.setText(mBeautyBoxSubscriptionInfo.phone_mobile_local_number);
		// Preselects the saved delivery area by matching ids. The loop does not stop at a match,
		// so if several areas share the id the last one wins. For example, a saved id equal to the
		// id at index 2 selects entry 2.
		if (mBeautyBoxSubscriptionInfo.addr_area_id != null && !mBeautyBoxSubscriptionInfo.addr_area_id.isEmpty()){
			for (int i = 0 ; i < areanameList.size();i++){
				if (areaList.get(i).delivery_area_id.equals(mBeautyBoxSubscriptionInfo.addr_area_id)){
					deliveryAreaSpinner.setSelected(i);
				}
			}
		}
		
		topPickup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMode(true);
			}
		});
		topDelivery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMode(false);
			}
		});
		// The request type follows the visible tab, not which fields were edited.
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPickupMode){
					UpdateBeautyBoxSubscriptionInfoPickup();
				}else{
					UpdateBeautyBoxSubscriptionInfoDelivery();
				}
				
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentHelper.closeTopFragment(getActivity());
			}
		});
		
		// Called last so the initial visibility and tab colours are set after every view is bound.
		changeMode(true);
		return root;
	}
	private void getPickupPointName(String checkout_type){

		FWAPIService.GetPickupPoints(this, new APIService.APICallback() {

			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
				// The names are filled in the array's order, and the raw data JSON is cached
				// before the dialog closes.
				pointListResult = (PickupPointList)responseObject;

				pointList = pointListResult.pickup_pt_list;
				nameList = new ArrayList<String>();
				for (PickupPoint pickupPoint : pointList) {
					nameList.add(pickupPoint.name);
				}
				pickupPointSpinner.setContentList(nameList);
				CacheManager.savePickupPoint(getActivity(), dataJson);
				closeLoadingDialog();
			}
			// On an error or a network failure the dialog is closed, the error is shown, and the
			// point spinner stays unfilled.
			@Override
			public void onErrorReturned(int errorCode, String errorMessage) {
				closeLoadingDialog();
				MemberMyBeautyBoxEditFragment.this.alert(errorMessage);
			}

			@Override
			public void onNetworkError() {
				closeLoadingDialog();
				MemberMyBeautyBoxEditFragment.this.alert(getString(R.string.network_error));
			}
		}, checkout_type);
	}
	/**
	 * Besides swapping the two form layouts and the tab backgrounds, this shows pickupAreaSpinner
	 * only in delivery mode and hides it in pickup mode.
	 */
	private void changeMode(boolean isPickup){
		if (isPickup){
			pickupLayout.setVisibility(View.VISIBLE);
			deliveryLayout.setVisibility(View.GONE);
			pickupAreaSpinner.setVisibility(View.GONE);
			topPickup.setBackgroundColor(Color.WHITE);
			topDelivery.setBackgroundColor(Color.TRANSPARENT);
		}else{
			pickupLayout.setVisibility(View.GONE);
			deliveryLayout.setVisibility(View.VISIBLE);
			pickupAreaSpinner.setVisibility(View.VISIBLE);
			topPickup.setBackgroundColor(Color.TRANSPARENT);
			topDelivery.setBackgroundColor(Color.WHITE);
		}
		isPickupMode = isPickup;
	}
	private void UpdateBeautyBoxSubscriptionInfoDelivery(){
		// With no area selected the id goes out as an empty string. There is no local check like
		// the one in the pickup path.
		String areaID = "";
		if (deliveryAreaSpinner.getSelectedIndex() != -1){
			areaID = areaList.get(deliveryAreaSpinner.getSelectedIndex()).delivery_area_id;
		}
		// The recipient names are copied unchanged from the cached subscription info, because the
		// form offers no field for them.
		String surname_delivery_to = mBeautyBoxSubscriptionInfo.surname_delivery_to;
		String firstname_delivery_to  = mBeautyBoxSubscriptionInfo.firstname_delivery_to;
		FWAPIService.UpdateBeautyBoxSubscriptionInfoDelivery(this, new APIService.APICallback() {

			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
				closeLoadingDialog();
				// The flag is set before the fragment closes, and the same step is repeated in the
				// pickup path.
				CacheManager.saveIsGetBBInfo(getActivity(), true);
				FragmentHelper.closeTopFragment(getActivity());
				MemberMyBeautyBoxEditFragment.this.alert(getString(R.string.success));
			}

			@Override
			public void onErrorReturned(int errorCode, String errorMessage) {
				closeLoadingDialog();
				MemberMyBeautyBoxEditFragment.this.alert(errorMessage);
			}

			@Override
			public void onNetworkError() {
				closeLoadingDialog();
				MemberMyBeautyBoxEditFragment.this.alert(getString(R.string.network_error));
			}
		},surname_delivery_to,firstname_delivery_to,phone.getText().toString(),flat.getText().toString(),floor.getText().toString(),block.getText().toString(),building.getText().toString(),street.getText().toString(),areaID);
	}
	private void UpdateBeautyBoxSubscriptionInfoPickup(){
			String pointID = "";
			String surname_delivery_to = mBeautyBoxSubscriptionInfo.surname_delivery_to;
			String firstname_delivery_to  = mBeautyBoxSubscriptionInfo.firstname_delivery_to;
			// An index of -1 means no point is chosen, so the member is asked to pick one and no
			// request is sent.
			if (pickupPointSpinner.getSelectedIndex() == -1){
				alert(getString(R.string.cart_staff_delivery_select_shop));
				return;
			}else{
				Log.d("Sam","Selected Position: "+pickupPointSpinner.getSelectedIndex()
						+"\n\nShop id: "+pointList[pickupPointSpinner.getSelectedIndex()].shop_id);
				// pointList and the spinner share the same order, so the selected index gives the
				// right shop_id. For example, index 1 sends pointList[1].shop_id.
				pointID = pointList[pickupPointSpinner.getSelectedIndex()].shop_id;
				
			}
			FWAPIService.UpdateBeautyBoxSubscriptionInfoPickup(this, new APIService.APICallback() {

				@Override
				public void onStart() {
					showLoadingDialog();
				}

				@Override
				public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
					closeLoadingDialog();
					CacheManager.saveIsGetBBInfo(getActivity(), true);
					FragmentHelper.closeTopFragment(getActivity());
					MemberMyBeautyBoxEditFragment.this.alert(getString(R.string.success));
				}

				@Override
				public void onErrorReturned(int errorCode, String errorMessage) {
					closeLoadingDialog();
					MemberMyBeautyBoxEditFragment.this.alert(errorMessage);
				}

				@Override
				public void onNetworkError() {
					closeLoadingDialog();
					MemberMyBeautyBoxEditFragment.this.alert(getString(R.string.network_error));
				}
			},surname_delivery_to,firstname_delivery_to,pointID);
	}
}
