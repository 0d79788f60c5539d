/*
 * Carries a token string with a long issued value and an expires value stored as a double.
 */
package com.torrenor.hk.object.jsonbean.fw;

import java.io.Serializable;

public class AppAuth implements Serializable {
	public double expires;
	public long issued;
	public String token;
}
