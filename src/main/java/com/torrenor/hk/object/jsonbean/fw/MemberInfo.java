/*
 * Holds a member's profile: residential address parts, contact details, a birthday split into
 * three ints, login and session times, linked Facebook fields, referral data and available points.
 * Flags are stored in two styles. isActive and HasSkinTest are booleans, while allow_receive_edm
 * and is_activation_required are strings, so switching a field between these styles changes its
 * type for every reader.
 */
package com.torrenor.hk.object.jsonbean.fw;

import java.io.Serializable;

public class MemberInfo implements Serializable {
	public String addr_residential_block;
	public String gender;
	public String FacebookId;
	public String staff_id;
	public String activation_code;
	public String allow_receive_edm;
	public String FacebookExpires;
	public String member_id;
	/**
	 * birthday_month, birthday_day and birthday_year are ints that read as 0 when never set, so 0
	 * cannot be told apart from a missing date.
	 */
	public int birthday_month;
	public boolean isActive;
	public boolean HasSkinTest;
	public int birthday_day;
	public String referringCode;
	public String Avatar;
	public String FacebookEmail;
	public boolean isProductAppReferralCodeAssigned;
	public String addr_residential_area_id;
	public String addr_email;

	public String addr_residential_bldg;
	public String name;
	public String addr_residential_street;
	public String datetime_websession_last_login;
	public String FacebookAccessToken;
	public String login_id;
	public String name_nick;
	public String datetime_mobappsession_last_login;
	public String addr_residential_floor;
	public int amt_point_available;
	public String is_activation_required;
	public String phone_mobile_local_number;
	public String referral_id;
	public String member_type;
	public int birthday_year;
	public String addr_residential_flat;
}
