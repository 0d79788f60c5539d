/*
 * Holds sign-up form values, all as strings. These include a date of birth split into three parts,
 * a password with its confirmation, two agreement fields, Facebook fields, a referral code and
 * residential address parts. Nothing here compares Password with ConfirmPassword or turns the date
 * strings into numbers.
 */
package com.torrenor.hk.object.jsonbean.fw;

import java.io.Serializable;

public class RegistrationInfo implements Serializable {
	public String Password;
	public String dob_year;
	public String gender;
	public String addr_email;
	public String staff_id;
	public String name_nick;
	public String ConfirmPassword;
	public String ProductAppReferralCode;
	public String dob_day;
	public String FacebookId;
	public String Agree2;
	public String addr_residential_flat;
	public String phone_mobile_local_number;
	public String addr_residential_street;
	public String FacebookEmail;
	public String addr_residential_bldg;
	public String FacebookAccessToken;
	public String Agree;
	public String dob_month;
	public String FacebookExpires;
	public String addr_residential_area_id;
	public String addr_residential_floor;
	public String addr_residential_block;
	public String name;
}
