/*
 * Wraps one ProgressDialog built in the constructor with a localized "connecting_with_server"
 * message that a touch outside cannot cancel. Callers show, dismiss and query it through this
 * object.
 */
package com.meldavo.widget;

import android.app.ProgressDialog;
import android.content.Context;

import com.meldavo.LocalizationManager;

public class MegProcessDialog {
    ProgressDialog progress;

    public MegProcessDialog(Context context) {
        if (progress == null) {
            progress = new ProgressDialog(context);
            progress.setMessage(LocalizationManager.getString("connecting_with_server"));
            progress.setCanceledOnTouchOutside(false);
        }
    }

    public void setLoadingDialogCancelable(boolean cancelable) {
        progress.setCancelable(cancelable);
    }

    public void showLoadingDialog() {
        progress.show();
    }

    public void dismissLoadingDialog() {
        // Dismissing when the dialog is not showing does nothing.
        if (progress != null && progress.isShowing()) progress.dismiss();
    }

    public boolean isLoadingDialogShowing() {
        return progress.isShowing();
    }
}
