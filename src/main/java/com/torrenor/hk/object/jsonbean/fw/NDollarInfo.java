/*
 * Holds NDollarBag entries plus a total stored as a double; nothing here sums the bags.
 */
package com.torrenor.hk.object.jsonbean.fw;

import java.io.Serializable;
import java.util.ArrayList;

public class NDollarInfo implements Serializable {
	public ArrayList<NDollarBag> n_dollar_bag_list;
	public double amt_point_available;
}
