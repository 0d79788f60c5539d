/*
 * Launches a barcode scanner app through the "com.google.zxing.client.android.SCAN" intent as soon
 * as the fragment is first created. The "SCAN_RESULT" text it returns is looked up with
 * TorrenorUtils.findPackingByCode, and the packing found goes to MemberActivity.gotoSection. A
 * missing scanner app, a cancelled scan, an empty code and an unknown code each end in an alert
 * instead.
 */
package com.torrenor.hk.content.member;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.torrenor.hk.R;
import com.torrenor.hk.TorrenorUtils;
import com.torrenor.hk.object.jsonbean.mtel.PackingObject;

/**
 * Reads a product's barcode with a barcode scanner app and opens that product (MemberActivity
 * hands it back to MainActivity as section 5568).
 */
public class MemberScanFragment extends AbstractMemberFragment {

	private static final int SCAN = 1;

	public static Fragment newInstance(Context context) {
		return new MemberScanFragment();
	}

	@Override
	protected int getSection() {
		return 5561;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on a first creation: after a restore, such as a rotation, the scanner was already
		// launched and its result still arrives here.
		if (savedInstanceState == null) {
			try {
				startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), SCAN);
			} catch (ActivityNotFoundException e) {
				alert(getString(R.string.scan_no_code));
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != SCAN) {
			return;
		}
		// A cancelled scan, or one with no data, gives null and takes the same alert as an empty
		// code.
		String code = resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra("SCAN_RESULT") : null;
		if (code == null || code.isEmpty()) {
			alert(getString(R.string.scan_no_code));
			return;
		}
		PackingObject packing = TorrenorUtils.findPackingByCode(getActivity(), code);
		if (packing == null) {
			alert(getString(R.string.product_not_exists));
		} else {
			((MemberActivity) getActivity()).gotoSection(5568, packing);
		}
	}
}
