/*
 * Pairs a product id with a packing id, both held as strings.
 */
package com.torrenor.hk.object.jsonbean.fw;

import java.io.Serializable;

public class ProductPackingId implements Serializable {
	public String product_id;
	public String packing_id;
}
