/*
 * Records one point movement: date, validity date, action type, status, invoice number, friend
 * name, and int points used and earned.
 */
package com.torrenor.hk.object.jsonbean.fw;

import java.io.Serializable;

public class NDollarRecord implements Serializable {
	public String statusDesc;
	public String date;
	public String validDate;
	public String actionType;
	public String invoiceNo;
	public int pointUsed;
	public int pointEarned;

	public String friendName;
}
