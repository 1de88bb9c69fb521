/*
 * Shows toasts through the application context and manages at most one progress dialog at a time.
 * The weak static reference keeps the dialog from being pinned in memory.
 */
package com.callarel.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.callarel.vida.VidaApp;

import java.lang.ref.WeakReference;

public class MessageUtils {
    private static WeakReference<ProgressDialog> progressDialogRef;
    
    /**
     * Any earlier dialog is closed first, so two calls leave only the newest one tracked and
     * visible.
     */
    public static void showProgress(Context context, String hintMessage) {
        dismissProgress();
        ProgressDialog dialog = new ProgressDialog(context);
        progressDialogRef = new WeakReference<ProgressDialog>(dialog);
        dialog.setMessage(hintMessage);
        dialog.setIndeterminate(true);
        dialog.show();
    }

    public static void dismissProgress() {
        if (progressDialogRef != null) {
            if (progressDialogRef.get() != null) {
                // cancel is used rather than dismiss, so any cancel listener on the dialog also
                // runs.
                progressDialogRef.get().cancel();
            }
            
            // If the dialog was already garbage-collected, only the reference is cleared.
            progressDialogRef.clear();
            progressDialogRef = null;
        }
    }

    public static void showToast(String msg) {
        // Null or empty text shows nothing.
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(VidaApp.getInstance(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showToast(int rid) {
        Toast.makeText(VidaApp.getInstance(), rid, Toast.LENGTH_SHORT).show();
    }

}
