/*
 * Names one pickup point together with its shop id, delivery area id and group name.
 */
package com.torrenor.hk.object.jsonbean.fw;

import java.io.Serializable;

public class PickupPoint implements Serializable {
	public String delivery_area_id;
	public String name;
	public String shop_id;
	public String group_name;
}
