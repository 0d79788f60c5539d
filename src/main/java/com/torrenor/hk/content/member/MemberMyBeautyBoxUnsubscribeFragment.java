/*
 * Shows an unsubscribe survey with six answer images that toggle on tap, a free-text box and a
 * price reminder taken from LoginManager.getBBInfo. Cancel closes the top fragment. Confirm calls
 * unsubscribeBeautyBox, which turns the selected images into letters, sends them with the free
 * text through FWAPIService.UnsubscribeBeautyBox, and shows the result in alerts. The selected
 * state of the answer views is the only record of the user's choices, and the confirm step reads
 * it.
 */
package com.torrenor.hk.content.member;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrenor.hk.CacheManager;
import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.Logger;
import com.torrenor.hk.R;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.helper.http.APIService;
import com.torrenor.hk.helper.http.FWAPIService;

import java.util.ArrayList;
import java.util.List;

public class MemberMyBeautyBoxUnsubscribeFragment extends AbstractMemberFragment {

    TextView cancel;
    TextView confirm;
    EditText freeAnswer;
    /**
     * Each answer image keeps its own selected flag, which is flipped by its click listener and
     * read by unsubscribeBeautyBox; any number of them can be selected at once.
     */
    ImageView answer1, answer2, answer3, answer4, answer5, answer6;
    TextView priceReminderTV;

    public static Fragment newInstance(Context context) {
        return new MemberMyBeautyBoxUnsubscribeFragment();
    }

    @Override
    protected int getSection() {
        return 5556;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so the root's layout_* attributes are not
        // applied; the fragment framework attaches the returned view.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.member_mybeautybox_unsubscribe, null);
        Logger.logScreen(getActivity(), "My BB Unsub Screen");
        cancel = (TextView) root.findViewById(R.id.member_mybeautybox_unsubscribe_cancel);
        confirm = (TextView) root.findViewById(R.id.member_mybeautybox_unsubscribe_confirm);
        freeAnswer = (EditText) root.findViewById(R.id.member_mybeautybox_unsubscribe_free);
        answer1 = (ImageView) root.findViewById(R.id.member_mybeautybox_unsubscribe_answer1);
        answer2 = (ImageView) root.findViewById(R.id.member_mybeautybox_unsubscribe_answer2);
        answer3 = (ImageView) root.findViewById(R.id.member_mybeautybox_unsubscribe_answer3);
        answer4 = (ImageView) root.findViewById(R.id.member_mybeautybox_unsubscribe_answer4);
        answer5 = (ImageView) root.findViewById(R.id.member_mybeautybox_unsubscribe_answer5);
        answer6 = (ImageView) root.findViewById(R.id.member_mybeautybox_unsubscribe_answer6);

        priceReminderTV = (TextView) root.findViewById(R.id.member_mybeautybox_unsubscribe_price_increment_reminder);
        // The reminder text is read once, when the view is created, and is not updated while the
        // screen stays open.
        priceReminderTV.setText(LoginManager.getBBInfo(getActivity()).reminder_msg_active_or_suspended);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentHelper.closeTopFragment(getActivity());
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unsubscribeBeautyBox();
            }
        });

        // Every answer uses the same toggle: one tap selects it, a second tap clears it.
        answer1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
            }
        });
        answer2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
            }
        });
        answer3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
            }
        });
        answer4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
            }
        });
        answer5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
            }
        });
        answer6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
            }
        });

        // While a finger is on the free-text box, the parent is asked not to intercept touches, so
        // an enclosing view does not take over the gesture; on ACTION_UP it may intercept again.
        freeAnswer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.member_mybeautybox_unsubscribe_free) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    // Masking with ACTION_MASK strips the pointer-index bits, so the comparison
                    // with ACTION_UP still works for multi-touch events.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                // Returning false leaves the event unconsumed, so the EditText still handles
                // focus, cursor and scrolling itself.
                return false;
            }
        });

        return root;
    }

    /**
     * Letters are added in fixed order A to F by position, not by tap order; with answers 2 and 5
     * selected the list is ["B", "E"]. The request is sent only if at least one answer is
     * selected, and free text alone is not enough; the free text is sent even when empty.
     */
    private void unsubscribeBeautyBox() {
        List<String> ansList = new ArrayList<String>();
        if (answer1.isSelected())
            ansList.add("A");
        if (answer2.isSelected())
            ansList.add("B");
        if (answer3.isSelected())
            ansList.add("C");
        if (answer4.isSelected())
            ansList.add("D");
        if (answer5.isSelected())
            ansList.add("E");
        if (answer6.isSelected())
            ansList.add("F");
        if (ansList.size() > 0) {
            FWAPIService.UnsubscribeBeautyBox(this, new APIService.APICallback() {
                @Override
                public void onStart() {
                    showLoadingDialog();
                }

                @Override
                public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
                    closeLoadingDialog();
                    alert(getString(R.string.member_mybeautybox_unsubscribe_success));
                    // The flag is saved before the fragment closes, while getActivity is still
                    // this fragment's activity.
                    CacheManager.saveIsGetBBInfo(getActivity(), true);
                    FragmentHelper.closeTopFragment(getActivity());
                }

                @Override
                public void onErrorReturned(int errorCode, String errorMessage) {
                    // On an error or network failure the dialog closes but the screen stays open,
                    // so the user's answers remain for another try.
                    closeLoadingDialog();
                    alert(errorMessage);
                }

                @Override
                public void onNetworkError() {
                    closeLoadingDialog();
                    alert(getString(R.string.network_error));
                }
            }, ansList, freeAnswer.getText().toString());
        } else
            alert(getString(R.string.member_mybeautybox_unsubscribe_no_answer));
    }

}
