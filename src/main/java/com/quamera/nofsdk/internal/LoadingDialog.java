/*
 * A helper that makes, sets up and shows an indeterminate progress dialog in one call.
 */
package com.quamera.nofsdk.internal;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog that shows a message beside a spinner while a page loads.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    /**
     * Shows the dialog before returning it, so the caller only has to dismiss it. With cancelable
     * true, cancelling it calls cancelListener.
     */
    public static LoadingDialog show(Context context, String message, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
