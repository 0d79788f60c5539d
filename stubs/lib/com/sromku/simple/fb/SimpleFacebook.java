// Stand-in for Simple Facebook 2.x (com.sromku.simple.fb.SimpleFacebook), written from the app's calls.
// Sign-in is a plain stand-in: login answers with the identity given by the Java system properties
// fb.id, fb.email, fb.first_name, fb.last_name, fb.name and fb.birthday ("MM/DD/YYYY"), and opens a
// com.facebook.Session of the served Facebook SDK 3.23.1 with a fresh access token. Without fb.id it fails.
// A publish is recorded in PUBLISHED and completes with a post id.
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class SimpleFacebook {

    /** The Feeds published so far, oldest first. */
    public static final List<Feed> PUBLISHED = new ArrayList<Feed>();

    private static final long TOKEN_LIFETIME = 60L * 24 * 3600 * 1000;

    private static SimpleFacebook instance;
    private static SimpleFacebookConfiguration configuration;
    private static Activity activity;
    private Profile profile;

    public static SimpleFacebook getInstance() {
        if (instance == null) {
            instance = new SimpleFacebook();
        }
        return instance;
    }

    public static void setConfiguration(SimpleFacebookConfiguration c) {
        configuration = c;
    }

    /** The Activity in front, handed over by the app's base activity. */
    public static void setActivity(Activity a) {
        activity = a;
    }

    public void onActivityResult(Activity a, int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(a, requestCode, resultCode, data);
        }
    }

    public void login(OnLoginListener listener) {
        String id = System.getProperty("fb.id");
        if (id == null) {
            listener.onFail("Facebook sign-in is not set up: the setting fb.id is empty");
            return;
        }
        profile = new Profile(id, System.getProperty("fb.email"), System.getProperty("fb.first_name"),
                System.getProperty("fb.last_name"), System.getProperty("fb.name"),
                System.getProperty("fb.birthday"));
        List<String> granted = new ArrayList<String>();
        for (Permission p : configuration.permissions) {
            granted.add(p.value);
        }
        Date now = new Date();
        Session session = new Session.Builder(activity).setApplicationId(configuration.appId).build();
        session.open(AccessToken.createFromExistingAccessToken(UUID.randomUUID().toString(),
                new Date(now.getTime() + TOKEN_LIFETIME), now, AccessTokenSource.WEB_VIEW, granted), null);
        Session.setActiveSession(session);
        listener.onLogin();
    }

    public boolean isLogin() {
        Session session = Session.getActiveSession();
        return session != null && session.isOpened();
    }

    public Session getSession() {
        return Session.getActiveSession();
    }

    public void getProfile(OnProfileListener listener) {
        listener.onComplete(profile);
    }

    public void publish(Feed feed, boolean withDialog, OnPublishListener listener) {
        PUBLISHED.add(feed);
        listener.onComplete(profile.getId() + "_" + PUBLISHED.size());
    }
}
