/*
 * Settings screen for a bike: onCreateView binds the widgets with ButterKnife, attaches listeners,
 * and updateUi fills every control from PrefUtil preferences and the selected Bike. Changes go the
 * other way. Switches, the distance buttons and the vibrate picker write preferences, then ask
 * MainActivity to send configuration to the bike or to start, reset or stop the Bluetooth service.
 * While the fragment is resumed, a broadcast receiver shows or hides the Bluetooth feature block
 * as the adapter changes state. The account button either opens login or, after a confirmation
 * dialog, logs out and clears the stored credentials and device lists.
 */
package vn.com.torbero.smartbike.fragment;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import vn.com.torbero.smartbike.MainActivity;
import vn.com.torbero.smartbike.R;
import vn.com.torbero.smartbike.activity.LoginActivity;
import vn.com.torbero.smartbike.bluetooth.BluetoothLeService;
import vn.com.torbero.smartbike.common.Constants;
import vn.com.torbero.smartbike.model.Bike;
import vn.com.torbero.smartbike.task.GetDevicesStatusTask;
import vn.com.torbero.smartbike.task.ObservableUpdateDevicesStatus;
import vn.com.torbero.smartbike.util.PrefUtil;
import vn.com.torbero.smartbike.util.Util;
import vn.com.torbero.smartbike.widget.HorizontalPicker;

public class FragmentSettings extends FragmentGeneral implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, HorizontalPicker.OnItemSelected {

    private static String TAG = FragmentSettings.class.getName();

    @BindView(R.id.tv_toolbar_title)
    TextView mTvToolbarTitle;
    @BindView(R.id.btn_account)
    Button mBtnLogout;
    @BindView(R.id.btn_near)
    Button mBtnNear;
    @BindView(R.id.btn_far)
    Button mBtnFar;
    @BindView(R.id.tg_set_notify)
    SwitchCompat mSwNotifyLock;
    @BindView(R.id.tg_set_auto)
    SwitchCompat mSwAutoLock;
    @BindView(R.id.tg_set_connect)
    SwitchCompat mSwSetConnect;
    @BindView(R.id.tv_account)
    TextView mTvAccount;
    @BindView(R.id.tv_current_bike)
    TextView mTvCurrentBike;
    @BindView(R.id.rl_bike_list)
    View mLayoutBikes;
    @BindView(R.id.rl_account)
    View mLayoutAccount;
    @BindView(R.id.ll_bluetooth_feature)
    LinearLayout mLayoutBluetoothFeature;
    @BindView(R.id.hp_vibrate)
    HorizontalPicker mVibratePicker;
    @BindView(R.id.iv_before_account)
    ImageView mIvBeforeAccount;
    @BindView(R.id.iv_after_account)
    ImageView mIvAfterAccount;

    /**
     * Starts true and is cleared in onResume. A connection-switch change made before the first
     * resume, such as updateUi flipping the switch during onCreateView, starts the Bluetooth
     * service without resetting it; later changes also reset it.
     */
    private boolean mIsFirstLoad = true;

    /**
     * Picker positions index this array. onItemSelected stores mVibrateValues[i], and updateUi
     * searches it for the stored value, so a stored 0x05 selects position 2.
     */
    private int mVibrateValues[] = new int[]{
            0X0C, 0X02, 0X05, 0X08, 0X0B, 0X0E
    };

    /**
     * Registered only between onResume and onPause. STATE_ON shows the feature block, STATE_OFF
     * hides it, and transitional states leave it unchanged.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent
                        .getExtras().getInt(BluetoothAdapter.EXTRA_STATE);

                // When the layout field is null the broadcast is ignored and no visibility
                // changes.
                if (mLayoutBluetoothFeature != null) {
                    if (state == BluetoothAdapter.STATE_ON) {
                        mLayoutBluetoothFeature.setVisibility(View.VISIBLE);
                    } else if (state == BluetoothAdapter.STATE_OFF) {
                        mLayoutBluetoothFeature.setVisibility(View.GONE);
                    }
                }
            }
        }
    };

    public FragmentSettings() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before updateUi, so switch changes from here on also reset the Bluetooth
        // service.
        mIsFirstLoad = false;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Pairs with unregisterReceiver in onPause, giving one registration per resume cycle.
        getActivity().registerReceiver(mReceiver, filter);
        // Refreshes every control so preference changes made while paused show up.
        updateUi();
    }

    /**
     * check bluetooth
     */
    private void checkBluetooth() {
        // Bluetooth
        if (mLayoutBluetoothFeature != null) {
            // Hides the block when the device lacks Bluetooth LE or the adapter is not on. This is
            // stricter than the hasBluetoothLe check in updateUi, which this call overrides
            // because it runs afterwards.
            if (!BluetoothLeService.hasBluetoothLe(getActivity())
                    || BluetoothLeService.isBluetoothOn() != BluetoothLeService.STATE_ON) {
                mLayoutBluetoothFeature.setVisibility(View.GONE);
            } else {
                mLayoutBluetoothFeature.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must match the registration in onResume, since unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        // Binding must come before any use of the annotated fields, including the updateUi call
        // below.
        ButterKnife.bind(this, root);
        mTvToolbarTitle.setText(getString(R.string.title_setting));

        // Listeners are attached before updateUi. Any switch whose state changes there runs
        // onCheckedChanged and writes back the value just read.
        mSwNotifyLock.setOnCheckedChangeListener(this);
        mSwAutoLock.setOnCheckedChangeListener(this);
        mSwSetConnect.setOnCheckedChangeListener(this);
        mLayoutBikes.setOnClickListener(this);
        mBtnLogout.setOnClickListener(this);
        mBtnNear.setOnClickListener(this);
        mBtnFar.setOnClickListener(this);
        mVibratePicker.setOnItemSelectedListener(this);
        updateUi();
        return root;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_account:
                // Later mode defaults to true when unset. In that mode the button just opens
                // LoginActivity and finishes the host activity.
                if (PrefUtil.getBoolean(PrefUtil.PREF_IS_LATER_MODE, true)) {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    // The push id and token are captured when the button is pressed, before the
                    // confirmation dialog appears.
                    final String pushId = PrefUtil.getString(PrefUtil.PREF_PUSH_ID, null);
                    final String token = PrefUtil.getString(PrefUtil.PREF_TOKEN, null);
                    final Runnable logoutAction = new Runnable() {
                        @Override
                        public void run() {
                            // The server logout runs only when the button reads as logout and both
                            // a push id and a token exist; otherwise control goes straight to
                            // login. The token sent is read again from preferences at call time.
                            if (mBtnLogout.getText().equals(getString(R.string.btn_logout))
                                    && pushId != null
                                    && token != null) {

                                // Loading
                                ((MainActivity) getActivity()).showProgressDialog(getString(R.string.title_waiting), false);

                                ((MainActivity) getActivity()).getApi()
                                        .logout(PrefUtil.getString(PrefUtil.PREF_TOKEN, null))
                                        .enqueue(new Callback<String>() {
                                            @Override
                                            public void onResponse(Call<String> call, Response<String> response) {
                                                // Every server response, success or error, is
                                                // handled like a network failure: dismiss the
                                                // progress dialog, open LoginActivity and finish.
                                                onFailure(call, null);
                                            }

                                            @Override
                                            public void onFailure(Call<String> call, Throwable t) {
                                                ((MainActivity) getActivity()).dismissDialogProgrees();
                                                // Go to LoginActivity
                                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                                startActivity(intent);

                                                getActivity().finish();
                                            }
                                        });
                            } else {
                                // Go to LoginActivity
                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                startActivity(intent);

                                getActivity().finish();
                            }

                            // Runs right after the request is enqueued and before its callback, so
                            // stored credentials are wiped whether or not the server call
                            // completes. The request already holds the token it read.
                            PrefUtil.putString(PrefUtil.PREF_USERNAME, null);
                            PrefUtil.putString(PrefUtil.PREF_PASSWORD, null);
                            PrefUtil.putString(PrefUtil.PREF_FULLNAME, null);
                            PrefUtil.putString(PrefUtil.PREF_EMAIL, null);
                            PrefUtil.putString(PrefUtil.PREF_KEY, null);
                            PrefUtil.putString(PrefUtil.PREF_TOKEN, null);
                            PrefUtil.putString(PrefUtil.PREF_PUSH_ID, null);

                            // Both device caches are emptied so no device state remains after
                            // logout.
                            ObservableUpdateDevicesStatus.getInstance().clearDevices();
                            GetDevicesStatusTask.clearDevices();
                        }
                    };

                    // Ask for confirmation before logging out
                    ((MainActivity) getActivity()).showAlertDialog(getString(R.string.confirm),
                            getString(R.string.confirm_logout),
                            logoutAction, null);
                }
                break;
            case R.id.btn_near:
                // Each button stores one of two constants, and updateDistanceUi treats any value
                // other than far as near.
                onDistanceSettingChanged(Constants.DISTANCE_SETTING_NEAR);
                break;
            case R.id.btn_far:
                onDistanceSettingChanged(Constants.DISTANCE_SETTING_FAR);
                break;
            case R.id.rl_bike_list:
                ((MainActivity) getActivity()).getTabManager().tabFragmentChanged(MainActivity.TAG_SETTINGS, FragmentSettingDevices.class.getName(), null);
                break;
            default:
                break;
        }
    }

    /**
     * Copies every setting from preferences and the selected bike into the views. It is called
     * from onCreateView, onResume and after the auto-lock switch changes.
     */
    public void updateUi() {
        if (Util.isAuthorized()) {
            mLayoutAccount.setVisibility(View.VISIBLE);
            mIvBeforeAccount.setVisibility(View.VISIBLE);
            mIvAfterAccount.setVisibility(View.VISIBLE);
            mBtnLogout.setText(getString(R.string.btn_logout));
            mBtnLogout.setTextColor(getResources().getColor(R.color.red));
        } else {
            mLayoutAccount.setVisibility(View.GONE);
            mIvBeforeAccount.setVisibility(View.GONE);
            mIvAfterAccount.setVisibility(View.GONE);
            mBtnLogout.setText(getString(R.string.btn_login));
            mBtnLogout.setTextColor(getResources().getColor(R.color.main));
        }

        // Blank when no bike is selected; otherwise the bike name in upper case.
        mTvCurrentBike.setText(Bike.getSelectedBike() == null ? "" : Bike.getSelectedBike().getName().toUpperCase());
        String acc = PrefUtil.getString(PrefUtil.PREF_USERNAME, "");
        mTvAccount.setText(acc);
        // When unset, connection holding and notifications default to on, and auto lock defaults
        // to enabled.
        boolean holdingState = PrefUtil.getBoolean(PrefUtil.PREF_CONNECTION_HOLDING, true);
        boolean notifyState = PrefUtil.getBoolean(PrefUtil.PREF_NOTIFY_STATE, true);
        // Stored as an int, and only AUTO_ENABLE counts as on.
        boolean autoLockEnable = PrefUtil.getInt(PrefUtil.PREF_AUTO_LOCK_ENABLE, Constants.AUTO_ENABLE) == Constants.AUTO_ENABLE;

        mSwSetConnect.setChecked(holdingState);
        mSwNotifyLock.setChecked(notifyState);
        mSwAutoLock.setChecked(autoLockEnable);
        updateDistanceUi();

        // Bluetooth
        if (!BluetoothLeService.hasBluetoothLe(getActivity())) {
            mLayoutBluetoothFeature.setVisibility(View.GONE);
        } else {
            mLayoutBluetoothFeature.setVisibility(View.VISIBLE);
        }

        mVibratePicker.setStyle(getActivity());
        int vibrateValue = PrefUtil.getInt(PrefUtil.PREF_VIBRATE_VALUE, Constants.DEFAULT_VIBRATE);
        // Linear search where the first match wins. With no match, the picker keeps its current
        // position.
        for (int i = 0; i < mVibrateValues.length; i++) {
            if (mVibrateValues[i] == vibrateValue) {
                mVibratePicker.setSelectedItem(i);
                break;
            }
        }

        // Runs last and overrides the visibility set just above, also hiding the block when the
        // adapter is off.
        checkBluetooth();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.tg_set_auto:
                // auto lock: 1 = on, 2 = off
                PrefUtil.putInt(PrefUtil.PREF_AUTO_LOCK_ENABLE, isChecked ? Constants.AUTO_ENABLE : Constants.AUTO_DISABLE);
                // The preference is saved either way, but the bike is reconfigured only when
                // MainActivity already has a Bluetooth service.
                if (((MainActivity) getActivity()).getBluetoothService() != null) {
                    ((MainActivity) getActivity()).getBluetoothService().setConfig(Bike.getSelectedBike());
                }
                // Re-reads all preferences. Setting this switch to its current state does not fire
                // the listener again, so the call does not loop.
                updateUi();
                break;
            case R.id.tg_set_connect:
                PrefUtil.putBoolean(PrefUtil.PREF_CONNECTION_HOLDING, isChecked);
                // Turning holding on starts the service and, after the first resume, also resets
                // it. Turning it off stops the service.
                if (isChecked) {
                    ((MainActivity) getActivity()).startBluetoothService();
                    if (!mIsFirstLoad) {
                        ((MainActivity) getActivity()).resetBluetoothService();
                        mIsFirstLoad = false;
                    }
                } else {
                    ((MainActivity) getActivity()).stopBluetoothService();
                }

                break;
            case R.id.tg_set_notify:
                // Only the preference is stored; nothing else is notified here.
                PrefUtil.putBoolean(PrefUtil.PREF_NOTIFY_STATE, isChecked);
                break;
            default:
                break;
        }

    }

    /**
     * Stores the preference before calling setConfig with the selected bike, which may be null,
     * then refreshes the button selection.
     */
    public void onDistanceSettingChanged(int distance) {
        PrefUtil.putInt(PrefUtil.PREF_DISTANCE_SETTING, distance);
        ((MainActivity) getActivity()).setConfig(Bike.getSelectedBike());
        updateDistanceUi();
    }

    public void updateDistanceUi() {
        // 101 = near, 102 = far
        int ds = PrefUtil.getInt(PrefUtil.PREF_DISTANCE_SETTING, Constants.DISTANCE_SETTING_NEAR);
        // Exactly one button is selected: far only for the far constant, near for every other
        // value, including the default.
        mBtnNear.setSelected(ds != Constants.DISTANCE_SETTING_FAR);
        mBtnFar.setSelected(ds == Constants.DISTANCE_SETTING_FAR);
    }

    /**
     * Forwards the touch to MainActivity and returns false, so the view still handles the event.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        ((MainActivity) getActivity()).onTouchEvent(motionEvent);
        return false;
    }

    @Override
    public void onItemSelected(int i) {
        // With no selected bike the pick is ignored and nothing is saved.
        Bike selectedBike = Bike.getSelectedBike();
        if (selectedBike != null) {
            // Position i indexes mVibrateValues; for example, position 0 stores 0x0C.
            int value = mVibrateValues[i];
            PrefUtil.putInt(PrefUtil.PREF_VIBRATE_VALUE, value);
            ((MainActivity) getActivity()).setVibrate(selectedBike);
            PrefUtil.putInt(PrefUtil.PREF_VIBRATE_VALUE, value);
        }
    }
}
