/*
 * Puts title, subtitle and details text around an array of PickupPoint; the class is not
 * Serializable.
 */
package com.torrenor.hk.object.jsonbean.fw;

public class PickupPointList {
	public String details;
	public PickupPoint[] pickup_pt_list;
	public String subtitle;
	public String title;
}
