/*
 * Base for the sub-pages shown inside BeautyBoxMainPageFragment. Each subclass gives a section
 * code through getSection. Whenever the page becomes visible, either by being unhidden or by
 * resuming while not hidden, it passes that code to the parent's updateSectionUI.
 */
package com.torrenor.hk.content.beautybox;

import com.torrenor.hk.AbstractFragment;

public abstract class AbstractBeautyBoxSubFragment extends AbstractFragment {

    /**
     * Section codes that subclasses return from getSection; the parent also receives them through
     * changeSubSection.
     */
    public static final int SUB_MODE_ABOUT = 951;
    public static final int SUB_MODE_SHARE = 952;
    public static final int SUB_MODE_HERO_PRODUCT = 953;
    public static final int SUB_MODE_HERO_TREATMENT = 954;
    public static final int SUB_MODE_ORDER_REFERRAL = 956;
    public static final int SUB_MODE_ADD_SHARE = 957;

    protected abstract int getSection();

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log("onHiddenChanged");
        if (!hidden) {
            // The cast needs this fragment to be a child of BeautyBoxMainPageFragment; under any
            // other parent it throws ClassCastException.
            BeautyBoxMainPageFragment parent = (BeautyBoxMainPageFragment) getParentFragment();
            parent.updateSectionUI(getSection());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log("onResume");
        // A page hidden under another one resumes with it but must not take over the section.
        if (!isHidden()) {
            BeautyBoxMainPageFragment parent = (BeautyBoxMainPageFragment) getParentFragment();
            parent.updateSectionUI(getSection());
        }
    }
}
