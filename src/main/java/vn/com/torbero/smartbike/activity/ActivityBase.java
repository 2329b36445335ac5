/*
 * Base activity that locks the screen to portrait and broadcasts its paused state on each resume
 * and pause. It also wraps keyboard hiding, a GPS prompt and dialog handling. Alert dialogs share
 * one field, mDialogAlert, so these helpers show at most one alert at a time: a request made while
 * one is showing is dropped, not queued. Progress dialogs are cached in mDialogProgress and reused
 * until dismissDialogProgrees clears them.
 */
package vn.com.torbero.smartbike.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import vn.com.torbero.smartbike.MainApplication;
import vn.com.torbero.smartbike.R;
import vn.com.torbero.smartbike.common.Constants;
import vn.com.torbero.smartbike.util.DialogUtil;
import vn.com.torbero.smartbike.util.NetworkUtil;

public class ActivityBase extends AppCompatActivity {
    private AlertDialog mDialogAlert = null;
    private ProgressDialog mDialogProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies to every subclass that calls super.onCreate, so screens built on this class are
        // portrait only.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent();
        intent.setAction(Constants.ACTION_ACTIVITY_PAUSE);
        // The extra uses the action string as its key. False here means the activity is in the
        // foreground; onPause sends the same action with true.
        intent.putExtra(Constants.ACTION_ACTIVITY_PAUSE, false);
        sendBroadcast(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Intent intent = new Intent();
        intent.setAction(Constants.ACTION_ACTIVITY_PAUSE);
        intent.putExtra(Constants.ACTION_ACTIVITY_PAUSE, true);
        sendBroadcast(intent);
    }

    public void hideStatusBar() {
        // Window features must be requested before content is added, so this must run before
        // setContentView or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void turnGpsOn() {
        if (!NetworkUtil.isGpsOn(MainApplication.getContext())) {
            // Shown with an empty title, and its positive action opens the system location
            // settings. Nothing happens when GPS is already on.
            showAlertDialogPositive("",
                    getResources().getString(R.string.message_turn_on_gps),
                    new Runnable() {
                        public void run() {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    });
        }
    }

    public void dismissDialogAlert() {
        DialogUtil.dismissDialogAlert(mDialogAlert);
    }

    public void showAlertDialogPositive(String title, String message, Runnable positiveRunnable) {
        if (message == null || message.isEmpty()) return;
        // If an alert is already showing, the new request is ignored and its runnable never runs.
        // An alert that was dismissed is replaced.
        if (mDialogAlert == null || !mDialogAlert.isShowing()) {
            Log.e("showAlertDialogPositive", message);
            mDialogAlert = DialogUtil.createDialogAlertPositive(this, title, message, positiveRunnable);
            // The factory result is null-checked before showing, so a null from DialogUtil just
            // skips the dialog.
            if (mDialogAlert != null && !mDialogAlert.isShowing()) {
                mDialogAlert.show();
            }
        }
    }

    public void showAlertDialogWithCloseButton(String title, String message, Runnable runnable) {
        if (message == null || message.isEmpty()) return;
        if (mDialogAlert == null || !mDialogAlert.isShowing()) {
            mDialogAlert = DialogUtil.createDialogAlertWithCloseButton(this, title, message, runnable);
            if (mDialogAlert != null && !mDialogAlert.isShowing()) {
                mDialogAlert.show();
            }
        }
    }

    public void showAlertDialog(String title, String message, Runnable positiveRunnable, Runnable negativeRunnable) {
        if (message == null || message.isEmpty()) return;
        if (mDialogAlert == null || !mDialogAlert.isShowing()) {
            mDialogAlert = DialogUtil.createDialogAlert(this, title, message, positiveRunnable, negativeRunnable);
            if (mDialogAlert != null && !mDialogAlert.isShowing()) {
                mDialogAlert.show();
            }
        }
    }

    /**
     * Follows the same single-alert rule as the other overloads, with caller-supplied labels for
     * three buttons, each bound to its own runnable.
     */
    public void showAlertDialog(String title, String message,
                                String positiveButton, String negativeButton, String neutralButton,
                                Runnable positiveRunnable, Runnable negativeRunnable, Runnable neutralRunnable) {
        if (message == null || message.isEmpty()) return;
        if (mDialogAlert == null || !mDialogAlert.isShowing()) {
            mDialogAlert = DialogUtil.createDialogAlert(this, title, message, positiveButton, negativeButton, neutralButton,
                    positiveRunnable, negativeRunnable, neutralRunnable);
            if (mDialogAlert != null && !mDialogAlert.isShowing()) {
                mDialogAlert.show();
            }
        }
    }

    // Method for custom progress dialog
    public void dismissDialogProgrees() {
        // The field is cleared only when the dialog was showing. A dialog that was created but is
        // hidden stays cached and is reused by the next showProgressDialog.
        if (mDialogProgress != null && mDialogProgress.isShowing()) {
            mDialogProgress.dismiss();
            mDialogProgress = null;
        }
    }

    public void showProgressDialog(String message) {
        if (mDialogProgress == null) {
            mDialogProgress = new ProgressDialog(this);
            // A dialog created here is not cancelable, so back presses and outside taps leave it
            // open.
            mDialogProgress.setCancelable(false);
        }
        // The message is updated even on a dialog that is already showing, so repeated calls
        // change the text in place.
        mDialogProgress.setMessage(message);
        if (mDialogProgress != null && !mDialogProgress.isShowing()) {
            mDialogProgress.show();
        }
    }

    public void showProgressDialog(String message, boolean isCancelable) {
        if (mDialogProgress == null) {
            mDialogProgress = new ProgressDialog(this);
            // isCancelable only takes effect when the dialog is created. A cached dialog keeps its
            // earlier setting, e.g. false from the one-argument overload.
            mDialogProgress.setCancelable(isCancelable);
        }
        mDialogProgress.setMessage(message);
        if (mDialogProgress != null && !mDialogProgress.isShowing()) {
            mDialogProgress.show();
        }
    }
}
