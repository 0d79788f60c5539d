/*
 * Hosts the cart screen: on creation it clears every bottom tab selection and installs a
 * CartFragment, passing the paypalUrl extra along when the launching intent carries one. Each
 * start refreshes login status and cart count, and gotoSection closes the activity for a fixed set
 * of section codes, handing the code back as the result.
 */
package com.torrenor.hk.content.cart;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.torrenor.hk.AbstractContentFragmentActivity;
import com.torrenor.hk.FragmentHelper;

public class CartActivity extends AbstractContentFragmentActivity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String paypalUrl = getIntent().getStringExtra("paypalUrl");
		
		bottomTab1.setSelected(false);
		bottomTab2.setSelected(false);
		bottomTab3.setSelected(false);
		bottomTab4.setSelected(false);
		bottomTab5.setSelected(false);
		if (paypalUrl != null) {
			Fragment f = CartFragment.newInstance(this, paypalUrl);
			FragmentHelper.changeSection(this, f);
		} else {
			Fragment f = CartFragment.newInstance(this);
			FragmentHelper.changeSection(this, f);
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		updateLoginStatus();
		updateCartNum();
	}

	@Override
	public void gotoSection(int sectionCode, Object object) {

		// Sections handled outside the cart: return the code to the caller and close
		switch (sectionCode) {
		case 5550:
		case 5551:
		case 5552:
		case 5553:
		case 5554:
		case 5555:
		case 5556:
		case 5557:
		case 5558:
		case 5559:
		case 5560:
		case 5561:
		case 5562:
		case 5563:
		case 5564:
		case 5580:
		case 5581:
			// The section code itself becomes the result code seen by the launching activity; any
			// code not listed falls through the switch and is ignored.
			setResult(sectionCode);
			finish();
			break;
		}
	}
}
