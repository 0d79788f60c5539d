/*
 * Shows a full-screen, untitled dialog whose body is an image loaded from a URL, with a cancel
 * image that dismisses it. The static setupAndShow builds the dialog, runs setup to configure the
 * window and wire the two click handlers, then shows it. Pressing the image goes to an optional
 * callback, which receives the dialog and decides whether to close it.
 */
package com.torrenor.hk.helper.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.torrenor.hk.R;

public class ADDialog extends Dialog {
    public interface ADCallback {
        public void onAdPressed(Dialog dialog);
    }

    ImageView cancel;
    ImageView image;

    public ADDialog(Context context) {
        super(context);
    }

    public static void setupAndShow(Context context, final String adUrl, final ADCallback callback){
        ADDialog adDialog=new ADDialog(context);
        adDialog.setup(adUrl, callback);
        adDialog.show();
    }

    private void setup(final String adUrl, final ADCallback callback) {
        // Must run before setContentView, as Android rejects window features requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = this.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        setContentView(R.layout.ad_dialog);


        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // Sizes the window to the display's full pixel width and height instead of the default
        // dialog size.
        window.setLayout(metrics.widthPixels, metrics.heightPixels);


        cancel = (ImageView) findViewById(R.id.ad_cancel);
        image = (ImageView) findViewById(R.id.ad_image);


        cancel.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ADDialog.this.dismiss();

            }
        });
        // The image click handler does not dismiss the dialog itself, and a null callback makes
        // pressing the image do nothing.
        UrlImageViewHelper.setUrlDrawable(image, adUrl);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback!=null){
                    callback.onAdPressed(ADDialog.this);
                }
            }
        });

    }

}
