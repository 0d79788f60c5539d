/*
 * Lets a logged-in user compose a beauty-box share post with a name, a text and one photo, and
 * send it to the server. The choose-picture button opens a dialog that starts either a gallery
 * pick or a camera capture. onActivityResult decodes the returned image into bitmapUpload,
 * previews it and shows the cancel button, which clears the photo again. Submitting first checks
 * login, then validate checks name, content and photo in that order, and only then does
 * addBeautyBoxShare upload them. On success the fragment closes itself and the parent fragment
 * switches to the share list.
 */
package com.torrenor.hk.content.beautybox;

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

import com.torrenor.hk.FragmentHelper;
import com.torrenor.hk.Logger;
import com.torrenor.hk.TorrenorUtils;
import com.torrenor.hk.R;
import com.torrenor.hk.content.login.LoginActivity;
import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.helper.http.APIService;
import com.torrenor.hk.helper.http.FWAPIService;
import com.torrenor.hk.helper.utils.Constant;

import java.io.File;
import java.io.IOException;

public class BeautyBoxAddShareFragment extends AbstractBeautyBoxSubFragment implements View.OnClickListener {

    /**
     * Request codes passed to startActivityForResult so onActivityResult can tell which source
     * answered. The two pick codes are handled identically; the capture code has its own branch.
     */
    public static final int PICK_IMAGE = 3153;
    public static final int PICK_IMAGE_KITKAT = 3154;
    public static final int TAKE_PIC = 3333;

    EditText nameET;
    EditText contentET;
    ImageView cancelPic;
    ImageView choosePic;
    ImageView imageToUploadIV;
    TextView submitTV;

    /**
     * Target file for the camera app, set just before the capture starts and read back when
     * TAKE_PIC returns, so it must survive between those two calls. Cancel resets it to null.
     */
    File imageFile;

    /**
     * The decoded, resized photo that is previewed and later uploaded. Null means no photo, which
     * validate rejects.
     */
    Bitmap bitmapUpload;

    public static Fragment newInstance(Context context) {
        return new BeautyBoxAddShareFragment();
    }

    @Override
    protected int getSection() {
        return AbstractBeautyBoxSubFragment.SUB_MODE_ADD_SHARE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.beautybox_share_addshare, null);

        Logger.logScreen(getActivity(), "BB WOM Add Screen");

        nameET = (EditText) root.findViewById(R.id.bb_share_addcomment_name);
        contentET = (EditText) root.findViewById(R.id.bb_share_addcomment_content);
        choosePic = (ImageView) root.findViewById(R.id.bb_share_choosepic);
        imageToUploadIV = (ImageView) root.findViewById(R.id.bb_share_imagetoupload);
        cancelPic = (ImageView) root.findViewById(R.id.bb_share_cancelpic);
        submitTV = (TextView) root.findViewById(R.id.bb_share_addcomment_submit);

        choosePic.setOnClickListener(this);
        cancelPic.setOnClickListener(this);
        submitTV.setOnClickListener(this);

        // Prefills the name with the member's nickname when logged in; otherwise the field keeps
        // what the layout gives it.
        if (LoginManager.isLoggedIn(getActivity())) {
            nameET.setText(LoginManager.getMemberInfo(getActivity()).name_nick);
        }

        // Kept hidden until a photo is loaded; onActivityResult shows it and the cancel click
        // hides it again.
        cancelPic.setVisibility(View.GONE);

        return root;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bb_share_choosepic:
                // The positive button starts a gallery pick and the negative button starts a
                // camera capture; both report back through onActivityResult.
                new AlertDialog.Builder(getActivity())
                        .setPositiveButton(getString(R.string.bb_share_album), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //pick pic from photogallery
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                    Intent intent = new Intent();
                                    intent.setType("image/jpeg");
                                    intent.setAction(Intent.ACTION_GET_CONTENT);
                                    startActivityForResult(Intent.createChooser(intent, "select picture"),
                                            PICK_IMAGE);
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_PICK,
                                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    startActivityForResult(intent, PICK_IMAGE_KITKAT);
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.bb_share_takepic), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // resolveActivity is null when no app can take pictures, and then
                                // the click does nothing.
                                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {

                                    // The name is the current time in milliseconds plus ".jpg".
                                    // Passing it as EXTRA_OUTPUT makes the camera write the full
                                    // picture to this file rather than return it in the intent.
                                    imageFile = new File(Constant.getAppFolder(), System.currentTimeMillis() + ".jpg");

                                    // Continue only if the File was successfully created
                                    if (imageFile != null) {
                                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                                        startActivityForResult(takePictureIntent, TAKE_PIC);
                                    }
                                }
                            }

                        }).show();
                break;
            case R.id.bb_share_cancelpic:
                Log.d("morgan", "cancel");
                // The transparent resource blanks the preview. Clearing both fields makes validate
                // fail again until a new photo is chosen.
                imageToUploadIV.setImageResource(android.R.color.transparent);
                imageFile = null;
                bitmapUpload = null;

                cancelPic.setVisibility(View.GONE);
                break;
            case R.id.bb_share_addcomment_submit:
                // A user who is not logged in is sent to the login screen, and no upload is
                // attempted on this click.
                if (LoginManager.isLoggedIn(getActivity())) {
                    if(validate()){
                        addBeautyBoxShare(bitmapUpload, nameET.getText().toString(), contentET.getText().toString());
                    }
                } else {
                    LoginActivity.startLoginActivity(getActivity(), false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("onActivityResult", "BB addShare onActivityResult");
        // A capture that does not return RESULT_OK is ignored, and the previous photo stays.
        if (requestCode == TAKE_PIC && resultCode == Activity.RESULT_OK) {
            // Show the captured image.
            if (imageFile != null) {

                // Stays 0 when reading the EXIF data throws. When the tag is only missing, the
                // default 1 is used instead.
                int orientation = 0;
                try {
                    ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Camera photos are resized with 1024 by 1024 and their EXIF orientation. Gallery
                // picks use 512 by 512 and orientation 0.
                // The photo is decoded sampled down toward 1024, not at full size. A missing or
                // undecodable file gives no bitmap and leaves the previous photo.
                Bitmap bitmap = TorrenorUtils.decodeForResize(imageFile.getAbsolutePath(), 1024);
                if (bitmap != null) {
                    bitmapUpload = TorrenorUtils.getResizedBitmap(bitmap, 1024, 1024, orientation);

                    imageToUploadIV.setImageBitmap(bitmapUpload);

                    cancelPic.setVisibility(View.VISIBLE);
                }
            }
        } else if (requestCode == PICK_IMAGE || requestCode == PICK_IMAGE_KITKAT) {
            if (data != null && data.getData() != null) {
                Uri uri = data.getData();
                // Resolves the content URI to a file path through the DATA column, because
                // decodeFile takes a path.
                // A null or empty cursor gives no path, and no path or an undecodable file gives no
                // bitmap: the pick is then ignored and the previous photo stays.
                Cursor cursor = getActivity().getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                String imageFilePath = TorrenorUtils.readFirstString(cursor);

                Bitmap bitmap = imageFilePath == null ? null : TorrenorUtils.decodeForResize(imageFilePath, 512);
                if (bitmap != null) {
                    bitmapUpload = TorrenorUtils.getResizedBitmap(bitmap, 512, 512, 0);

                    imageToUploadIV.setImageBitmap(bitmapUpload);

                    cancelPic.setVisibility(View.VISIBLE);
                }
            }
        }
        // Passes the result on to the superclass for any handling it adds.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks run in a fixed order and only the first problem is reported. For example, an empty
     * name together with no photo shows only the name message. The checks look only for empty
     * text, so text made of spaces passes.
     */
    private boolean validate(){
        boolean valid = false;
        if(nameET.getText().toString().isEmpty()){
            alert(getString(R.string.bb_share_input_name));
        }else if(contentET.getText().toString().isEmpty()){
            alert(getString(R.string.bb_share_input_content));
        }else if(bitmapUpload == null){
            alert(getString(R.string.bb_share_input_image));
        }else{
            valid = true;
        }
        return valid;
    }

    /**
     * Uploads the photo and both texts through FWAPIService. The loading dialog opened in onStart
     * is closed on each of the three outcomes before any message is shown.
     */
    private void addBeautyBoxShare(Bitmap bitmap, String nickName, String content) {
        Logger.logEvent(getActivity(), "BB", "Social_WOM", null);
        FWAPIService.AddBeautyBoxWOMFeed(this, new APIService.APICallback() {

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
                // The server's own message is shown to the user unchanged.
                alert(errorMessage);
            }

            @Override
            public void onSuccess(String rawResponseString, Object responseObject, String dataJson) {
                closeLoadingDialog();
                alert(getString(R.string.success));
                // The add screen is closed first, and a new share list instance is then opened in
                // the parent.
                FragmentHelper.closeTopSubFragment(getParentFragment());

                Fragment mBeautyBoxShareFragment = BeautyBoxShareFragment.newInstance(getActivity());
                FragmentHelper.changeSubSection(getParentFragment(), mBeautyBoxShareFragment);
            }
        }, bitmap, nickName, content);
    }

}
