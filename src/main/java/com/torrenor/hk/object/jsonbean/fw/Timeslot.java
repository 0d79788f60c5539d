/*
 * Names one delivery slot with its start time as a string and an availability flag.
 */
package com.torrenor.hk.object.jsonbean.fw;

import java.io.Serializable;

public class Timeslot implements Serializable {
	public String timeslot_name;
	public String datetime_start;
	public boolean is_available;
}
