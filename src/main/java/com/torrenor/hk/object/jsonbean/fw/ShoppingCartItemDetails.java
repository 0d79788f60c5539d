/*
 * Describes one cart line: product and packing ids, int quantities in total, to purchase and to
 * offer, unit final price, subtotal and a discount limitation note.
 */
package com.torrenor.hk.object.jsonbean.fw;

import java.io.Serializable;

public class ShoppingCartItemDetails implements Serializable {
	public int qty_to_be_offered;
	public int amt_unit_final_price;
	public String ProductId;
	public String PackingId;
	public int qty;
	public String discount_limitation_desc;
	public int qty_to_be_purchased;
	public int amt_subtotal_final;
}
