package com.torrenor.hk.helper.utils;

import android.util.Patterns;

public class ValidateUtils {

	public static boolean isEmailValid(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** A local (Hong Kong) mobile number: 8 digits starting with 4 to 9. */
	public static boolean isTelValid(String tel) {
		return tel.matches("[4-9]\\d{7}");
	}
}
