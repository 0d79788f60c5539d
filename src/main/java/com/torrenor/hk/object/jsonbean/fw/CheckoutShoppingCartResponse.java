/*
 * Describes a checked-out cart: the delivery address and recipient, the item and coupon lists, a
 * delivery Timeslot, a PayPal URL and invoice reference, and whole-number money amounts. Amounts
 * such as items_subtotal_cost, discounted, delivery_charge, n_dollar_spent and total_to_be_paid
 * are plain ints with no arithmetic here, so nothing checks that they add up. The lists and the
 * Timeslot stay null unless assigned.
 */
package com.torrenor.hk.object.jsonbean.fw;

import java.io.Serializable;
import java.util.ArrayList;

public class CheckoutShoppingCartResponse implements Serializable {
	public String delivery_method;
	public String staff_no;
	public String checkout_remark;
	public ArrayList<ShoppingCartItemDetails> item_details_list;
	public String addr_area_id;
	public String addr_block;
	public String addr_bldg;
	public int n_dollar_available;
	public int n_dollar_gained;
	public Timeslot address_delivery_period;
	public String mmc;
	public String phone_mobile_local_number;
	public String paypal_url;
	public int total_to_be_paid;
	public ArrayList<ShoppingCartCoupon> coupon_list;
	public String shop_location_id;
	public int items_subtotal_cost;
	public String addr_street;
	public int n_dollar_spent;
	public String invoice_reference_number;
	public String addr_floor;
	public int discounted;
	public int delivery_charge;
	public String name_delivery_to;
	public String checkout_type;
	public String addr_flat;
}
