/*
 * Gathers one subscription's delivery address, recipient names, preference lists, PayPal status
 * fields and item history into a holder with public fields and no logic. The history list holds
 * BeautyBoxSubscriptionItemRecord entries, and the three preference lists hold plain strings. Each
 * list stays null until something assigns it, so readers must check before iterating.
 */
package com.torrenor.hk.object.jsonbean.fw;

import java.io.Serializable;
import java.util.ArrayList;

public class BeautyBoxSubscriptionInfo implements Serializable {
	public ArrayList<String> body_preferences;
	public String addr_area_id;
	public String addr_block;
	public String addr_bldg;
	public ArrayList<BeautyBoxSubscriptionItemRecord> history;
	public String delivery_type;
	public String firstname_delivery_to;
	public ArrayList<String> hobby_preferences;
	public String next_tx_date;
	public String paypal_reason_code;
	public String paypal_reason;
	public String phone_mobile_local_number;
	public String paypal_auth_status;
	public String reminder_msg_active_or_suspended;
	public String addr_street;
	public String shop_location_id;
	public ArrayList<String> skin_preferences;
	/**
	 * The only numeric field in the class; it reads as 0 when never set.
	 */
	public int subscription_month;
	public String subscribe_mode;
	public String price_to_subscribe;
	public String addr_floor;
	public String subscription_status;
	public String surname_delivery_to;
	public String addr_flat;
}
