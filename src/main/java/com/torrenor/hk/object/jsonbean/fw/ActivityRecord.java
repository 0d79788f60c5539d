/*
 * Holds one activity entry as seven public String fields that callers set and read directly.
 */
package com.torrenor.hk.object.jsonbean.fw;

import java.io.Serializable;

public class ActivityRecord implements Serializable {
	public String Date;
	public String FriendName;
	public String ItemEarned;
	public String StatusDesc;
	public String Type;

    public String Desc;

    public String ExpiryDate;
}
