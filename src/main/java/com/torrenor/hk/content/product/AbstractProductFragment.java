/*
 * Keeps MainActivity's section UI in step with the visible product screen: when a subclass resumes
 * or is unhidden, it reports its own section id through updateSectionUI.
 */
package com.torrenor.hk.content.product;

import com.torrenor.hk.AbstractFragment;
import com.torrenor.hk.MainActivity;

public abstract class AbstractProductFragment extends AbstractFragment {
	
	protected abstract int getSection();
	
	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		Log("onHiddenChanged");
		if(!hidden)
			((MainActivity)getActivity()).updateSectionUI(getSection());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log("onResume");
		((MainActivity)getActivity()).updateSectionUI(getSection());
	}
	
}
