/*
 * Profile-editing screen for a member: it shows fixed details such as the account, name, birthday,
 * sex and phone, and lets the member edit the nickname, email, residential address, area, password
 * and avatar. newInstance stores a MemberInfo in the arguments, and onCreateView reads it back to
 * prefill the views and to fill the area spinner from the cached address list. Tapping the avatar
 * opens a gallery-or-camera chooser. onActivityResult decodes the chosen image, resizes it and
 * keeps it in bitmapUpload and fileName. The submit button runs checkValid and then
 * updateMemberInfo, which sends every editable value, the avatar fields and the area id at the
 * spinner's selected index.
 */
package com.torrenor.hk.content.member;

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

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.torrenor.hk.CacheManager;
import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.Logger;
import com.torrenor.hk.TorrenorUtils;
import com.torrenor.hk.R;
import com.torrenor.hk.helper.http.APIService;
import com.torrenor.hk.helper.http.FWAPIService;
import com.torrenor.hk.helper.utils.CalendarUtil;
import com.torrenor.hk.helper.utils.Constant;
import com.torrenor.hk.helper.view.MTELChoiceSpinner;
import com.torrenor.hk.object.jsonbean.fw.AreaDetails;
import com.torrenor.hk.object.jsonbean.fw.MemberInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MemberProfileEditFragment extends AbstractMemberFragment {

    /**
     * Request codes that onActivityResult uses to tell results apart: the chooser-based gallery
     * pick, the MediaStore pick used from KitKat on, and camera capture.
     */
    public static final int PICK_IMAGE = 3153; // kitkat lower
    public static final int PICK_IMAGE_KITKAT = 3154;
    public static final int TAKE_PIC = 3333;

    /**
     * Filled once in onCreateView from the "data" argument and used only to prefill views and to
     * match the stored area id.
     */
    MemberInfo mMemberInfo;
    /**
     * These TextViews are display-only; updateMemberInfo sends none of their values back.
     */
    TextView loginAccount;
    TextView name;
    TextView birthday;
    TextView sex;
    TextView contactNo;
    ImageView profilePic;
    ImageView editButton;
    ImageView fbButton;

    /**
     * Prefilled from mMemberInfo; their text at submit time is sent as it stands.
     */
    EditText nicknameET;
    EditText emailET;
    EditText flatET;
    EditText floorET;
    EditText blockET;
    EditText buildingET;
    EditText streetET;
    /**
     * Entry i of the spinner is areaList.get(i), so a selected index maps straight into areaList.
     */
    MTELChoiceSpinner areaSpinner;

    /**
     * The current password is MD5-hashed by APIService.md5 before sending, while the new password
     * is passed as typed.
     */
    EditText currentPWET;
    EditText newPWET;
    EditText confirmNewPWET;

    TextView submit;

    /**
     * These stay null until a picture is taken or picked, and updateMemberInfo passes them
     * whatever they hold, including null.
     */
    Bitmap bitmapUpload;
    String fileName;
    /**
     * Set just before the camera starts, so that onActivityResult can find the file the camera
     * wrote to.
     */
    File imageFile;
    List<AreaDetails> areaList;

    /**
     * Puts the member under the key "data". onCreateView reads getArguments() without a check, so
     * the fragment must be created through this method.
     */
    public static Fragment newInstance(Context context, MemberInfo data) {
        Fragment f = new MemberProfileEditFragment();
        Bundle b = new Bundle();
        b.putSerializable("data", data);
        f.setArguments(b);
        return f;
    }

    @Override
    protected int getSection() {
        return 5555;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.member_myprofile_edit, null);

        Logger.logScreen(getActivity(), "Profile Edit Screen");

        mMemberInfo = (MemberInfo) getArguments().getSerializable("data");

        loginAccount = (TextView) root.findViewById(R.id.member_myprofile_edit_account);
        name = (TextView) root.findViewById(R.id.member_myprofile_edit_name);
        birthday = (TextView) root.findViewById(R.id.member_myprofile_edit_birthday);
        sex = (TextView) root.findViewById(R.id.member_myprofile_edit_sex);
        contactNo = (TextView) root.findViewById(R.id.member_myprofile_edit_contactno);
        profilePic = (ImageView) root.findViewById(R.id.member_myprofile_edit_image);
        profilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePic();
            }
        });
        nicknameET = (EditText) root.findViewById(R.id.member_myprofile_edit_nickname);
        emailET = (EditText) root.findViewById(R.id.member_myprofile_edit_email);
        flatET = (EditText) root.findViewById(R.id.member_myprofile_edit_flat);
        floorET = (EditText) root.findViewById(R.id.member_myprofile_edit_floor);
        blockET = (EditText) root.findViewById(R.id.member_myprofile_edit_block);
        buildingET = (EditText) root.findViewById(R.id.member_myprofile_edit_building);
        streetET = (EditText) root.findViewById(R.id.member_myprofile_edit_street);
        areaSpinner = (MTELChoiceSpinner) root.findViewById(R.id.member_myprofile_edit_area);
        currentPWET = (EditText) root.findViewById(R.id.member_myprofile_edit_currentpw);
        newPWET = (EditText) root.findViewById(R.id.member_myprofile_edit_newpw);
        confirmNewPWET = (EditText) root.findViewById(R.id.member_myprofile_edit_newpwagain);
        submit = (TextView) root.findViewById(R.id.member_myprofile_edit_submit);

        // The avatar loads asynchronously, and the callback crops it before showing it. A null
        // bitmap leaves the layout's image in place.
        UrlImageViewHelper.loadUrlDrawable(getActivity(), mMemberInfo.Avatar,
                new UrlImageViewCallback() {
                    @Override
                    public void onLoaded(ImageView imageView,
                                         Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                        if (loadedBitmap != null) {
                            Bitmap profilePicCropped = TorrenorUtils.cropProfilePic(getActivity(),
                                    loadedBitmap);
                            profilePic.setImageBitmap(profilePicCropped);
                        }
                    }
                });
        loginAccount.setText(mMemberInfo.login_id);
        name.setText(mMemberInfo.name);
        birthday.setText(CalendarUtil.formatStringDate(mMemberInfo.birthday_year,
                mMemberInfo.birthday_month, mMemberInfo.birthday_day));
        // Only "F" and "M" set a label; any other gender value leaves the field as the layout
        // defines it.
        if (mMemberInfo.gender.equals("F")) {
            sex.setText(getActivity().getString(R.string.female));
        } else if (mMemberInfo.gender.equals("M")) {
            sex.setText(getActivity().getString(R.string.male));
        }
        contactNo.setText(mMemberInfo.phone_mobile_local_number);
        nicknameET.setText(mMemberInfo.name_nick);
        emailET.setText(mMemberInfo.addr_email);
        flatET.setText(mMemberInfo.addr_residential_flat);
        floorET.setText(mMemberInfo.addr_residential_floor);
        blockET.setText(mMemberInfo.addr_residential_block);
        buildingET.setText(mMemberInfo.addr_residential_bldg);
        streetET.setText(mMemberInfo.addr_residential_street);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkValid())
                    updateMemberInfo();
            }
        });
        // Spinner entries are built from the cached areas in list order, which keeps spinner index
        // and areaList index in step.
        areaList = CacheManager.loadSysAddress(getActivity());
        ArrayList<String> nameList = new ArrayList<String>();
        for (AreaDetails area : areaList) {
            nameList.add(area.name);
        }
        areaSpinner.setContentList(nameList);
        // The loop does not stop at a match, so with duplicate ids the last match is selected.
        // With no match the selection is left as it was, and checkValid refuses to submit if the
        // spinner reports -1.
        for (int i = 0; i < areaList.size(); i++)
            if (areaList.get(i).delivery_area_id.equals(mMemberInfo.addr_residential_area_id))
                areaSpinner.setSelected(i);
        return root;
    }

    /**
     * Checks run in order and only the first failure is alerted. With new and confirm both
     * "abc123" and an area chosen, the length 6 is below 8, so the invalid-password alert shows.
     * With both password fields empty they match, and the length-0 case skips the password rule,
     * so the profile can be saved without a password change.
     */
    private boolean checkValid() {
        boolean result = false;
        if (!newPWET.getText().toString().equals(confirmNewPWET.getText().toString()))
            alert(getString(R.string.member_myprofile_edit_password_notsame));
        else if (areaSpinner.getSelectedIndex() == -1)
            alert(getString(R.string.member_myprofile_edit_inputarea));
        else if (newPWET.length() > 0
                && (newPWET.length() < 8 || newPWET.length() > 15 || !isAlphanumeric(newPWET
                .getText().toString())))
            alert(getString(R.string.member_myprofile_edit_invalid_password));
        else
            result = true;

        return result;
    }

    /**
     * Accepts one or more ASCII letters or digits only; "abc-123" and an empty string both fail.
     */
    private boolean isAlphanumeric(String s) {
        return s.matches("[A-Za-z0-9]+");
    }

    /**
     * Passes the form values in the order UpdateMemberInfo expects. The area index is safe because
     * checkValid has already rejected -1. The callbacks show the loading dialog on start and close
     * it on every outcome before alerting.
     */
    private void updateMemberInfo() {
        FWAPIService.UpdateMemberInfo(this, new APIService.APICallback() {
            @Override
            public void onStart() {
                showLoadingDialog();
            }

            @Override
            public void onNetworkError() {
                closeLoadingDialog();
                alert(getString(R.string.network_error));
            }

            @Override
            public void onErrorReturned(int errorCode, String errorMessage) {
                closeLoadingDialog();
                alert(errorMessage);
            }

            @Override
            public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
                closeLoadingDialog();
                // Sets the cached member-info flag to true, then closes this screen before showing
                // the success alert.
                CacheManager.saveIsGetMemberInfo(getActivity(), true);
                FragmentHelper.closeTopFragment(getActivity());
                alert(getString(R.string.member_myprofile_edit_success));
            }
        }, APIService.md5(currentPWET.getText().toString()), nicknameET.getText().toString(),
                emailET.getText().toString(), flatET.getText().toString(), floorET.getText()
                        .toString(), blockET.getText().toString(), buildingET.getText().toString(),
                streetET.getText().toString(),
                areaList.get(areaSpinner.getSelectedIndex()).delivery_area_id, bitmapUpload,
                fileName, newPWET.getText().toString());
    }

    /**
     * Dialog where the positive button picks from the album and the negative button takes a new
     * photo; each starts an activity whose result comes back to onActivityResult.
     */
    private void choosePic() {
        new AlertDialog.Builder(getActivity())
                .setPositiveButton(getString(R.string.bb_share_album),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialoginterface, int i) {
                                // Below KitKat a JPEG-only GET_CONTENT chooser is used; from
                                // KitKat on the external images MediaStore is picked from
                                // directly.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                    Intent intent = new Intent();
                                    intent.setType("image/jpeg");
                                    intent.setAction(Intent.ACTION_GET_CONTENT);
                                    startActivityForResult(Intent.createChooser(intent, "select picture"),
                                            PICK_IMAGE);
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_PICK,
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    startActivityForResult(intent, PICK_IMAGE_KITKAT);
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.bb_share_takepic),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialoginterface, int i) {
                                Intent takePictureIntent = new Intent(
                                        MediaStore.ACTION_IMAGE_CAPTURE);

                                // Nothing happens if no app handles image capture. Otherwise the
                                // photo goes to a new file in the app folder named by the current
                                // milliseconds, handed over through EXTRA_OUTPUT, so the result
                                // intent's data is not needed.
                                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                                    File photoFile = null;
                                    imageFile = new File(Constant.getAppFolder(),
                                            System.currentTimeMillis() + ".jpg");
                                    photoFile = imageFile;
                                    if (photoFile != null) {
                                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                                Uri.fromFile(photoFile));
                                        startActivityForResult(takePictureIntent, TAKE_PIC);
                                    }
                                }
                            }
                        }).show();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("onActivityResult", "BB addShare onActivityResult");

        // The camera branch requires RESULT_OK. The gallery branch below relies instead on the
        // returned intent carrying a Uri.
        if (requestCode == TAKE_PIC && resultCode == getActivity().RESULT_OK) {
            if (imageFile != null) {
                int imageRotateDegree = 0;
                try {
                    // The EXIF orientation tag is read with ORIENTATION_NORMAL as the default and
                    // passed to getResizedBitmap; an IOException keeps the value at 0.
                    imageRotateDegree = new ExifInterface(imageFile.getAbsolutePath()).getAttributeInt(
                            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A photo that does not decode leaves the previous picture.
                Bitmap photo = TorrenorUtils.decodeForResize(imageFile.getAbsolutePath(), 1024);
                if (photo != null) {
                    // fileName is the path after the last slash, so "/x/123.jpg" gives "123.jpg".
                    int lastIndex = imageFile.getAbsolutePath().lastIndexOf("/");
                    fileName = imageFile.getAbsolutePath().substring(lastIndex + 1,
                            imageFile.getAbsolutePath().length());
                    bitmapUpload = TorrenorUtils
                            .getResizedBitmap(photo, 1024, 1024, imageRotateDegree);
                    Bitmap newProfilePicCropped = TorrenorUtils.cropProfilePic(getActivity(),
                            bitmapUpload);
                    profilePic.setImageBitmap(newProfilePicCropped);
                }
            }
        } else if (requestCode == PICK_IMAGE || requestCode == PICK_IMAGE_KITKAT) {

            if (data != null && data.getData() != null) {
                Uri _uri = data.getData();
                // Asks the content provider for the image's file path through the DATA column.
                Cursor cursor = getActivity().getContentResolver().query(_uri,
                        new String[] { android.provider.MediaStore.Images.ImageColumns.DATA },
                        null, null, null);
                // A provider without a row or a path, or a file that does not decode, leaves the
                // previous picture.
                String imageFilePath = TorrenorUtils.readFirstString(cursor);
                Bitmap picked = imageFilePath != null ? TorrenorUtils.decodeForResize(imageFilePath, 1024) : null;
                if (picked != null) {
                    int lastIndex = imageFilePath.lastIndexOf("/");
                    fileName = imageFilePath.substring(lastIndex + 1, imageFilePath.length());
                    // Picked images are resized to 1024 with a rotation of 0, unlike camera
                    // photos, which pass their EXIF value.
                    bitmapUpload = TorrenorUtils.getResizedBitmap(picked, 1024, 1024, 0);
                    Bitmap newProfilePicCropped = TorrenorUtils.cropProfilePic(getActivity(),
                            bitmapUpload);
                    profilePic.setImageBitmap(newProfilePicCropped);
                }
            }
        }

        // The base class gets the result after this fragment's own handling, for every request
        // code.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
