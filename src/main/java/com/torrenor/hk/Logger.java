/*
 * Sends Google Analytics hits through the application's tracker: screen views, events, and custom
 * dimensions that describe the current user. logCustomDimension maps the member tier string to a
 * user-type label and, for logged-in users, adds member id, gender and an age from getDiffYears.
 */
package com.torrenor.hk;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.helper.utils.CalendarUtil;
import com.torrenor.hk.object.jsonbean.fw.MemberInfo;

import java.util.Calendar;

public class Logger {

    /**
     * The screen name is set on the shared tracker, so later hits from that tracker carry it too.
     */
    public static void logScreen(Activity activity, String screenName) {

        // The activity's application must be a TorreNorApplication, otherwise the cast throws.
        Tracker t = ((TorreNorApplication) activity.getApplication()).getGATracker();

        t.setScreenName(screenName);
        Log.d("Logger", "logScreen: " + screenName);
        t.send(new HitBuilders.ScreenViewBuilder().build());

    }

    public static void logEvent(Activity activity, String category, String action, String label) {

        Tracker t = ((TorreNorApplication) activity.getApplication()).getGATracker();

        Log.d("Logger", "logEvent: " + category + " " + action + " " + label);
        t.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());

    }

    /**
     * Dimension 1 is always the user type; dimensions 2 to 4 are added only for logged-in users.
     */
    public static void logCustomDimension(Activity activity) {

        Tracker t = ((TorreNorApplication) activity.getApplication()).getGATracker();

        String userType;

        // member type
        String williamTier = LoginManager.getWilliamTier(activity);

        // A tier string that matches none of these falls back to "Guest"; a null tier throws on
        // equals.
        if (williamTier.equals("GuestLogin")) {
            userType = "Guest";
        } else if (williamTier.equals("NonBBUser")) {
            userType = "Non BB";
        } else if (williamTier.equals("InactiveBeautyBox")) {
            userType = "Inactive BB";
        } else if (williamTier.equals("OneMonth120BeautyBox")) {
            userType = "BB 120";
        } else if (williamTier.equals("OneMonth180BeautyBox")) {
            userType = "BB 180";
        } else if (williamTier.equals("SixMonthBeautyBox")) {
            userType = "BB 960";

        } else {
            // should not reach here
            userType = "Guest";
        }

        if(LoginManager.isLoggedIn(activity)){
            MemberInfo mMemberInfo = LoginManager.getMemberInfo(activity);

            // get member id
            String memberId = LoginManager.getMemberInfo(activity).member_id;

            // get gender
            String gender = LoginManager.getMemberInfo(activity).gender;

            // get birthday
            Calendar birthday = CalendarUtil.newCalendar(mMemberInfo.birthday_year, mMemberInfo.birthday_month, mMemberInfo.birthday_day);
            // Age is the number of whole years from the stored birthday to now.
            int age = getDiffYears(birthday, Calendar.getInstance());


            Log.d("Logger", "logCustomDimension: " + userType + " " + memberId + " " + gender + " " + age);

            t.send(new HitBuilders.EventBuilder()
                    .setCustomDimension(1, userType)
                    .setCustomDimension(2, memberId)
                    .setCustomDimension(3, gender)
                    .setCustomDimension(4, age + "")
                    .build());
        } else {
            Log.d("Logger", "logCustomDimension: " + userType);

            t.send(new HitBuilders.EventBuilder()
                    .setCustomDimension(1, userType)
                    .build());
        }

    }

    /**
     * Whole years from first to last: the year difference, minus one when last's month and day
     * come before first's. For example, a June 15 birthday checked on June 14 twenty-four years
     * later gives 24 - 1 = 23, and on June 15 it gives 24.
     */
    public static int getDiffYears(Calendar first, Calendar last) {
        int diff = last.get(Calendar.YEAR) - first.get(Calendar.YEAR);
        // Calendar.DATE is the day of the month, so month and day together decide whether the
        // anniversary has passed.
        if (first.get(Calendar.MONTH) > last.get(Calendar.MONTH) ||
                (first.get(Calendar.MONTH) == last.get(Calendar.MONTH) && first.get(Calendar.DATE) > last.get(Calendar.DATE))) {
            diff--;
        }
        return diff;
    }
}
