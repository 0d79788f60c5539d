/*
 * Shows the beauty box about page from a GetContentResponse stored in the fragment arguments. The
 * first content entry fills the media view, the description and one of four selling points. A
 * seven-digit subscriber counter starts at zero and is overwritten when the server count arrives.
 * The four icons switch the selling point, and the question, terms and flow views open child
 * fragments built from the same response. The share button offers email, Facebook or WhatsApp to
 * logged-in users and otherwise starts login, and an arrow moves the parent to the share sub-page.
 */
package com.torrenor.hk.content.beautybox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.widget.LikeView;
import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.Logger;
import com.torrenor.hk.TorrenorUtils;
import com.torrenor.hk.R;
import com.torrenor.hk.content.login.LoginActivity;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.helper.http.APIService;
import com.torrenor.hk.helper.http.FWAPIService;
import com.torrenor.hk.helper.view.MtelContentMediaView;
import com.torrenor.hk.object.jsonbean.mtel.Content;
import com.torrenor.hk.object.jsonbean.mtel.GetContentResponse;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

public class BeautyBoxAboutFragment extends AbstractBeautyBoxSubFragment implements View.OnClickListener {
    /**
     * Like view and media view set up in onCreateView; mediaView is told when the fragment stops.
     */
    LikeView likeView;
    MtelContentMediaView mediaView;

    TextView description;
    TextView sellingPoint;
    /**
     * The four selectable icons; exactly one is marked selected by changeSellingPoint and picks
     * which description fills sellingPoint.
     */
    LinearLayout aboutIcon1;
    LinearLayout aboutIcon2;
    LinearLayout aboutIcon3;
    LinearLayout aboutIcon4;


    /**
     * One box per digit of the subscriber count, numPpl1 holding the most significant of seven
     * zero-padded digits.
     */
    TextView numPpl1;
    TextView numPpl2;
    TextView numPpl3;
    TextView numPpl4;
    TextView numPpl5;
    TextView numPpl6;
    TextView numPpl7;


    RelativeLayout aboutQuestion;
    TextView aboutTnc;
    ImageView aboutFlow;
    TextView shareFB;

    /**
     * Read from the arguments in onCreateView; both stay null when no response was passed, and
     * every use below checks for that.
     */
    GetContentResponse mGetContentResponse;
    Content mContent;

    /**
     * Puts the response into the arguments under the key "GetContentResponse", which onCreateView
     * reads back, so the data survives the fragment being recreated.
     */
    public static Fragment newInstance(Context context, GetContentResponse getcontentresponse) {
        BeautyBoxAboutFragment f = new BeautyBoxAboutFragment();
        Bundle b = new Bundle();
        b.putSerializable("GetContentResponse", getcontentresponse);
        f.setArguments(b);
        return f;
    }

    @Override
    protected int getSection() {
        return AbstractBeautyBoxSubFragment.SUB_MODE_ABOUT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.beautybox_about, null);
        Logger.logScreen(getActivity(), "BB About Screen");


        // The arguments bundle is always set by newInstance, so only the stored response itself
        // can be null here.
        mGetContentResponse = (GetContentResponse) getArguments().getSerializable("GetContentResponse");

        if (mGetContentResponse != null) {
            // Only the first content entry is shown
            mContent = mGetContentResponse.content.get(0);
        } else {
            mContent = null;
        }


        numPpl1 = (TextView) root.findViewById(R.id.bb_num_ppl1);
        numPpl2 = (TextView) root.findViewById(R.id.bb_num_ppl2);
        numPpl3 = (TextView) root.findViewById(R.id.bb_num_ppl3);
        numPpl4 = (TextView) root.findViewById(R.id.bb_num_ppl4);
        numPpl5 = (TextView) root.findViewById(R.id.bb_num_ppl5);
        numPpl6 = (TextView) root.findViewById(R.id.bb_num_ppl6);
        numPpl7 = (TextView) root.findViewById(R.id.bb_num_ppl7);


        mediaView = (MtelContentMediaView) root.findViewById(R.id.beautybox_about_image);

        description = (TextView) root.findViewById(R.id.bb_about_description);
        sellingPoint = (TextView) root.findViewById(R.id.bb_about_sellingpoint);
        aboutIcon1 = (LinearLayout) root.findViewById(R.id.bb_about_icon1);
        aboutIcon2 = (LinearLayout) root.findViewById(R.id.bb_about_icon2);
        aboutIcon3 = (LinearLayout) root.findViewById(R.id.bb_about_icon3);
        aboutIcon4 = (LinearLayout) root.findViewById(R.id.bb_about_icon4);

        aboutQuestion = (RelativeLayout) root.findViewById(R.id.bb_about_question);
        aboutTnc = (TextView) root.findViewById(R.id.bb_about_tnc);
        aboutFlow = (ImageView) root.findViewById(R.id.bb_about_flow);
        shareFB = (TextView) root.findViewById(R.id.bb_about_sharefb);

        // Box-count style with the count inline and left-aligned, pointed at the page given as
        // object id.
        likeView = (LikeView) root.findViewById(R.id.bb_about_likeview);
        likeView.setLikeViewStyle(LikeView.Style.BOX_COUNT);
        likeView.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);
        likeView.setHorizontalAlignment(LikeView.HorizontalAlignment.LEFT);
        likeView.setObjectId("http://beautybrand.example/BeautyBox");
        // Log touches on the cover over the Facebook Like view
        View fbLikeCover = root.findViewById(R.id.bb_about_likeview_cover);
        // Returning false leaves the touch unconsumed, so logging it does not stop the event from
        // going on to other views.
        fbLikeCover.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Logger.logEvent(getActivity(), "BB", "Social_FB_like", null);
                return false;
            }
        });

        shareFB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Sharing is offered only to logged-in users; everyone else is sent to the login
                // screen instead of seeing the dialog.
                if (LoginManager.isLoggedIn(getActivity())) {
                    // Three-button dialog: positive is email, neutral is Facebook and negative is
                    // WhatsApp, so the button roles are only placement, not meaning.
                    final android.app.AlertDialog.Builder builer = new AlertDialog.Builder(getActivity());
                    builer.setMessage(getActivity().getString(R.string.product_details_desc_shareto))
                            .setPositiveButton(getActivity().getString(R.string.product_details_desc_shareto_email), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // ACTION_SENDTO with a mailto URI and an empty address lets
                                    // only email apps handle the intent and leaves the recipient
                                    // for the user to fill in.
                                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));

                                    // Body is the share text, a blank line, then the share link;
                                    // the WhatsApp branch builds the same text.
                                    StringBuffer sb = new StringBuffer();
                                    sb.append(TorrenorUtils.getShareContent(getActivity()));
                                    sb.append("\n\n");
                                    sb.append(TorrenorUtils.getShareLink(getActivity()));
                                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());
                                    getActivity().startActivity(Intent.createChooser(emailIntent, "Email"));
                                    dialog.dismiss();
                                }
                            })
                            .setNeutralButton(getActivity().getString(R.string.product_details_desc_shareto_facebook), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog is closed first so it is gone whether Facebook
                                    // sharing starts or the not-installed alert is shown.
                                    dialog.dismiss();

                                    if (isFaceBookInstalled()) {
                                        onClickFacebookShare();
                                    } else {
                                        alert(getString(R.string.no_facebook_installed));
                                    }
                                }
                            })
                            .setNegativeButton(getActivity().getString(R.string.product_details_desc_shareto_whatsapp), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    // Setting the package limits the send intent to the WhatsApp
                                    // app; the chooser then shows only its targets.
                                    sendIntent.setPackage("com.whatsapp");
                                    StringBuffer sb = new StringBuffer();
                                    sb.append(TorrenorUtils.getShareContent(getActivity()));
                                    sb.append("\n\n");
                                    sb.append(TorrenorUtils.getShareLink(getActivity()));
                                    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());
                                    getActivity().startActivity(Intent.createChooser(sendIntent, "Share with"));
                                    dialog.dismiss();
                                }
                            });

                    builer.create().show();
                } else {
                    LoginActivity.startLoginActivity(getActivity(), false);
                }

            }
        });


        aboutIcon1.setOnClickListener(this);
        aboutIcon2.setOnClickListener(this);
        aboutIcon3.setOnClickListener(this);
        aboutIcon4.setOnClickListener(this);

        aboutQuestion.setOnClickListener(this);
        aboutFlow.setOnClickListener(this);
        aboutTnc.setOnClickListener(this);

        // With no content the views keep their layout defaults, the counter is left untouched and
        // no count request is made.
        if (mContent != null) {
            mediaView.setMedia(mContent.mediaLib);

            description.setText(mContent.description1);

            // Starts on the first selling point, and shows 0000000 until GetSubscriberCount
            // replaces it asynchronously.
            changeSellingPoint(0);
            setSubscriberCount(0);
            GetSubscriberCount();
        }

        LinearLayout toRight = (LinearLayout) root.findViewById(R.id.beautybox_about_toright);
        // Arrow to the next page: asks the parent to switch to the share sub-page.
        toRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BeautyBoxMainPageFragment parent = (BeautyBoxMainPageFragment) getParentFragment();
                parent.changeSubSection(AbstractBeautyBoxSubFragment.SUB_MODE_SHARE);
            }
        });

        return root;
    }

    /**
     * Zero-pads the count to seven characters and puts one character in each box, e.g. 4213 gives
     * "0004213", so boxes 1 to 3 show 0 and boxes 4 to 7 show 4, 2, 1, 3.
     */
    private void setSubscriberCount(int numppl) {
        String sevendigits = String.format("%07d", numppl);
        numPpl1.setText(sevendigits.charAt(0) + "");
        numPpl2.setText(sevendigits.charAt(1) + "");
        numPpl3.setText(sevendigits.charAt(2) + "");
        numPpl4.setText(sevendigits.charAt(3) + "");
        numPpl5.setText(sevendigits.charAt(4) + "");
        numPpl6.setText(sevendigits.charAt(5) + "");
        numPpl7.setText(sevendigits.charAt(6) + "");
    }

    /**
     * Requests the count for this fragment; only success changes the view, while start, error and
     * network failure leave the current digits in place.
     */
    private void GetSubscriberCount() {
        FWAPIService.GetSubscriberCount(this, new APIService.APICallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
                // The response object arrives as a numeric string that is parsed twice, once for
                // the log and once for the counter.
                String numppl = (String) responseObject;
                Log.d("BeautyBoxAbout", "numpplStr: " + Integer.valueOf(numppl));

                setSubscriberCount(Integer.valueOf(numppl));
            }

            @Override
            public void onErrorReturned(int errorCode, String errorMessage) {
            }

            @Override
            public void onNetworkError() {
            }

        });


    }

    /**
     * Clears all four icons, then selects one: index 0 to 3 pairs icon1 to icon4 with description2
     * to description5. Any other index leaves every icon unselected and the selling point text
     * unchanged. Nothing happens when there is no content.
     */
    private void changeSellingPoint(int index) {
        if (mContent != null) {

            aboutIcon1.setSelected(false);
            aboutIcon2.setSelected(false);
            aboutIcon3.setSelected(false);
            aboutIcon4.setSelected(false);

            switch (index) {
                case 0: {
                    aboutIcon1.setSelected(true);
                    sellingPoint.setText(mContent.description2);
                }
                break;
                case 1: {
                    aboutIcon2.setSelected(true);
                    sellingPoint.setText(mContent.description3);
                }
                break;
                case 2: {
                    aboutIcon3.setSelected(true);
                    sellingPoint.setText(mContent.description4);
                }
                break;
                case 3: {
                    aboutIcon4.setSelected(true);
                    sellingPoint.setText(mContent.description5);
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Holds whichever child fragment the FAQ or terms case builds.
        Fragment mBeautyBoxFAQFragment;

        switch (v.getId()) {
            // The four icon ids map to selling point indexes 0 to 3 in the same order as
            // changeSellingPoint.
            case R.id.bb_about_icon1: {
                changeSellingPoint(0);
            }
            break;
            case R.id.bb_about_icon2: {
                changeSellingPoint(1);
            }
            break;
            case R.id.bb_about_icon3: {
                changeSellingPoint(2);
            }
            break;
            case R.id.bb_about_icon4: {
                changeSellingPoint(3);
            }
            break;

            case R.id.bb_about_question: {
                // The question page opens only when the content has FAQ data; the final flag
                // passed to BeautyBoxFAQFragment is true here and false for terms.
                if (mContent != null && mContent.faq != null) {
                    Logger.logEvent(getActivity(), "BB", "Click_content_QnA", null);
                    mBeautyBoxFAQFragment = BeautyBoxFAQFragment.newInstance(getActivity(), mContent.faq, true);
                    FragmentHelper.startChildFragment(getActivity(), mBeautyBoxFAQFragment);
                }
            }
            break;
            case R.id.bb_about_tnc: {
                if (mContent != null) {
                    Logger.logEvent(getActivity(), "BB", "Click_content_TnC", null);
                    mBeautyBoxFAQFragment = BeautyBoxFAQFragment.newInstance(getActivity(), mContent.tnc, false);
                    FragmentHelper.startChildFragment(getActivity(), mBeautyBoxFAQFragment);
                }
            }
            break;
            case R.id.bb_about_flow: {
                // The flow page opens only when the response has at least one subscription flow
                // entry, so an empty list does nothing.
                if (mGetContentResponse != null && mGetContentResponse.subscriptionFlow != null && mGetContentResponse.subscriptionFlow.size() > 0) {
                    Logger.logEvent(getActivity(), "BB", "Click_content_orderflow", null);
                    Fragment mBeautyBoxFlowFragment;
                    mBeautyBoxFlowFragment = BeautyBoxFlowFragment.newInstance(getActivity(), mGetContentResponse.subscriptionFlow);
                    FragmentHelper.startChildFragment(getActivity(), mBeautyBoxFlowFragment);
                }
            }
            break;

        }
    }


    /**
     * If the Facebook session is already logged in, the referral share runs at once. Otherwise
     * login is started, and only after both login and the profile fetch complete does the same
     * referral share run. Failure, exceptions and refused permissions are only logged.
     */
    private void onClickFacebookShare() {
        Logger.logEvent(getActivity(), "BB", "Social_FB_share", null);

        if (SimpleFacebook.getInstance().isLogin()) {
            TorrenorUtils.facebookReferBeautyBox(getActivity());
        } else {
            OnLoginListener onLoginListener = new OnLoginListener() {

                @Override
                public void onFail(String reason) {
                    Log.d("SimpleFacebook", "onFail: " + reason);
                }

                @Override
                public void onException(Throwable throwable) {
                    throwable.printStackTrace();
                }

                @Override
                public void onThinking() {
                    Log.d("SimpleFacebook", "onThinking");
                }

                @Override
                public void onNotAcceptingPermissions(Permission.Type type) {
                    Log.d("SimpleFacebook", String.format("You didn't accept %s permissions", type.name()));
                }

                @Override
                public void onLogin() {
                    Log.d("SimpleFacebook", "Logged in");

                    OnProfileListener onProfileListener = new OnProfileListener() {
                        @Override
                        public void onComplete(Profile profile) {
                            Log.i("SimpleFacebook", "On MyComplete GetProfile");
                            TorrenorUtils.facebookReferBeautyBox(getActivity());
                        }
                    };
                    // The profile is fetched after login and before sharing; the share runs in the
                    // profile callback, not directly in onLogin.
                    SimpleFacebook.getInstance().getProfile(onProfileListener);
                }
            };
            SimpleFacebook.getInstance().login(onLoginListener);
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Lets the media view react to the fragment stopping; it was assigned in onCreateView.
        mediaView.callWhenOnStop();
    }
}
