/*
 * Shows one inbox message that is passed in as a serialized NewsObject. The title and the modified
 * time go into text views, and the description is rendered as HTML in a WebView. The message is
 * then reported as read through a request whose outcome is ignored. The fragment reports section
 * 5563, the inbox code, to the host.
 */
package com.torrenor.hk.content.member;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.torrenor.hk.Logger;
import com.torrenor.hk.R;
import com.torrenor.hk.TorrenorUtils;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.helper.http.MtelAPIService;
import com.torrenor.hk.object.jsonbean.fw.AppAuth;
import com.torrenor.hk.object.jsonbean.mtel.NewsObject;

public class MemberMessageDetailsFragment extends AbstractMemberFragment {

    WebView contentWebView;
    TextView title, publishTime;
    NewsObject data;

    public static Fragment newInstance(Context context, NewsObject data) {
        Fragment f = new MemberMessageDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", data);
        f.setArguments(bundle);

        return f;
    }

    @Override
    protected int getSection() {
        return 5563;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.member_message_details, null);
        Logger.logScreen(getActivity(), "Inbox Detail Screen");
        // The arguments must have come from newInstance, because the "data" key is read without a
        // check and the view needs its fields.
        data = (NewsObject) getArguments().getSerializable("data");
        contentWebView = (WebView) root.findViewById(R.id.member_message_details_webview);
        // A wide viewport with overview mode and an initial scale of 100 makes the page start at
        // full size and fit the screen width.
        contentWebView.getSettings().setUseWideViewPort(true);
        contentWebView.getSettings().setLoadWithOverviewMode(true);
        contentWebView.setInitialScale(100);
        contentWebView.getSettings().setJavaScriptEnabled(true);
        title = (TextView) root.findViewById(R.id.member_message_details_title);
        publishTime = (TextView) root.findViewById(R.id.member_message_details_time);

        title.setText(data.title);
        // modifiedAt is shown as it arrives; it is not formatted.
        publishTime.setText(data.modifiedAt);

        String content;

        // The description goes into the body unescaped, so its markup is rendered as HTML. The
        // viewport meta tag pins the width to the device and turns off user zoom.
        content = "<html><head>" + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\" />" + "</head><body>" + data.description + "</body></html>";
        // The content goes in as base64, so that '#' and '%' in it are not read as URL syntax.
        contentWebView.loadData(TorrenorUtils.toBase64(content), "text/html; charset=UTF-8", "base64");

        // The read update is sent on every view creation, so reopening a message reports it again.
        updateIsRead();
        return root;

    }

    private void updateIsRead() {
        // Every callback method is empty, so no dialog is shown and neither network errors nor
        // server errors reach the user.
        MtelAPIService.MtelAPICallback callback = new MtelAPIService.MtelAPICallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onNetworkError() {

            }

            @Override
            public void onSuccess(String rawResponseString, Object responseObject, String objectJsonString, String serverTime) {

            }

            @Override
            public void onErrorReturned(int errorCode, String errorMessage, String serverTime) {

            }
        };

        AppAuth mToken = LoginManager.getValidToken(getActivity());
        // The boolean tells the service whether the message's sourceType is exactly "MTel"; the
        // login ID comes from the stored member info and the token from getValidToken.
        MtelAPIService.UpdateReadNews(this, callback, LoginManager.getMemberInfo(getActivity()).login_id, mToken.token, data.sourceType.equals("MTel"), data.id);


    }
}
