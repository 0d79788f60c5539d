/*
 * One cart entry: a product and packing id pair with a quantity.
 */
package com.torrenor.hk.content.cart;

public class CartObject {
	
	public String PackingId;
	public String ProductId;
	public int qty;

}
