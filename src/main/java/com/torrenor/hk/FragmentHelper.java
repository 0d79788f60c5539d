/*
 * Switches fragments at two levels: the activity's container R.id.main through its support
 * fragment manager, and a parent fragment's container R.id.sub through that fragment's child
 * fragment manager. Each level offers three moves: push a fragment over the current one with a
 * back-stack entry, reset the level by clearing its back stack and replacing the content, and pop
 * the top entry.
 */
package com.torrenor.hk;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

public class FragmentHelper {

    // ------------------------------------- MAIN FUNCTION -----------------------------------------

    public static void startChildFragment(FragmentActivity ctxt, Fragment fragment) {
        FragmentManager fm = ctxt.getSupportFragmentManager();
        Fragment currentFragment = fm.findFragmentById(R.id.main);
        Log.d("jordan", "currentFragment null: " + (currentFragment == null));

        FragmentTransaction fragTrans = ctxt.getSupportFragmentManager().beginTransaction();

        // Hides rather than removes the current fragment, so it keeps its state; because the
        // transaction goes on the back stack, popping it removes the new fragment and shows the
        // hidden one again.
        if (currentFragment != null)
            fragTrans.hide(currentFragment);

        fragTrans.add(R.id.main, fragment);
        fragTrans.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragTrans.addToBackStack(null);
        fragTrans.commit();
    }

    public static void changeSection(FragmentActivity ctxt, Fragment newFragment) {
        // A null name with POP_BACK_STACK_INCLUSIVE clears every entry; the pop is queued ahead of
        // the replace, and the replace is not added to the back stack, so back cannot return to
        // what it displaced.
        ctxt.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        FragmentTransaction fragTrans = ctxt.getSupportFragmentManager().beginTransaction();
        fragTrans.replace(R.id.main, newFragment);
        fragTrans.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragTrans.commit();
    }

    public static void closeTopFragment(FragmentActivity ctxt) {

        // Guards the pop so that a call with an empty back stack does nothing.
        if (ctxt.getSupportFragmentManager().getBackStackEntryCount() > 0)
            ctxt.getSupportFragmentManager().popBackStack();

    }

    // ---------------------------------- SUB-FUNCTION -----------------------------------------

    public static void startChildSubFragment(Fragment ctxtFragment, Fragment fragment) {
        // Same push as startChildFragment, but in the child fragment manager of ctxtFragment,
        // whose back stack is separate from the activity's.
        FragmentManager fm = ctxtFragment.getChildFragmentManager();
        Fragment currentFragment = fm.findFragmentById(R.id.sub);

        FragmentTransaction fragTrans = fm.beginTransaction();

        if (currentFragment != null)
            fragTrans.hide(currentFragment);

        fragTrans.add(R.id.sub, fragment);
        fragTrans.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragTrans.addToBackStack(null);
        fragTrans.commit();


    }

    public static void changeSubSection(Fragment ctxtFragment, Fragment newFragment) {
        // Mirrors changeSection on the child fragment manager: clears every child entry, then
        // replaces R.id.sub without a back-stack entry.
        FragmentManager fm = ctxtFragment.getChildFragmentManager();
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        FragmentTransaction fragTrans = fm.beginTransaction();
        fragTrans.replace(R.id.sub, newFragment);
        fragTrans.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragTrans.commit();
    }

    public static void closeTopSubFragment(Fragment ctxtFragment) {
        FragmentManager fm = ctxtFragment.getChildFragmentManager();
        if (fm.getBackStackEntryCount() > 0)
            fm.popBackStack();

    }

}
