package com.torrenor.hk;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class TorreNorApplication extends Application {

    private Tracker tracker;

    /**
     * The one Google Analytics tracker all screens share. Logger sends screens and events with it,
     * and custom dimensions 1-4 (user type, member id, gender, age).
     */
    public synchronized Tracker getGATracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker("GA_TRACKING_ID_PLACEHOLDER");
        }
        return tracker;
    }
}
