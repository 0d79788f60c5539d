package com.torrenor.hk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;

import java.util.List;

public abstract class AbstractFragment extends Fragment {

    ProgressDialog loadingDialog;

    protected void Log(String msg) {
        android.util.Log.d(getClass().getSimpleName(), msg);
    }

    protected void showLoadingDialog() {
        // Any dialog still showing is dismissed first, so two never stack.
        closeLoadingDialog();
        try {
            loadingDialog = new ProgressDialog(getActivity());
            loadingDialog.setMessage(getResources().getString(R.string.loading));
            loadingDialog.setIndeterminate(true);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void closeLoadingDialog() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * NetworkUtils drops the callbacks of a fragment that is no longer added, so a loading dialog
     * still up when the view goes (e.g. the fragment was replaced) is closed here.
     */
    @Override
    public void onDestroyView() {
        closeLoadingDialog();
        super.onDestroyView();
    }

    protected void alert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(message).setPositiveButton(getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    protected boolean isFaceBookInstalled() {
        try {
            getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    protected boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * support-v4 23.0 hands a nested fragment's result to the wrong fragment, so the top fragment
     * starts the activity and passes the result down to its children (onActivityResult).
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (getParentFragment() != null) {
            getParentFragment().startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<Fragment> children = getChildFragmentManager().getFragments();
        if (children != null) {
            for (Fragment child : children) {
                if (child != null) {
                    child.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }
}
