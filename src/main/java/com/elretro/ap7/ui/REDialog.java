/*
 * Base for wrapped dialogs. Subclasses build their Dialog lazily in initDialog, which runs on the
 * first show(). That call must also display the dialog itself, because show() only calls
 * dialog.show() on later calls. The class also offers error alerts and one reusable,
 * non-cancellable progress dialog.
 */
package com.elretro.ap7.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public abstract class REDialog {
    protected Context context;
    protected Dialog dialog;
    ProgressDialog progressDialog;

    public REDialog(Context context) {
        this.context = context;
    }

    public void show() {
        if (dialog == null)
            initDialog();
        else
            dialog.show();
    }

    public void dismiss() {
        if (dialog != null)
            if (dialog.isShowing())
                dialog.dismiss();
    }

    protected abstract void initDialog();

    protected void onDestroy() {
    }

    /**
     * Both alert variants use a no-op OK button, which only closes the alert.
     */
    void showAlert(Integer Msid) {
        new AlertDialog.Builder(context).setTitle("Error").setMessage(Msid).setPositiveButton("ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    void showAlert(String msg) {
        new AlertDialog.Builder(context).setTitle("Error").setMessage(msg).setPositiveButton("ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    /**
     * The ProgressDialog is created once and reused; each call updates its message and shows it
     * again.
     */
    public void showProgress(String msg) {
        if (progressDialog == null)
            progressDialog = new ProgressDialog(context);

        progressDialog.setCancelable(false);
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    public void dismissProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }
}
