/*
 * Base for member screens: each time one resumes or becomes visible again, it reports its
 * getSection code to the hosting MemberActivity, so the activity always knows the shown section;
 * the host must be a MemberActivity for the cast to work.
 */
package com.torrenor.hk.content.member;

import com.torrenor.hk.AbstractFragment;

abstract public class AbstractMemberFragment extends AbstractFragment {


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log("onHiddenChanged");
        if (!hidden) {
            ((MemberActivity) getActivity()).updateCurrentSection(getSection());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log("onResume");
        ((MemberActivity) getActivity()).updateCurrentSection(getSection());
    }

    abstract protected int getSection();

}
