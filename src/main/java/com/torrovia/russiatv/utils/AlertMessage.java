/*
 * Wraps AlertDialog.Builder so that constructing an instance shows a dialog at once. The
 * constructors differ only in title, message source and buttons, and each keeps the shown dialog
 * in ad. A null context makes any constructor return early, leaving ad null, which dismiss checks
 * before using it. Every constructor that takes a listener also makes the dialog non-cancelable,
 * so only a button closes it. dismiss closes a dialog that is still showing and reports to
 * analytics, instead of throwing, an IllegalArgumentException from dismissing.
 */
package com.torrovia.russiatv.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.torrovia.russiatv.R;

public class AlertMessage {
    @SuppressWarnings("FieldCanBeLocal")
    private AlertDialog.Builder b;
    /**
     * Dialog returned by show(); it stays null when the constructor got a null context.
     */
    public AlertDialog ad;

    /**
     * id is a string resource id; Resources.getString throws if no such resource exists.
     */
    public AlertMessage(Context context, int id) {
        if (context == null) {
            return;
        }
        b = new AlertDialog.Builder(context);
        b.setMessage(context.getResources().getString(id));
        // A null listener means pressing OK only closes the dialog.
        b.setPositiveButton(R.string.ok, null);

        // show() builds the dialog, displays it and returns it in one call.
        ad = b.show();
    }

    public AlertMessage(Context context, String message) {
        if (context == null) {
            return;
        }
        b = new AlertDialog.Builder(context);
        b.setMessage(message);
        b.setPositiveButton(R.string.ok, null);

        ad =b.show();
    }
    
    public AlertMessage(Context context, String title, String message) {
        if (context == null) {
            return;
        }
        b = new AlertDialog.Builder(context);
        b.setTitle(title);
        b.setMessage(message);
        b.setPositiveButton(R.string.ok, null);

        ad = b.show();
    }
    
    public AlertMessage(Context context, String title, String message, 
            DialogInterface.OnClickListener onClickPositive, 
            DialogInterface.OnClickListener onClickNegative) {
        if (context == null) {
            return;
        }
        b = new AlertDialog.Builder(context);
        b.setTitle(title);
        b.setMessage(message);
        b.setPositiveButton(R.string.ok, onClickPositive);
        b.setNegativeButton(R.string.cancel, onClickNegative);
        b.setCancelable(false);
        ad = b.show();
    }
    
    /**
     * btOk and btCanc are string resource ids for the button labels, resolved to text here.
     */
    public AlertMessage(Context context, String title, String message, int btOk, int btCanc,
                        DialogInterface.OnClickListener onClickPositive, DialogInterface.OnClickListener onClickNegative) {
        if (context == null) {
            return;
        }
        b = new AlertDialog.Builder(context);
        b.setTitle(title);
        b.setMessage(message);
        b.setPositiveButton(context.getResources().getString(btOk), onClickPositive);
        b.setNegativeButton(context.getResources().getString(btCanc), onClickNegative);
        b.setCancelable(false);
        ad = b.show();
    }
    
    public AlertMessage(Context context, String title, String message,
                        DialogInterface.OnClickListener onClickPositive) {
        if (context == null) {
            return;
        }
        b = new AlertDialog.Builder(context);
        b.setTitle(title);
        b.setMessage(message);
        b.setPositiveButton(context.getResources().getString(R.string.ok), onClickPositive);
        b.setCancelable(false);
        ad = b.show();
    }
    
    public void dismiss(Context context) {
        if (ad != null && ad.isShowing()) {
            try {
                ad.dismiss();
            } catch (IllegalArgumentException e) {
                // With no context the error cannot be sent to analytics, so it is dropped.
                if (context == null) {
                    return;
                }
                Analitics.eventSend(context, Analitics.ERROR, "AlertMessage " + e.getMessage());
            }
        }
    }
}
