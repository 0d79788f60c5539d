/*
 * Pairs an int point_available with the validDate string of one bag.
 */
package com.torrenor.hk.object.jsonbean.fw;

import java.io.Serializable;

public class NDollarBag implements Serializable {
	public String validDate;
	public int point_available;
}
