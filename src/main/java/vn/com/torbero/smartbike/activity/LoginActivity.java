/*
 * Login screen that prefills saved credentials, validates them and sends an asynchronous login
 * request, swapping to a waiting layout while it runs. On success it saves the account details,
 * token and returned bikes to preferences, then opens MainActivity and finishes. On any failure it
 * rebuilds the login form and shows the error in an alert. The later button skips login by setting
 * later mode.
 */
package vn.com.torbero.smartbike.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import vn.com.torbero.smartbike.MainActivity;
import vn.com.torbero.smartbike.MainApplication;
import vn.com.torbero.smartbike.R;
import vn.com.torbero.smartbike.fragment.FragmentSettingDevices;
import vn.com.torbero.smartbike.model.Bike;
import vn.com.torbero.smartbike.model.ResponseLoginObject;
import vn.com.torbero.smartbike.model.SendLoginObject;
import vn.com.torbero.smartbike.util.Api;
import vn.com.torbero.smartbike.util.NetworkUtil;
import vn.com.torbero.smartbike.util.PrefUtil;
import vn.com.torbero.smartbike.util.Util;

public class LoginActivity extends GCMActivity implements View.OnClickListener {
    private static final String TAG = LoginActivity.class.getName();
    @BindView(R.id.btn_login)
    Button mBtnLogin;
    @BindView(R.id.btn_later)
    Button mBtnLater;
    @BindView(R.id.edt_account)
    EditText mEdtUserName;
    @BindView(R.id.edt_password)
    EditText mEdtPassword;

    private Api mApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate runs first, so the portrait lock, the connectivity receiver and push
        // registration from the parent classes are set up before the form is built.
        loadLoginView();

        mApi = MainApplication.getRetrofit().create(Api.class);
    }

    @Override
    protected void onDestroy() {
        dismissDialogAlert();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Any open alert is closed when the screen leaves the foreground, before the base class
        // broadcasts the paused state.
        dismissDialogAlert();
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                Util.hideKeyboard(mEdtPassword);
                // Both fields are trimmed, so leading or trailing spaces never reach validation or
                // the server.
                login(mEdtUserName.getText().toString().trim(), mEdtPassword.getText().toString().trim());
                break;
            case R.id.btn_later:
                // Later mode is stored as true here and reset to false only after a successful
                // login.
                PrefUtil.putBoolean(PrefUtil.PREF_IS_LATER_MODE, true);
                //Start next activity
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                break;
        }
    }

    private void loadLoginView() {
        setContentView(R.layout.activity_login);
        // Binding is redone on every call because login replaces the content view. Without it, the
        // fields would point at views no longer on screen.
        ButterKnife.bind(this);

        mBtnLogin.setOnClickListener(this);
        mBtnLater.setOnClickListener(this);

        String userName = PrefUtil.getString(PrefUtil.PREF_USERNAME, null);
        String password = PrefUtil.getString(PrefUtil.PREF_PASSWORD, null);

        mEdtUserName.setText(userName == null ? "" : userName);
        mEdtPassword.setText(password == null ? "" : password);

        mEdtUserName.getBackground().setAlpha(20);
        mEdtPassword.getBackground().setAlpha(20);

        // Showing the form clears the stored name, email and key, so they hold values only after a
        // login succeeds.
        PrefUtil.putString(PrefUtil.PREF_FULLNAME, "");
        PrefUtil.putString(PrefUtil.PREF_EMAIL, "");
        PrefUtil.putString(PrefUtil.PREF_KEY, "");
    }

    private void login(String userName, String password) {
        if (!validate(userName, password)) return;
        //Get push id for GCM
        String pushId = PrefUtil.getString(PrefUtil.PREF_PUSH_ID, "");

        //Show waiting view
        setContentView(R.layout.layout_login_waiting);

        // The username is saved before the network check, so the rebuilt form shows it in both the
        // offline path and the failure path.
        PrefUtil.putString(PrefUtil.PREF_USERNAME, userName);

        //Check network connection
        if (!NetworkUtil.hasNetworkConnection(this)) {
            //No network connection
            PrefUtil.putString(PrefUtil.PREF_PASSWORD, password);
            showAlertDialogPositive("", getResources().getString(R.string.alert_no_connection), null);
            loadLoginView();
            return;
        } else {
            //Network connection existed
            //Send request login
            Call<ResponseLoginObject> responseCall = mApi.login(new SendLoginObject(userName, password, pushId));
            // The call runs asynchronously, and Retrofit on Android delivers onResponse or
            // onFailure on the main thread, so the callbacks can change views.
            responseCall.enqueue(new Callback<ResponseLoginObject>() {
                @Override
                public void onResponse(Call<ResponseLoginObject> call, Response<ResponseLoginObject> response) {
                    ResponseLoginObject responseLogin = response.body();
                    // A null body, which Retrofit gives for non-success HTTP codes, or a body
                    // carrying an error object, is routed to onFailure. The server's message is
                    // used when present; otherwise the generic mismatch text is shown.
                    if (responseLogin == null || responseLogin.getError() != null) {
                        if (responseLogin != null && responseLogin.getError() != null && responseLogin.getError().getMessage() != null) {
                            onFailure(call, new Throwable(responseLogin.getError().getMessage()));
                        } else {
                            onFailure(call, new Throwable(getResources().getString(R.string.alert_username_password_not_match)));
                        }
                        return;
                    }
                    // A key of -1 counts as a rejected login even without an error object.
                    if (responseLogin != null && responseLogin.getKey() != -1) {
                        // The token logs the user in from now on, so the password is not kept.
                        PrefUtil.putString(PrefUtil.PREF_PASSWORD, null);
                        PrefUtil.putString(PrefUtil.PREF_FULLNAME, responseLogin.getFullName());
                        PrefUtil.putString(PrefUtil.PREF_EMAIL, responseLogin.getEmail());
                        PrefUtil.putString(PrefUtil.PREF_KEY, "" + responseLogin.getKey());
                        PrefUtil.putString(PrefUtil.PREF_TOKEN, responseLogin.getToken());

                        if (null != responseLogin.getDevices()) {
                            // The stored bike list is cleared only when the response has a devices
                            // list; a null list keeps the old one.
                            PrefUtil.putString(PrefUtil.PREF_STORED_BIKES, null);
                            //Store devices configuration
                            for (Bike bike : responseLogin.getDevices()) {
                                if (null != bike) {
                                    MainApplication.getDevicesNameByDevicesIdMap().put(bike.getId(), bike.getName());
                                    // Each non-null bike is put into the id-to-name map from
                                    // MainApplication and saved through Bike.addAndUpdate. A
                                    // broadcast with ACTION_UPDATE_BIKE_LIST is sent once for each
                                    // bike that call reports as new.
                                    boolean isNewBike = Bike.addAndUpdate(LoginActivity.this, bike.getId(), bike.getName(),
                                            bike.getPhoneNumber(), bike.getPassKey());
                                    if (isNewBike) {
                                        Intent intent = new Intent();
                                        intent.setAction(FragmentSettingDevices.ACTION_UPDATE_BIKE_LIST);
                                        sendBroadcast(intent);
                                    }
                                }
                            }
                        }

                        //Start next activity
                        PrefUtil.putBoolean(PrefUtil.PREF_IS_LATER_MODE, false);
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        onFailure(call, new Throwable(getResources().getString(R.string.alert_username_password_not_match)));
                    }
                }

                @Override
                public void onFailure(Call<ResponseLoginObject> call, Throwable t) {
                    // onFailure is also called directly from onResponse, so the form is rebuilt
                    // for server-side rejections as well as network errors. A null or empty
                    // message shows no alert.
                    loadLoginView();
                    if (t != null && t.getMessage() != null && !t.getMessage().isEmpty()) {
                        showAlertDialogPositive("", t.getMessage(), null);
                    }
                }
            });
        }
    }

    private boolean validate(String userName, String password) {
        boolean result = false;
        String message = null;
        // Checks stop at the first problem, and username is checked before password, so ("  ", "")
        // shows only the invalid-username toast. Whitespace-only input counts as empty.
        if (userName == null || userName.trim().length() == 0) {
            message = getString(R.string.toast_invalid_username);
        } else if (password == null || password.trim().length() == 0) {
            message = getString(R.string.toast_invalid_password);
        } else {
            result = true;
        }
        if (!result) {
            Util.showShortToast(this, message);
        }
        return result;
    }
}
