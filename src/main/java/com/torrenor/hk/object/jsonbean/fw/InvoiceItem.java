package com.torrenor.hk.object.jsonbean.fw;

import java.io.Serializable;

/**
 * Describes one invoice line: product and packing ids, names and brand, an int unit price,
 * quantity, free quantity and subtotal. It also has flags for gift, combo, product detail and
 * whether the current user commented.
 */
public class InvoiceItem implements Serializable {

	public boolean HasProductDetail;
	public String id;
	public String nameEng;
	public boolean isGift;
	public String packing_id;
	public String product_id;
	public String name;
	public int unitPrice;
	public String thumbnail;
	public int qty;
	public int qtyFreeOffered;
	public int subtotal;
	public String unitName;
	public boolean isCommentedByCurrUser;
	public String status;
	public boolean isCombo;
	public String productBrandName;
	public String productBrandId;

}
