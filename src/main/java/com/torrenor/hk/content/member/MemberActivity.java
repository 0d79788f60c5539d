/*
 * Hosts the member area and routes every navigation through gotoSection, starting with the section
 * code given in the launch intent. Section codes fall into three groups. Some swap in a member
 * fragment, and most of these need a login; without one they launch LoginActivity instead. Others
 * close this activity and return the code to the caller as the result code, sometimes with an
 * "intentData" extra. Unknown codes do nothing. Drawer and toolbar clicks map to codes in onClick,
 * and shown fragments report their code back through updateCurrentSection.
 */
package com.torrenor.hk.content.member;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ScrollView;

import com.torrenor.hk.AbstractContentFragmentActivity;
import com.torrenor.hk.CacheManager;
import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.MainActivity;
import com.torrenor.hk.R;
import com.torrenor.hk.content.login.LoginActivity;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.object.jsonbean.mtel.InitObject;
import com.torrenor.hk.object.jsonbean.mtel.PackingObject;

public class MemberActivity extends AbstractContentFragmentActivity implements View.OnClickListener {
    /**
     * Holds the last section code reported by a member fragment through updateCurrentSection.
     */
    int currentSection;

    /**
     * The REQUEST_CODE_MEMBER request code lets the caller's onActivityResult tell this activity's
     * results apart, and the result code it receives is the section code chosen in gotoSection.
     */
    public static void startMemberActivityForResult(Activity mainActivity, int startingSection) {
        Intent intent = new Intent(mainActivity, MemberActivity.class);
        intent.putExtra("startingSection", startingSection);
        mainActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_MEMBER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bottomBar.setVisibility(View.GONE);
        // With no extra the profile section, 5555, opens.
        int startingSection = getIntent().getIntExtra("startingSection", 5555);

        // The object is null at start, so a code that expects a payload returns a null
        // "intentData" extra, and the cart codes return a plain result.
        gotoSection(startingSection, null);
    }

    @Override
    public void gotoSection(int section, Object object) {
        Intent returnIntent;

        switch (section) {
            // product details are opened by the caller
            case 5568:
                // The object must be a PackingObject or null, or the cast throws. The caller reads
                // it from "intentData" and can tell this case from the others by the result code,
                // 5568.
                returnIntent = new Intent();
                PackingObject data = (PackingObject) object;
                returnIntent.putExtra("intentData", data);
                setResult(section, returnIntent);

                finish();
                break;
            case 5555:
                // The login gate keeps this activity open under LoginActivity, which is started
                // with false; the current content stays as it was.
                if (!LoginManager.isLoggedIn(this)) {
                    LoginActivity.startLoginActivity(this, false);
                } else {
                    Fragment mMemberProfileFragment = MemberProfileFragment.newInstance(this);
                    FragmentHelper.changeSection(this, mMemberProfileFragment);
                    // After the swap, the right drawer is scrolled back to the top and closed, so
                    // the next opening starts at its first item.
                    right_drawer_scroll.fullScroll(ScrollView.FOCUS_UP);
                    drawer.closeDrawer(navRightList);
                }

                break;
            case 5556:
                if (!LoginManager.isLoggedIn(this)) {
                    LoginActivity.startLoginActivity(this, false);
                } else {
                    Fragment mMemberMyBeautyBoxFragment = MemberMyBeautyBoxFragment.newInstance(this);
                    FragmentHelper.changeSection(this, mMemberMyBeautyBoxFragment);
                    right_drawer_scroll.fullScroll(ScrollView.FOCUS_UP);
                    drawer.closeDrawer(navRightList);
                }

                break;
            case 5557:
                if (!LoginManager.isLoggedIn(this)) {
                    LoginActivity.startLoginActivity(this, false);
                } else {
                    Fragment mMemberWishListFragment = MemberWishListFragment.newInstance(this);
                    FragmentHelper.changeSection(this, mMemberWishListFragment);
                    right_drawer_scroll.fullScroll(ScrollView.FOCUS_UP);
                    drawer.closeDrawer(navRightList);
                }

                break;
            case 5558:
                if (!LoginManager.isLoggedIn(this)) {
                    LoginActivity.startLoginActivity(this, false);
                } else {
                    Fragment mMemberPurchaseHistoryProductFragment = MemberPurchaseHistoryProductFragment.newInstance(this);
                    FragmentHelper.changeSection(this, mMemberPurchaseHistoryProductFragment);
                    right_drawer_scroll.fullScroll(ScrollView.FOCUS_UP);
                    drawer.closeDrawer(navRightList);
                }

                break;
            case 5559:
                if (!LoginManager.isLoggedIn(this)) {
                    LoginActivity.startLoginActivity(this, false);
                } else {
                    Fragment mMemberBuyingHistoryFragment = MemberPurchaseHistoryTableFragment.newInstance(this);
                    FragmentHelper.changeSection(this, mMemberBuyingHistoryFragment);
                    right_drawer_scroll.fullScroll(ScrollView.FOCUS_UP);
                    drawer.closeDrawer(navRightList);
                }
                break;
            case 5560:
                if (!LoginManager.isLoggedIn(this)) {
                    LoginActivity.startLoginActivity(this, false);
                } else {
                    Fragment mMemberNMoneyFragment = MemberNMoneyFragment.newInstance(this);
                    FragmentHelper.changeSection(this, mMemberNMoneyFragment);
                    right_drawer_scroll.fullScroll(ScrollView.FOCUS_UP);
                    drawer.closeDrawer(navRightList);
                }
                break;
            case 5561:
                if (!LoginManager.isLoggedIn(this)) {
                    LoginActivity.startLoginActivity(this, false);
                } else {
                    Fragment mMemberScanFragment = MemberScanFragment.newInstance(this);
                    FragmentHelper.changeSection(this, mMemberScanFragment);
                    right_drawer_scroll.fullScroll(ScrollView.FOCUS_UP);
                    drawer.closeDrawer(navRightList);
                }

                break;
            case 5562:
                if (!LoginManager.isLoggedIn(this)) {
                    LoginActivity.startLoginActivity(this, false);
                } else {
                    Fragment mMemberActivityHistoryFragment = MemberActivityHistoryFragment.newInstance(this);
                    FragmentHelper.changeSection(this, mMemberActivityHistoryFragment);
                    right_drawer_scroll.fullScroll(ScrollView.FOCUS_UP);
                    drawer.closeDrawer(navRightList);
                }
                break;
            case 5563:
                if (!LoginManager.isLoggedIn(this)) {
                    LoginActivity.startLoginActivity(this, false);
                } else {
                    Fragment mMemberMessageFragment = MemberMessageFragment.newInstance(this);
                    // This case scrolls the drawer before changing the section; the other gated
                    // cases do it the other way round.
                    right_drawer_scroll.fullScroll(ScrollView.FOCUS_UP);
                    FragmentHelper.changeSection(this, mMemberMessageFragment);
                    drawer.closeDrawer(navRightList);
                }
                break;
            case 5564:
                // Settings is the only drawer section opened without a login check.
                Fragment mSettingsFragment = SettingsFragment.newInstance(this);
                FragmentHelper.changeSection(this, mSettingsFragment);
                right_drawer_scroll.fullScroll(ScrollView.FOCUS_UP);
                drawer.closeDrawer(navRightList);
                break;

            // sections handled by the caller: report the code back and close
            case 5550:
            case 5551:
            case 5552:
            case 5553:
            case 5554:
            case 5572:
            case 5574:
            case 5575:
            case 5576:
            case 5581:
                // These codes carry no payload: the caller gets only the result code, e.g. 5572
                // returns resultCode 5572 with no data Intent.
                setResult(section);
                finish();
                break;
            case 5567:
                returnIntent = new Intent();
                PackingObject heroObject = (PackingObject) object;
                returnIntent.putExtra("intentData", heroObject);
                setResult(section, returnIntent);
                finish();
                break;
            case 5579:
                returnIntent = new Intent();
                PackingObject regimenObject = (PackingObject) object;
                returnIntent.putExtra("intentData", regimenObject);
                setResult(section, returnIntent);
                finish();
                break;
            case 5570:
                // The text comes from the cached init object, not from a request. Unlike the
                // drawer sections, this case and 5571 neither check the login nor close the
                // drawer.
                InitObject initObject = CacheManager.loadInit(this);
                Fragment privacyFragment = SettingsAboutTNCPrivacyFragment.newInstance(this, initObject.privacyPolicy, "Setting Privacy Screen");
                FragmentHelper.changeSection(this, privacyFragment);
                break;
            case 5571:
                InitObject initObject2 = CacheManager.loadInit(this);
                Fragment usageFragment = SettingsAboutTNCPrivacyFragment.newInstance(this, initObject2.disclaimer, "Setting Disclaimer Screen");
                FragmentHelper.changeSection(this, usageFragment);
                break;
            case 5573:
                // Here the object must be a String, the referring URL, which is returned in
                // "intentData".
                Intent returnIntent2 = new Intent();
                String referringURL = (String) object;
                returnIntent2.putExtra("intentData", referringURL);
                setResult(section, returnIntent2);
                finish();
                break;
            // cart: optionally pass a string back to the caller
            case 5565:
            case 5600:
                // Any object that is not a String, null included, takes the plain branch, so the
                // caller gets the code with no data.
                if (object != null && object instanceof String) {
                    returnIntent = new Intent();
                    String jumpToCart = (String) object;
                    returnIntent.putExtra("intentData", jumpToCart);
                    setResult(section, returnIntent);
                } else {
                    setResult(section);
                }
                finish();
                break;
            // Unknown codes leave the screen unchanged, so a launch with such a code shows no
            // section.
            default:
                break;

        }

    }

    /**
     * Called by AbstractMemberFragment on resume and when a fragment is shown again, so the value
     * follows the visible member screen.
     */
    public void updateCurrentSection(int section) {
        currentSection = section;
    }

    @Override
    public void onClick(View view) {
        // Each view ID maps to one section code with no payload; e.g. right_drawer_1 gives 5556,
        // and btnCart gives 5565, which closes this activity with a plain result.
        switch (view.getId()) {

            case R.id.btnCart:
                gotoSection(5565, null);

                break;
            case R.id.btnMenu:
                drawer.openDrawer(navRightList);
                break;
            case R.id.right_drawer_profilepic_frame:
                gotoSection(5555, null);
                break;
            case R.id.right_drawer_1:
                gotoSection(5556, null);

                break;
            case R.id.right_drawer_2:
                gotoSection(5557, null);
                break;
            case R.id.right_drawer_3:
                gotoSection(5558, null);

                break;
            case R.id.right_drawer_4:
                gotoSection(5559, null);

                break;
            case R.id.right_drawer_5:
                gotoSection(5560, null);

                break;
            case R.id.right_drawer_6:
                gotoSection(5561, null);

                break;

            case R.id.right_drawer_7:
                gotoSection(5562, null);

                break;
            case R.id.right_drawer_8:
                gotoSection(5563, null);

                break;
            case R.id.right_drawer_9:
                gotoSection(5564, null);
                break;
            default:
                break;
        }

    }

}
