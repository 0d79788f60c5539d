/*
 * Provides the same visibility hook for tabs nested inside ProductDetailsFragment, but the section
 * id goes to the parent fragment, so a subclass must be added as that fragment's child.
 */
package com.torrenor.hk.content.product;

import com.torrenor.hk.AbstractFragment;

public abstract class AbstractProductSubFragment extends AbstractFragment {
	/**
	 * These are the sub-tab mode codes; this class itself does not read them.
	 */
	public static final int SUB_MODE_DESCRIPTION = 751;
	public static final int SUB_MODE_COMMENT =752;
	public static final int SUB_MODE_RECOMMENDED  = 753;
	public static final int SUB_MODE_ADD_COMMENT  = 755;
	
	
	protected abstract int getSection();
	
	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		Log("onHiddenChanged");
		if(!hidden)
			((ProductDetailsFragment)getParentFragment()).updateSectionUI(getSection());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log("onResume");
		((ProductDetailsFragment)getParentFragment()).updateSectionUI(getSection());
	}
	
}
