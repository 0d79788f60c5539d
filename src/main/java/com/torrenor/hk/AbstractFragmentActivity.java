package com.torrenor.hk;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.facebook.widget.LikeView;
import com.sromku.simple.fb.SimpleFacebook;

/**
 * Base of every activity: Facebook login and publish work on the activity in front, and the
 * Facebook screens' results come back through here.
 */
public abstract class AbstractFragmentActivity extends FragmentActivity {

    @Override
    protected void onResume() {
        super.onResume();
        SimpleFacebook.setActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SimpleFacebook.getInstance().onActivityResult(this, requestCode, resultCode, data);
        LikeView.handleOnActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
