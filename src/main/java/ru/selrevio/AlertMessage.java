/*
 * Shows an AlertDialog as soon as any constructor runs; creating the object is the whole effect,
 * and nothing is kept. The first two constructors take a message as a resource id or a string,
 * with an empty title and an OK button that has no listener. The others take a title, a message
 * and listeners. The two-listener variant uses fixed Russian labels for retry and cancel instead
 * of string resources.
 */
package ru.selrevio;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.torrovia.russiatv.R;

public class AlertMessage {
    public AlertMessage(Context context, int message) {
        // The builder needs a Context that can host a dialog, such as an Activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(""); // заголовок
        builder.setMessage(message); // сообщение
        // A null listener means the OK button only dismisses the dialog.
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    public AlertMessage(Context context, String messageStr) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(""); // заголовок
        builder.setMessage(messageStr); // сообщение
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    /**
     * The button always reads OK.
     */
    public AlertMessage(Context context, String title, String message, DialogInterface.OnClickListener onClickListenerPositive) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title); // заголовок
        builder.setMessage(message); // сообщение
        builder.setPositiveButton(R.string.ok, onClickListenerPositive);
        builder.show();
    }

    public AlertMessage(Context context, String title, String message, DialogInterface.OnClickListener onClickListenerPositive, DialogInterface.OnClickListener onClickListenerNegative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title); // заголовок
        builder.setMessage(message); // сообщение
        builder.setPositiveButton("Повторить", onClickListenerPositive);
        // Both buttons dismiss the dialog after calling their listener; a null listener just
        // dismisses it.
        builder.setNegativeButton("Отмена", onClickListenerNegative);
        builder.show();
    }
}
