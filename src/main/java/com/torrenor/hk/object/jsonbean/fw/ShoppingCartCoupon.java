/*
 * Describes one coupon by type and description, with int used and available quantities.
 */
package com.torrenor.hk.object.jsonbean.fw;

import java.io.Serializable;

public class ShoppingCartCoupon implements Serializable {
	public int qty_used;
	public String type;
	public int qty_available;
	public String description;
}
