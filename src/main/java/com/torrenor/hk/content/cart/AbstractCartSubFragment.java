/*
 * Base for cart steps shown inside CartFragment: each subclass names its section code, and on
 * resume or when unhidden it asks the parent to refresh its UI for that code.
 */
package com.torrenor.hk.content.cart;

import com.torrenor.hk.AbstractFragment;

public abstract class AbstractCartSubFragment extends AbstractFragment {
	public static final int CART_SUBSECTION_MYCART = 851;
	public static final int CART_SUBSECTION_DELIVERY = 852;
	public static final int CART_SUBSECTION_PAYMENT = 853;
	public static final int CART_SUBSECTION_THANKYOU = 854;
	
	public static final int CART_SUBSECTION_BA_PAYMENT = 855;
	
	protected abstract int getSection();

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		Log("onHiddenChanged");
		if (!hidden) {
			((CartFragment) getParentFragment()).updateSectionUI(getSection());
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log("onResume");
		((CartFragment) getParentFragment()).updateSectionUI(getSection());
	}
	
}
