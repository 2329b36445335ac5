/*
 * Every public create method passes through the nine-argument createDialogAlert, which sets only
 * the buttons whose text is non-null and wraps each runnable with listener. The dialogs can't be
 * cancelled by back or an outside touch, so a button is the way out. Callers receive the dialog
 * unshown and must call show themselves.
 */
package vn.com.torbero.smartbike.util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import vn.com.torbero.smartbike.R;

/**
 * Builds the app's alert dialogs. A button runs its runnable, when there is one, and closes the
 * dialog.
 */
public class DialogUtil {

    /**
     * Does nothing for a null dialog or one that is not showing, so it can be called in either
     * state.
     */
    public static void dismissDialogAlert(AlertDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static AlertDialog createDialogAlertPositive(Context context, String title, String message, Runnable positive) {
        return createDialogAlert(context, title, message, context.getString(android.R.string.ok), null, null,
                positive, null, null);
    }

    /**
     * Only the negative button is set, with the close text; its runnable runs when it is pressed.
     */
    public static AlertDialog createDialogAlertWithCloseButton(Context context, String title, String message, Runnable close) {
        return createDialogAlert(context, title, message, null, context.getString(R.string.btn_close), null,
                null, close, null);
    }

    /**
     * OK runs positive and Cancel runs negative; either runnable may be null, which gives a button
     * that only closes the dialog.
     */
    public static AlertDialog createDialogAlert(Context context, String title, String message, Runnable positive, Runnable negative) {
        return createDialogAlert(context, title, message, context.getString(android.R.string.ok),
                context.getString(android.R.string.cancel), null, positive, negative, null);
    }

    public static AlertDialog createDialogAlert(Context context, String title, String message, String buttonText, Runnable button) {
        return createDialogAlert(context, title, message, buttonText, null, null, button, null, null);
    }

    public static AlertDialog createDialogAlert(Context context, String title, String message, String button1Text,
                                                String button2Text, Runnable button1, Runnable button2) {
        return createDialogAlert(context, title, message, button1Text, button2Text, null, button1, button2, null);
    }

    /**
     * A button is shown only when its text is given.
     */
    public static AlertDialog createDialogAlert(Context context, String title, String message,
                                                String positiveText, String negativeText, String neutralText,
                                                Runnable positive, Runnable negative, Runnable neutral) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message).setCancelable(false);
        // An empty title is treated like null, so the dialog shows no title at all rather than a
        // blank one.
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, listener(positive));
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, listener(negative));
        }
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, listener(neutral));
        }
        return builder.create();
    }

    private static DialogInterface.OnClickListener listener(final Runnable runnable) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissal comes first, so the dialog is closed even if the runnable then throws.
                dialog.dismiss();
                if (runnable != null) {
                    runnable.run();
                }
            }
        };
    }
}
