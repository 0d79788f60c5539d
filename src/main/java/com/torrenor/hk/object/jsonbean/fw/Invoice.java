/*
 * Holds one invoice: delivery details, dates, ids, an int amount, member points used and gained, a
 * gift-box flag and message, and its InvoiceItem list. The id and invoiceNo fields are separate
 * strings, and nothing in the class links them.
 */
package com.torrenor.hk.object.jsonbean.fw;

import java.io.Serializable;
import java.util.ArrayList;

public class Invoice implements Serializable {

	public String statusDesc;
	public String deliveryTo;
	public String deliveryPhone;
	public String deliveryDateTime;
	public String deliveryMethod;
	public String date;
	public String id;
	public int amount;
	public int memberPointUsed;
	public int memberPointGained;
	public String deliveryAddr;
	public String invoiceRemark;
	public String usedCouponDesc;
	public String invoiceNo;
	public boolean IsGiftBox;
	public String GiftMsg;
	public String datetime_delivery_desc;
	public String deliveryEmail;
	public ArrayList<InvoiceItem> itemList;

}
