/*
 * One entry of BeautyBoxSubscriptionInfo.history: item name, an int sort order and a status
 * string.
 */
package com.torrenor.hk.object.jsonbean.fw;

import java.io.Serializable;

public class BeautyBoxSubscriptionItemRecord implements Serializable {
	public String item_name;
	public int sort_order;
	public String status;
}
