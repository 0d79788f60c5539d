/*
 * Pairs a display name with a delivery area id, both held as strings.
 */
package com.torrenor.hk.object.jsonbean.fw;

import java.io.Serializable;

public class AreaDetails implements Serializable {
	public String name;
	public String delivery_area_id;
}
