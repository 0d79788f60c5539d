/*
 * Runs a member sign-up form. onCreateView binds the views, wires the click handlers, fills the
 * area spinner from cached address data and clears the form. For a Facebook sign-up it then
 * prefills email, name, nickname and birthday from the fragment arguments. When the view is
 * created, the fragment resumes or it is shown again, getNewToken logs out and requests a fresh
 * app token through FWAPIService.AppAuth. Submitting checks the area and address, then sends the
 * fields and the four Facebook values to FWAPIService.RegisterMember; on success it opens
 * LoginRegisterSMSFragment with the returned login id. A picked or captured photo is decoded,
 * resized, cropped and shown, and the resized bitmap is kept in bitmapUpload.
 */
package com.torrenor.hk.content.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrenor.hk.CacheManager;
import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.Logger;
import com.torrenor.hk.TorrenorUtils;
import com.torrenor.hk.R;
import com.torrenor.hk.content.member.MemberActivity;
import com.torrenor.hk.helper.http.APIService;
import com.torrenor.hk.helper.http.FWAPIService;
import com.torrenor.hk.helper.utils.Constant;
import com.torrenor.hk.helper.view.MTELChoiceSpinner;
import com.torrenor.hk.helper.view.MTELDateSpinner;
import com.torrenor.hk.object.jsonbean.fw.AppAuth;
import com.torrenor.hk.object.jsonbean.fw.AreaDetails;
import com.torrenor.hk.object.jsonbean.fw.MemberInfo;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The dialog and loading helpers called here (alert, showLoadingDialog, closeLoadingDialog) are
 * not declared in this class, so they come from AbstractLoginFragment or above.
 */
public class LoginRegisterFragment extends AbstractLoginFragment {

    /**
     * Request codes passed to startActivityForResult by choosePic and matched again in
     * onActivityResult. TAKE_PIC is for the camera, PICK_IMAGE for the chooser used before KitKat,
     * and PICK_IMAGE_KITKAT for ACTION_PICK from KitKat on.
     */
    public static final int TAKE_PIC = 3333;
    public static final int PICK_IMAGE = 3153;
    public static final int PICK_IMAGE_KITKAT = 3154;

    /**
     * choosePic sets this to the camera's output file, and onActivityResult reads it back after
     * TAKE_PIC. It stays null until the camera option has been used.
     */
    File imageFile;
    /**
     * Holds the last resized photo and is replaced only when a new image decodes.
     */
    Bitmap bitmapUpload;

    EditText referralET, nameET, nicknameET, mobileET, flatET, floorET, blockET, buildingET, streetET, setpwET,
            confirmpwET, emailET;
    TextView femailTV, maleTV, resetButton, submitButton, tncPrivacy, tncUsage, referralDetail;
    ImageView profilePic, tnc1Tick, tnc2Tick;
    MTELChoiceSpinner areaSpinner;
    MTELDateSpinner birthdaySpinner;
    /**
     * Kept in the same order as the spinner's name list, so the spinner's selected index can be
     * used directly as an index into this list in submitForm.
     */
    List<AreaDetails> areaList;
    boolean isRegisterWithFacebook, isFromStart;
    /**
     * The Facebook values come from the arguments for a Facebook sign-up and are set to empty
     * strings otherwise. submitForm always passes all four to RegisterMember.
     */
    String facebookEmail, facebookID, facebookToken, facebookExpires;

    /**
     * facebookInfo is read only when registerWithFacebook is true, so callers may pass null for a
     * plain sign-up. Eight string keys are copied under the same names that onCreateView reads
     * back.
     */
    public static Fragment newInstance(Context context, boolean isFromStart, boolean registerWithFacebook,
            Bundle facebookInfo) {
        LoginRegisterFragment f = new LoginRegisterFragment();

        Bundle b = new Bundle();
        b.putBoolean("isFromStart", isFromStart);
        b.putBoolean("registerWithFacebook", registerWithFacebook);

        if (registerWithFacebook) {
            b.putString("FacebookId", facebookInfo.getString("FacebookId"));
            b.putString("FacebookEmail", facebookInfo.getString("FacebookEmail"));
            b.putString("FacebookAccessToken", facebookInfo.getString("FacebookAccessToken"));
            b.putString("FacebookExpires", facebookInfo.getString("FacebookExpires"));
            b.putString("firstName", facebookInfo.getString("firstName"));
            b.putString("lastName", facebookInfo.getString("lastName"));
            b.putString("birthday", facebookInfo.getString("birthday"));
            b.putString("username", facebookInfo.getString("username"));
        }

        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.login_register, null);

        Logger.logScreen(getActivity(), "Registration Screen");

        // Later passed unchanged to LoginRegisterSMSFragment after a successful registration.
        isFromStart = getArguments().getBoolean("isFromStart");

        referralET = (EditText) root.findViewById(R.id.member_register_referral);
        referralDetail = (TextView) root.findViewById(R.id.member_register_referral_detail);
        profilePic = (ImageView) root.findViewById(R.id.member_register_choosephoto);
        emailET = (EditText) root.findViewById(R.id.member_register_email);
        setpwET = (EditText) root.findViewById(R.id.member_register_setpw);
        confirmpwET = (EditText) root.findViewById(R.id.member_register_confirmpw);

        nameET = (EditText) root.findViewById(R.id.member_register_name);
        nicknameET = (EditText) root.findViewById(R.id.member_register_nickname);
        mobileET = (EditText) root.findViewById(R.id.member_register_mobile);
        flatET = (EditText) root.findViewById(R.id.member_register_flat);
        floorET = (EditText) root.findViewById(R.id.member_register_floor);
        blockET = (EditText) root.findViewById(R.id.member_register_block);
        buildingET = (EditText) root.findViewById(R.id.member_register_building);
        streetET = (EditText) root.findViewById(R.id.member_register_street);
        areaSpinner = (MTELChoiceSpinner) root.findViewById(R.id.member_register_area);
        femailTV = (TextView) root.findViewById(R.id.member_register_female);
        maleTV = (TextView) root.findViewById(R.id.member_register_male);
        birthdaySpinner = (MTELDateSpinner) root.findViewById(R.id.member_register_birthday);

        tnc1Tick = (ImageView) root.findViewById(R.id.member_register_tnc1);
        tnc2Tick = (ImageView) root.findViewById(R.id.member_register_tnc2);

        resetButton = (TextView) root.findViewById(R.id.member_register_reset);
        submitButton = (TextView) root.findViewById(R.id.member_register_submit);
        tncPrivacy = (TextView) root.findViewById(R.id.member_register_tnc1_privacy);
        tncUsage = (TextView) root.findViewById(R.id.member_register_tnc1_usage);

        referralDetail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ReferralDetailDialog();

            }
        });

        profilePic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                choosePic();
            }
        });

        // The two gender views act as a pair: selecting one deselects the other. After resetForm,
        // exactly one of them is selected, and submitForm sends "F" when the female view is
        // selected and "M" in every other case.
        femailTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                femailTV.setSelected(true);
                maleTV.setSelected(false);

            }
        });

        maleTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                femailTV.setSelected(false);
                maleTV.setSelected(true);
            }
        });

        // Each tick flips on every tap. Its state is sent as a boolean on submit; no check here
        // requires it to be set.
        tnc1Tick.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tnc1Tick.setSelected(!tnc1Tick.isSelected());
            }
        });

        tnc2Tick.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tnc2Tick.setSelected(!tnc2Tick.isSelected());
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetForm();

            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // checkValid only rejects an unselected area. The address check follows it, so an
                // empty area is reported first.
                if (!checkValid()) return; // check general cases

                // The address passes if any one of the five fields has text after trimming. For
                // example, a building name alone is enough, while a street holding only spaces
                // counts as empty.
                if (isEmpty(flatET) && isEmpty(floorET) && isEmpty(blockET) && isEmpty(buildingET)
                        && isEmpty(streetET)) {
                    alert(getString(R.string.register_valid_address));
                } else {
                    submitForm();
                }
            }
        });

        tncPrivacy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each terms link opens MemberActivity with its own request code.
                MemberActivity.startMemberActivityForResult(getActivity(), 5570);
            }
        });

        tncUsage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MemberActivity.startMemberActivityForResult(getActivity(), 5571);

            }
        });

        isRegisterWithFacebook = getArguments().getBoolean("registerWithFacebook");
        Log.d("tester", "isRegisterWithFacebook: " + isRegisterWithFacebook);

        // Names are added in areaList order, which keeps spinner index i matched to
        // areaList.get(i).
        areaList = CacheManager.loadSysAddress(getActivity());
        ArrayList<String> nameList = new ArrayList<>();
        for (AreaDetails area : areaList) {
            nameList.add(area.name);
        }
        areaSpinner.setContentList(nameList);

        // The reset must run before the Facebook prefill below, or it would clear the email, name,
        // nickname and birthday just set. It also gives the birthday spinner today's date as the
        // fallback.
        resetForm();

        if (isRegisterWithFacebook) {
            // For Facebook user
            facebookID = getArguments().getString("FacebookId");
            facebookToken = getArguments().getString("FacebookAccessToken");
            facebookExpires = getArguments().getString("FacebookExpires");
            facebookEmail = getArguments().getString("FacebookEmail");
            String username = getArguments().getString("username");
            String firstName = getArguments().getString("firstName");
            String lastName = getArguments().getString("lastName");
            String birthday = getArguments().getString("birthday");

            emailET.setText(facebookEmail);
            // First and last name are joined with a single space into the one name field.
            nameET.setText(firstName + " " + lastName);
            nicknameET.setText(username);

            try {
                // convert String to date
                SimpleDateFormat from = new SimpleDateFormat("MM/dd/yyyy");
                Date date = from.parse(birthday);

                // set birthday spinner
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                birthdaySpinner.setDate(cal);

            } catch (ParseException e) {
                e.printStackTrace();
            }

        } else {
            // Empty strings rather than nulls are stored for a plain sign-up.
            facebookID = "";
            facebookEmail = "";
            facebookToken = "";
            facebookExpires = "";
        }
        // A token is requested on every view creation, and again from onResume and
        // onHiddenChanged. A newly created fragment that resumes may therefore make two requests
        // in a row.
        getNewToken();

        return root;
    }

    /**
     * A hidden fragment that is shown again fetches a new token, just as it does on resume.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            getNewToken();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getNewToken();
    }

    /**
     * Clears the stored login through LoginManager.logout, then asks FWAPIService.AppAuth for an
     * app token. The loading dialog opens in onStart and closes on each outcome. Only onSuccess
     * stores the returned AppAuth through LoginManager.updateToken; on an error or a network
     * failure the session stays logged out and no message is shown.
     */
    private void getNewToken() {

        LoginManager.logout(getActivity());
        FWAPIService.AppAuth(new APIService.APICallback() {
            @Override
            public void onStart() {
                showLoadingDialog();
            }

            @Override
            public void onErrorReturned(int errorCode, String errorMessage) {
                closeLoadingDialog();
            }

            @Override
            public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
                closeLoadingDialog();
                Log.d("LoginRegisterFragment", "Retreived new Token");
                LoginManager.updateToken(getActivity(), (AppAuth) responseObject);
            }

            @Override
            public void onNetworkError() {
                closeLoadingDialog();
            }
        });
    }

    /**
     * An area index of -1 means nothing is chosen; resetForm sets it that way.
     */
    private boolean checkValid() {

        if (areaSpinner.getSelectedIndex() == -1) {
            alert(getString(R.string.member_register_alert_inputarea));
            return false;
        }

        return true;
    }

    /**
     * The text is trimmed first, so whitespace-only input counts as empty.
     */
    private boolean isEmpty(EditText etText) {
        if (etText.getText().toString().trim().length() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Collects the form into a single RegisterMember call and reports the outcome through alert
     * dialogs.
     */
    private void submitForm() {

        String delivery_area_id;

        // The area id falls back to an empty string when no area is selected. Otherwise the id is
        // looked up in areaList by the spinner index.
        if (areaSpinner.getSelectedIndex() == -1) {
            delivery_area_id = "";
        } else {
            delivery_area_id = areaList.get(areaSpinner.getSelectedIndex()).delivery_area_id;
        }

        APIService.APICallback callback = new APIService.APICallback() {
            @Override
            public void onStart() {
                showLoadingDialog();
            }

            @Override
            public void onErrorReturned(int errorCode, String errorMessage) {
                closeLoadingDialog();
                alert(errorMessage);
            }

            // The dialog is closed before the success alert. The SMS step is then opened as a
            // child fragment with the login_id from the returned MemberInfo.
            @Override
            public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
                MemberInfo memberInfo = (MemberInfo) responseObject;
                closeLoadingDialog();
                alert(getString(R.string.member_register_success));
                Fragment mLoginRegisterSMSFragment = LoginRegisterSMSFragment.newInstance(getActivity(), isFromStart,
                        memberInfo.login_id);
                FragmentHelper.startChildFragment(getActivity(), mLoginRegisterSMSFragment);
            }

            // After a network failure the user is alerted, and the session is logged out and
            // re-authorised in the same way as getNewToken, so a retry starts with a fresh token.
            @Override
            public void onNetworkError() {
                closeLoadingDialog();
                alert(getString(R.string.no_network_connection));
                LoginManager.logout(getActivity());
                FWAPIService.AppAuth(new APIService.APICallback() {
                    @Override
                    public void onStart() {
                        showLoadingDialog();
                    }

                    @Override
                    public void onErrorReturned(int errorCode, String errorMessage) {
                        closeLoadingDialog();
                    }

                    @Override
                    public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
                        closeLoadingDialog();
                        LoginManager.updateToken(getActivity(), (AppAuth) responseObject);
                    }

                    @Override
                    public void onNetworkError() {
                        closeLoadingDialog();
                    }
                });
            }

        };

        // The birthday month is sent as Calendar.MONTH + 1 because Calendar months count from
        // zero; for example March is 2 in Calendar and is sent as 3. Year and day are sent
        // unchanged. The first argument is passed as an empty string.
        FWAPIService.RegisterMember(this, callback, "", emailET.getText().toString(), setpwET.getText().toString(),
                confirmpwET.getText().toString(), nameET.getText().toString(), nicknameET.getText().toString(),
                (femailTV.isSelected()) ? "F" : "M", mobileET.getText().toString(),
                birthdaySpinner.getDate().get(Calendar.YEAR), birthdaySpinner.getDate().get(Calendar.MONTH) + 1,
                birthdaySpinner.getDate().get(Calendar.DATE), flatET.getText().toString(),
                floorET.getText().toString(), blockET.getText().toString(), buildingET.getText().toString(),
                streetET.getText().toString(), delivery_area_id, referralET.getText().toString(), facebookID,
                facebookEmail, facebookToken, facebookExpires, tnc1Tick.isSelected(), tnc2Tick.isSelected());
    }

    /**
     * Restores the defaults: female selected, birthday set to today, both ticks cleared, all text
     * emptied and no area chosen. With no area chosen, checkValid will block a submit until the
     * user picks one.
     */
    private void resetForm() {
        femailTV.setSelected(true);
        maleTV.setSelected(false);
        birthdaySpinner.setDate(Calendar.getInstance());
        tnc1Tick.setSelected(false);
        tnc2Tick.setSelected(false);

        emailET.setText("");
        setpwET.setText("");
        confirmpwET.setText("");
        nameET.setText("");
        nicknameET.setText("");
        mobileET.setText("");
        flatET.setText("");
        floorET.setText("");
        blockET.setText("");
        buildingET.setText("");
        streetET.setText("");
        areaSpinner.setSelected(-1);
        referralET.setText("");
    }

    /**
     * The dialog's positive button opens the album and its negative button opens the camera. Each
     * path starts an activity with one of the request codes that onActivityResult matches.
     */
    private void choosePic() {

        new AlertDialog.Builder(getActivity())
                .setPositiveButton(getString(R.string.bb_share_album), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialoginterface, int i) {
                        // Before KitKat a chooser is used for ACTION_GET_CONTENT, limited to the
                        // image/jpeg type. From KitKat on, ACTION_PICK is used on the external
                        // images store, and its result is told apart by PICK_IMAGE_KITKAT.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

                            Intent intent = new Intent();
                            intent.setType("image/jpeg");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(Intent.createChooser(intent, "select picture"), PICK_IMAGE);
                        } else {

                            Intent intent = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(intent, PICK_IMAGE_KITKAT);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.bb_share_takepic), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialoginterface, int i) {
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera is launched only when some activity can handle
                        // ACTION_IMAGE_CAPTURE. The output file is named after the current time in
                        // milliseconds inside the app folder, and its Uri is passed as
                        // EXTRA_OUTPUT.
                        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {

                            imageFile = new File(Constant.getAppFolder(), System.currentTimeMillis() + ".jpg");

                            if (imageFile != null) {
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                                startActivityForResult(takePictureIntent, TAKE_PIC);
                            }
                        }
                    }
                }).show();

    }

    /**
     * Handles camera and gallery results the same way: decode the image with a 1024 limit, resize
     * it into bitmapUpload, then show a cropped copy in profilePic.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("onActivityResult", "BB addShare onActivityResult");
        Bitmap newProfilePicCropped;
        if (requestCode == TAKE_PIC && resultCode == Activity.RESULT_OK) {
            if (imageFile != null) {

                // The orientation stays 0 if the EXIF data can't be read. Otherwise the EXIF
                // orientation tag (normal by default) is passed to getResizedBitmap so the photo
                // can be rotated during the resize.
                int orientation = 0;
                try {
                    ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A missing or undecodable photo leaves the previous one.
                Bitmap photo = TorrenorUtils.decodeForResize(imageFile.getAbsolutePath(), 1024);
                if (photo != null) {
                    bitmapUpload = TorrenorUtils.getResizedBitmap(photo, 1024, 1024, orientation);

                    newProfilePicCropped = TorrenorUtils.cropProfilePic(getActivity(), bitmapUpload);
                    profilePic.setImageBitmap(newProfilePicCropped);
                }

            }
        } else if ((requestCode == PICK_IMAGE || requestCode == PICK_IMAGE_KITKAT) && data != null
                && data.getData() != null) {
            Uri _uri = data.getData();
            // resolve the picked content Uri to a file path
            Cursor cursor = getActivity().getContentResolver().query(_uri, new String[] { MediaStore.Images.Media.DATA },
                    null, null, null);
            // No path read (no cursor, no row) or no image decoded leaves the photo as it is
            String imageFilePath = TorrenorUtils.readFirstString(cursor);

            // Decoding is skipped when no path was read. Picked images are resized with
            // orientation 0, so no EXIF rotation is applied to them.
            Bitmap picked = imageFilePath == null ? null : TorrenorUtils.decodeForResize(imageFilePath, 1024);
            if (picked != null) {
                bitmapUpload = TorrenorUtils.getResizedBitmap(picked, 1024, 1024, 0);

                newProfilePicCropped = TorrenorUtils.cropProfilePic(getActivity(), bitmapUpload);
                profilePic.setImageBitmap(newProfilePicCropped);
            }

        }
        // The super call runs for every result, including request codes this fragment does not
        // handle.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the referral explanation text with a single confirm button whose handler does nothing,
     * so pressing it only dismisses the dialog.
     */
    private void ReferralDetailDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.member_register_referral_detail_content)
                .setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.create().show();
    }

}
