/*
 * Shows the selected bike's name and Bluetooth readiness, and sends lock, unlock and SOS commands
 * to it through one of four command options picked on a segmented control and kept in preferences.
 * Clicks go through onClick to sendCommand. sendCommand reads the stored option and routes to a
 * Bluetooth command on the host activity, a Retrofit network call, an SMS compose intent or the
 * dialer. The default option uses Bluetooth when the bike is ready and the network otherwise. A
 * network failure, or no connection in default mode, opens a dialog offering SMS or a call
 * instead. The host must be MainActivity, since many paths cast getActivity() to it.
 */
package vn.com.torbero.smartbike.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import io.sentry.Sentry;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import vn.com.torbero.smartbike.MainActivity;
import vn.com.torbero.smartbike.R;
import vn.com.torbero.smartbike.bluetooth.BluetoothLeService;
import vn.com.torbero.smartbike.common.Constants;
import vn.com.torbero.smartbike.model.Bike;
import vn.com.torbero.smartbike.model.ResponseCommandObject;
import vn.com.torbero.smartbike.util.DateTimeUtil;
import vn.com.torbero.smartbike.util.DialogUtil;
import vn.com.torbero.smartbike.util.NetworkUtil;
import vn.com.torbero.smartbike.util.PrefUtil;
import vn.com.torbero.smartbike.util.SmsUtil;
import vn.com.torbero.smartbike.util.Util;
import vn.com.torbero.smartbike.widget.FontView;

public class FragmentLock extends Fragment  implements View.OnClickListener {

	private static final String TAG = FragmentLock.class.getName();
	public static final String ACTION_SELECTED_BIKE_CHANGED = "vn.com.torbero.smartbike.actions.selected_bike_changed";

	/**
	 * Values stored under PREF_COMMAND_OPTION; refreshCommandOption and sendCommand compare the
	 * saved int against these, so renumbering them changes what already-saved preferences mean.
	 */
	private static final int COMMAND_OPTION_DEFAULT = 0;
	private static final int COMMAND_OPTION_NETWORK = 1;
	private static final int COMMAND_OPTION_SMS = 2;
	private static final int COMMAND_OPTION_CALL = 3;
	/**
	 * Cancelled in onDestroy and whenever an SMS result broadcast arrives in cSmsReceiver.
	 */
	private Dialog mDialogWaiting;
	/**
	 * The SMS/call choice dialog built by showCommandPopup2; its isShowing check keeps a second
	 * one from opening while one is up.
	 */
	private AlertDialog mDialogAlert = null;
	/**
	 * Non-null while a countdown is pending; onFinish resets it to null so a later unlock can
	 * start a new one, and onDestroy cancels it.
	 */
	private CountDownTimer mShowCommandDialogTimer = null;

	private TextView mBikeNameTv;
	private Button mBtnSegmentDefault;
	private Button mBtnSegmentNetwork;
	private Button mBtnSegmentSms;
	private Button mBtnSegmentCall;
	private Button mBtnSos;
	private Button mBtnLock;
	private Button mBtnUnlock;
	private TextView mTvToolbarTitle;
	private FontView mTvConnectState;

	/**
	 * Guards the receiver calls so each runs once; unregistering a receiver that is not registered
	 * throws, which this flag avoids.
	 */
	private boolean mSmsReceiverRegister = false;
	/**
	 * Set true right after a popup is shown and cleared by the dismiss listeners below, so
	 * repeated clicks do not stack popups.
	 */
	private boolean mIsCommandPopupShowing = false;
	private boolean mIsSosPopupShowing = false;

	private DialogInterface.OnDismissListener mOnCommandDialogDismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			mIsCommandPopupShowing = false;
		}
	};

	private DialogInterface.OnDismissListener mOnSosDialogDismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			mIsSosPopupShowing = false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	public void onResume() {
		// Re-reads the selected bike and the stored option so changes made while the fragment was
		// away show on return; the views exist by now because onCreateView ran first.
		updateBikeState();
		refreshCommandOption();
		super.onResume();
	}


	@Override
	public void onDestroy() {
		((MainActivity) getActivity()).dismissDialogAlert();
		if (mDialogWaiting != null && mDialogWaiting.isShowing()) {
			mDialogWaiting.cancel();
		}
		mDialogWaiting = null;
		if (mShowCommandDialogTimer != null) {
			mShowCommandDialogTimer.cancel();
		}
		// Leaves no receiver registered against the activity after this fragment is gone.
		unregisterSmsReceiver();
		super.onDestroy();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_lock, container, false);

		mTvToolbarTitle = (TextView) view.findViewById(R.id.tv_toolbar_title);
		mBikeNameTv = (TextView) view.findViewById(R.id.tv_bike_name);
		mBtnSegmentDefault = (Button) view.findViewById(R.id.btn_default);
		mBtnSegmentNetwork = (Button) view.findViewById(R.id.btn_network);
		mBtnSegmentSms = (Button) view.findViewById(R.id.btn_sms);
		mBtnSegmentCall = (Button) view.findViewById(R.id.btn_call);
		mTvConnectState = view.findViewById(R.id.iv_connect_state);
		mBtnSos = (Button) view.findViewById(R.id.btn_sos);
		mBtnLock = (Button) view.findViewById(R.id.btn_lock);
		mBtnUnlock = (Button) view.findViewById(R.id.btn_unlock);

		mTvToolbarTitle.setText(getString(R.string.title_lock));

		// Must follow the findViewById calls, because updateBikeState writes to mBikeNameTv and
		// mTvConnectState.
		updateBikeState();

		mBtnSos.setOnClickListener(this);
		mBtnSegmentDefault.setOnClickListener(this);
		mBtnSegmentNetwork.setOnClickListener(this);
		mBtnSegmentSms.setOnClickListener(this);
		mBtnSegmentCall.setOnClickListener(this);
		mBtnLock.setOnClickListener(this);
		mBtnUnlock.setOnClickListener(this);

		return view;
	}

	/**
	 * A bike counts as connected only when its status is STATE_READY and its address is non-empty;
	 * for example, status ready with address "" still gets the disabled name and the disconnected
	 * colour. With no selected bike, both views are made invisible. Touches views, so it is only
	 * callable after onCreateView.
	 */
	public void updateBikeState() {
		Bike selectedBike = Bike.getSelectedBike();
		if (selectedBike != null) {
			Log.v(TAG, "call to update bike state");
			// A null or empty name is shown as an empty label.
			mBikeNameTv.setText((selectedBike.getName() != null && selectedBike.getName().length() != 0) ? selectedBike.getName() : "");
			Log.e("BikeState", String.valueOf(selectedBike.getBikeStatus()));
			if (selectedBike.getBikeStatus() == Bike.STATE_READY && selectedBike.getAddress() != null && selectedBike.getAddress().length() > 0) {
				mBikeNameTv.setEnabled(true);
				mTvConnectState.setTextColor(getResources().getColor(R.color.bluetooth_connected));
			} else {
				mBikeNameTv.setEnabled(false);
				mTvConnectState.setTextColor(getResources().getColor(R.color.bluetooth_disconnected));
			}
			mTvConnectState.setVisibility(View.VISIBLE);
			mBikeNameTv.setVisibility(View.VISIBLE);
		} else {
			mTvConnectState.setVisibility(View.INVISIBLE);
			mBikeNameTv.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Lock, unlock and SOS go to sendCommand; the segment buttons only store the option and
		// redraw the selection, sending nothing.
		switch (v.getId()) {
			case R.id.btn_lock:
			case R.id.btn_unlock:
			case R.id.btn_sos:
				sendCommand(v.getId());
				break;
            case R.id.btn_default:
                PrefUtil.putInt(PrefUtil.PREF_COMMAND_OPTION, COMMAND_OPTION_DEFAULT);
                refreshCommandOption();
                break;
			case R.id.btn_network:
				PrefUtil.putInt(PrefUtil.PREF_COMMAND_OPTION, COMMAND_OPTION_NETWORK);
				refreshCommandOption();
				break;
			case R.id.btn_sms:
				PrefUtil.putInt(PrefUtil.PREF_COMMAND_OPTION, COMMAND_OPTION_SMS);
				refreshCommandOption();
				break;
			case R.id.btn_call:
				PrefUtil.putInt(PrefUtil.PREF_COMMAND_OPTION, COMMAND_OPTION_CALL);
				refreshCommandOption();
				break;
		}
	}

	/**
	 * On API 23 and above, a missing SEND_SMS grant triggers the request and returns false, so the
	 * caller must act again after the user grants it; older versions grant at install and always
	 * return true.
	 */
	private boolean checkSmSPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if ((ContextCompat.checkSelfPermission(getContext(), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED)) {
				requestPermissions(new String[]{Manifest.permission.SEND_SMS}, MainActivity.PERMISSION_REQUEST_SEND_SMS_CODE);
				return false;
			}
		}
		return true;
	}

	private void refreshCommandOption() {
		// Falls back to the default option when nothing has been stored yet.
		int commandOption = PrefUtil.getInt(PrefUtil.PREF_COMMAND_OPTION, COMMAND_OPTION_DEFAULT);

		// Without telephony, a stored SMS or call option is displayed as default and those two
		// segments are hidden; only the displayed selection falls back, the stored preference is
		// not rewritten.
		if (!SmsUtil.hasTelephonyFeature(getActivity())) {
			if (commandOption == COMMAND_OPTION_SMS || commandOption == COMMAND_OPTION_CALL) {
				commandOption = COMMAND_OPTION_DEFAULT;
			}
			mBtnSegmentSms.setVisibility(View.GONE);
			mBtnSegmentCall.setVisibility(View.GONE);
		}
		// Each known option selects exactly one segment; a stored value outside 0..3 leaves the
		// segment states unchanged.
		if (commandOption == COMMAND_OPTION_DEFAULT) {
			mBtnSegmentDefault.setSelected(true);
			mBtnSegmentNetwork.setSelected(false);
			mBtnSegmentSms.setSelected(false);
			mBtnSegmentCall.setSelected(false);
		}
		if (commandOption == COMMAND_OPTION_NETWORK) {
			mBtnSegmentNetwork.setSelected(true);
			mBtnSegmentDefault.setSelected(false);
			mBtnSegmentSms.setSelected(false);
			mBtnSegmentCall.setSelected(false);
		}
		if (commandOption == COMMAND_OPTION_SMS) {
			mBtnSegmentSms.setSelected(true);
			mBtnSegmentNetwork.setSelected(false);
			mBtnSegmentDefault.setSelected(false);
			mBtnSegmentCall.setSelected(false);
		}
		if (commandOption == COMMAND_OPTION_CALL) {
			mBtnSegmentCall.setSelected(true);
			mBtnSegmentNetwork.setSelected(false);
			mBtnSegmentSms.setSelected(false);
			mBtnSegmentDefault.setSelected(false);
		}
	}

	/**
	 * The Bluetooth state is read once up front and reused in the branches below. A null selected
	 * bike makes the click do nothing.
	 */
	private void sendCommand(final int id) {
		int commandOption = PrefUtil.getInt(PrefUtil.PREF_COMMAND_OPTION, COMMAND_OPTION_DEFAULT);
		final Bike selectedBike = Bike.getSelectedBike();
		int bluetooth = BluetoothLeService.isBluetoothOn();
		if (selectedBike != null) {

			// SOS ignores the command option and always goes through the SOS popup.
			if (id == R.id.btn_sos) {
				showSosPopup(selectedBike);
				return;
			}

			// In default mode, lock uses Bluetooth only when the adapter is on, the device
			// supports BLE and the bike is ready; any other case sends the network command.
			if (id == R.id.btn_lock) {
				if (commandOption == COMMAND_OPTION_NETWORK) {
					sendNetworkCommand(selectedBike, Constants.COMMAND_NETWORK_LOCK);
				} else if (commandOption == COMMAND_OPTION_SMS) {
					sendSms(selectedBike.getPhoneNumber(), Constants.COMMAND_SMS_LOCK);
				} else if (commandOption == COMMAND_OPTION_CALL) {
					sendCall(selectedBike.getPhoneNumber());
				} else {
					if (bluetooth == BluetoothLeService.STATE_ON && BluetoothLeService.hasBluetoothLe(getActivity()) && selectedBike.getBikeStatus() == Bike.STATE_READY) {
						Log.e("lock_onclick", "@@@@@@");
						sendBluetoothCommand(selectedBike, Constants.COMMAND_BLUETOOTH_LOCK);
					} else {
						sendNetworkCommand(selectedBike, Constants.COMMAND_NETWORK_LOCK);
					}
				}
			}
			if (id == R.id.btn_unlock) {
				if (commandOption == COMMAND_OPTION_NETWORK) {
					sendNetworkCommand(selectedBike, Constants.COMMAND_NETWORK_UNLOCK);
				} else if (commandOption == COMMAND_OPTION_SMS) {
					sendSms(selectedBike.getPhoneNumber(), Constants.COMMAND_SMS_UNLOCK);
				} else if (commandOption == COMMAND_OPTION_CALL) {
					sendCall(selectedBike.getPhoneNumber());
				} else {
					// In default mode, unlock with Bluetooth on and BLE present but the bike not
					// ready does not send at once: it hands the current time to the activity and
					// starts the countdown in startCountDownToShowCommandDialog. Bluetooth off or
					// no BLE sends the network unlock immediately.
					if (bluetooth == BluetoothLeService.STATE_ON && BluetoothLeService.hasBluetoothLe(getActivity())) {
						if (selectedBike.getBikeStatus() == Bike.STATE_READY) {
							Log.e("unlock_onclick", "1@1@1@1@1@1@");
							sendBluetoothCommand(selectedBike, Constants.COMMAND_BLUETOOTH_UNLOCK);
						} else if (bluetooth == BluetoothLeService.STATE_ON && BluetoothLeService.hasBluetoothLe(getActivity()) && selectedBike.getBikeStatus() != Bike.STATE_READY) {
						if (bluetooth == BluetoothLeService.STATE_ON) {
							Log.e("unlock_onclick", "2@2@2@2@2@2@");
						}
						if (BluetoothLeService.hasBluetoothLe(getActivity())) {
							Log.e("unlock_onclick", "BluetoothLeService.hasBluetoothLe(getActivity()");
						}
						if (selectedBike.getBikeStatus() != Bike.STATE_READY) {
							Log.e("unlock_BikeStatus", String.valueOf(selectedBike.getBikeStatus()));
						}
							((MainActivity) getActivity()).setReSendUnlockCommand(DateTimeUtil.getTimeNoLimited());
							startCountDownToShowCommandDialog(selectedBike);
						}
					} else {
						sendNetworkCommand(selectedBike, Constants.COMMAND_NETWORK_UNLOCK);
					}
				}
			}
		}
	}

		/**
		 * Re-checks readiness; a bike that is not ready gets no command and no message.
		 */
		private void sendBluetoothCommand(Bike bike, int command) {
			Log.e("bluetooth_command",String.valueOf(command));
			if (bike.getBikeStatus() == Bike.STATE_READY) {
				((MainActivity) getActivity()).doCommand(bike, command);
			}
		}

		/**
		 * Uses the stored token, which may be null, and the bike id without its prefix. Results
		 * arrive on the Retrofit callback after the click has returned.
		 */
		private void sendNetworkCommand(final Bike bike, final String command) {
			Log.v(TAG, "call send command via network");
			if (NetworkUtil.hasNetworkConnection(getActivity())) {
				((MainActivity) getActivity()).getApi().sendCommand(PrefUtil.getString(PrefUtil.PREF_TOKEN, null), bike.getIdWithOutPrefix(), command).enqueue(new Callback<ResponseCommandObject>() {
					@Override
					public void onResponse(Call<ResponseCommandObject> call, Response<ResponseCommandObject> response) {
						// A screen left meanwhile shows nothing.
						if (getActivity() == null) {
							return;
						}

						ResponseCommandObject responseCommand = null;
						// A missing body, for example on a non-2xx response, is treated the same
						// as a body carrying an error.
						if (response != null && response.body() != null) {
							responseCommand = response.body();
						}
						if (responseCommand == null || responseCommand.getError() != null) {
							// Errors are routed through onFailure so reporting and the alert
							// happen in one place; a 401 gets the unauthorized message, any other
							// error the generic one.
							if (response.code() == 401) {
								onFailure(call, new Throwable(getString(R.string.toast_error_unauthorized)));
							} else {
								onFailure(call, new Throwable(getString(R.string.toast_error)));
							}
							// After the alert, the failed network command is mapped to its SMS
							// counterpart so the user can finish by SMS or call; other command
							// strings open no popup.
							if (command.equals(Constants.COMMAND_NETWORK_LOCK)) {
								showCommandPopup2(bike, Constants.COMMAND_SMS_LOCK, true);
							} else if (command.equals(Constants.COMMAND_NETWORK_UNLOCK)) {
								showCommandPopup2(bike, Constants.COMMAND_SMS_UNLOCK, true);
							} else if (command.equals(Constants.COMMAND_NETWORK_SOS)) {
								showCommandPopup2(bike, Constants.COMMAND_SMS_SOS, true);
							}
						}
					}

					@Override
					public void onFailure(Call<ResponseCommandObject> call, Throwable t) {
						// A failure with a null or empty message is neither reported nor shown, nor is
						// any once the screen is left.
						if (getActivity() != null && t != null && t.getMessage() != null && !t.getMessage().isEmpty()) {
							Sentry.getContext().addExtra("Fail message", t.getMessage());
							Sentry.capture("Send Command Failure");
							((MainActivity) getActivity()).showAlertDialogPositive("", t.getMessage(), null);
						}
					}
				});
			} else {
				// Without a connection, only the default option offers the SMS/call popup; an
				// explicit network choice just shows a toast.
				int commandOption = PrefUtil.getInt(PrefUtil.PREF_COMMAND_OPTION, COMMAND_OPTION_DEFAULT);
				if (commandOption == COMMAND_OPTION_DEFAULT) {
					if (command.equals(Constants.COMMAND_NETWORK_LOCK)) {
						showCommandPopup2(bike, Constants.COMMAND_SMS_LOCK, true);
					} else if (command.equals(Constants.COMMAND_NETWORK_UNLOCK)) {
						showCommandPopup2(bike, Constants.COMMAND_SMS_UNLOCK, true);
					} else if (command.equals(Constants.COMMAND_NETWORK_SOS)) {
						showCommandPopup2(bike, Constants.COMMAND_SMS_SOS, true);
					}
				} else {
					Util.showLongToast(getActivity(), getString(R.string.toast_no_network_connection));
				}
			}
		}

		/**
		 * Does nothing while a previous alert is still showing, so a second failure during that
		 * time is dropped. With hasCall false, the dialog offers SMS only. Each choice cancels the
		 * dialog after acting, and a null dialog from DialogUtil shows nothing.
		 */
		public void showCommandPopup2(final Bike bike, final String smsCommand, boolean hasCall) {
			if (mDialogAlert == null || !mDialogAlert.isShowing()) {
				Runnable sendSmsRunnable = new Runnable() {
					@Override
					public void run() {
						// Devices without telephony get a toast instead of the SMS intent.
						if (SmsUtil.hasTelephonyFeature(getActivity())) {
							sendSms(bike.getPhoneNumber(), smsCommand);
							Log.v(TAG, "has just send sms with content: " + smsCommand);
						} else {
							Util.showShortToast(getActivity(), getString(R.string.toast_device_not_support_call_or_sms));
						}
						if (mDialogAlert != null && mDialogAlert.isShowing()) {
							mDialogAlert.cancel();
						}
					}
				};

				Runnable sendCallRunnable = new Runnable() {
					@Override
					public void run() {
						if (SmsUtil.hasTelephonyFeature(getActivity())) {
							// ACTION_CALL places the call directly and needs the CALL_PHONE
							// permission at runtime, checked here. sendCall uses ACTION_DIAL
							// instead, which only opens the dialer.
							String uri = "tel:" + bike.getPhoneNumber();
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
							if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
								// Asked for at once; the user chooses the call again after the grant.
								requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 102);
							} else {
								startActivity(intent);
							}
						} else {
							Util.showShortToast(getActivity(), getString(R.string.toast_device_not_support_call_or_sms));
						}
						if (mDialogAlert != null && mDialogAlert.isShowing()) {
							mDialogAlert.cancel();
						}
					}
				};

				if (hasCall == true) {
					mDialogAlert = DialogUtil.createDialogAlert(getActivity(), "", getString(R.string.title_finish_command_by), getString(R.string.title_sms), getString(R.string.title_call), sendSmsRunnable, sendCallRunnable);
				} else {
					mDialogAlert = DialogUtil.createDialogAlert(getActivity(), "", getString(R.string.title_finish_command_by), getString(R.string.title_sms), sendSmsRunnable);
				}
				if (mDialogAlert != null) {
					mDialogAlert.show();
				}
			}
		}

		/**
		 * Offers the same SMS/call choice as showCommandPopup2 but from the popup_command layout,
		 * guarded by mIsCommandPopupShowing instead of mDialogAlert; the flag is set after show()
		 * and cleared by the dismiss listener when either button dismisses.
		 */
		public void showCommandPopup(final Bike bike, final String smsCommand, boolean hasCall) {
			if (!mIsCommandPopupShowing) {
				final Dialog dialogAlert = new Dialog(getActivity());
				dialogAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
				// A colour of 0 is fully transparent, so only the layout's own background is
				// visible.
				dialogAlert.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				// Touches outside do not close it; a button press or the back key does.
				dialogAlert.setCanceledOnTouchOutside(false);
				dialogAlert.setOnDismissListener(mOnCommandDialogDismissListener);

				dialogAlert.setContentView(R.layout.popup_command);

				Button btnSmS = (Button) dialogAlert.findViewById(R.id.btn_sms);
				Button btnCall = (Button) dialogAlert.findViewById(R.id.btn_call);

				// hasCall controls the whole lay_call container, not just the button.
				if (hasCall == true) {
					dialogAlert.findViewById(R.id.lay_call).setVisibility(View.VISIBLE);
				} else {
					dialogAlert.findViewById(R.id.lay_call).setVisibility(View.GONE);
				}

				btnSmS.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (SmsUtil.hasTelephonyFeature(getActivity())) {
							sendSms(bike.getPhoneNumber(), smsCommand);
							Log.v(TAG, "has just send sms with content: " + smsCommand);
						} else {
							Util.showShortToast(getActivity(), getString(R.string.toast_device_not_support_call_or_sms));
						}
						dialogAlert.dismiss();
					}
				});
				btnCall.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						if (SmsUtil.hasTelephonyFeature(getActivity())) {
							String uri = "tel:" + bike.getPhoneNumber();
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
							if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
								// Asked for at once; the user chooses the call again after the grant.
								requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 102);
							} else {
								startActivity(intent);
							}
						} else {
							Util.showShortToast(getActivity(), getString(R.string.toast_device_not_support_call_or_sms));
						}
						dialogAlert.dismiss();
					}
				});
				dialogAlert.show();
				mIsCommandPopupShowing = true;
			}
		}

		/**
		 * Both buttons launch SendSosTask with the bike id and an on/off flag and then dismiss,
		 * which clears mIsSosPopupShowing through the listener.
		 */
		private void showSosPopup(final Bike bike) {
			if (!mIsSosPopupShowing && bike != null) {
				final Dialog dialogAlert = new Dialog(getActivity());
				dialogAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialogAlert.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				dialogAlert.setCanceledOnTouchOutside(false);
				dialogAlert.setOnDismissListener(mOnSosDialogDismissListener);

				dialogAlert.setContentView(R.layout.popup_sos);

				Button btnSosOn = (Button) dialogAlert.findViewById(R.id.btn_sos_on);
				Button btnSosOff = (Button) dialogAlert.findViewById(R.id.btn_sos_off);

				btnSosOn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Bundle bundle = new Bundle();
						bundle.putString(Constants.EXTRA_BIKE_ID, bike.getId());
						bundle.putBoolean(SendSosTask.EXTRA_SOS_COMMAND, true);
						new SendSosTask().execute(bundle);
						dialogAlert.dismiss();
					}
				});
				btnSosOff.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						Bundle bundle = new Bundle();
						bundle.putString(Constants.EXTRA_BIKE_ID, bike.getId());
						bundle.putBoolean(SendSosTask.EXTRA_SOS_COMMAND, false);
						new SendSosTask().execute(bundle);
						dialogAlert.dismiss();
					}
				});
				dialogAlert.show();
				mIsSosPopupShowing = true;
			}

		}

		/**
		 * ACTION_SENDTO with an smsto: URI opens the messaging app with the body prefilled; the
		 * user still presses send there, and the toast appears as soon as the app opens. An empty
		 * or null number shows an alert instead.
		 */
		private void sendSms(String phoneNumber, String content) {
			if (phoneNumber == null || phoneNumber.length() == 0) {
				((MainActivity) getActivity()).showAlertDialogPositive("", getString(R.string.alert_device_phone_number_is_null), null);
			} else {
				final Uri SMS_URI = Uri.parse("smsto:" + phoneNumber);
				Intent smsSIntent = new Intent(Intent.ACTION_SENDTO, SMS_URI);
				smsSIntent.putExtra("sms_body", content);
				startActivity(smsSIntent);
				Util.showShortToast(getActivity(), getString(R.string.toast_sms_sending));
			}
		}

		/**
		 * ACTION_DIAL only fills the number into the dialer, so no CALL_PHONE permission is needed
		 * here.
		 */
		private void sendCall(String phoneNumber) {
			if (phoneNumber == null || phoneNumber.length() == 0) {
				((MainActivity) getActivity()).showAlertDialogPositive("", getString(R.string.alert_device_phone_number_is_null), null);
			} else {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
				startActivity(intent);
			}
		}

		/**
		 * The flag is set only after registerReceiver succeeds, so a thrown exception leaves it
		 * false; exceptions are printed and swallowed.
		 */
		public void registerSmsReceiver(IntentFilter intentFilter) {
			try {
				if (!mSmsReceiverRegister) {
					getActivity().registerReceiver(cSmsReceiver, intentFilter);
					mSmsReceiverRegister = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void unregisterSmsReceiver() {
			try {
				if (mSmsReceiverRegister) {
					getActivity().unregisterReceiver(cSmsReceiver);
					mSmsReceiverRegister = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Reads getResultCode, as set for a sent-SMS broadcast. RESULT_OK shows the success alert
		 * and keeps the receiver registered; the four listed errors show the failure alert and
		 * unregister it; any other code shows no alert. Every case cancels the waiting dialog.
		 */
		private BroadcastReceiver cSmsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String sms_message = null;
				switch (getResultCode()) {
					case Activity.RESULT_OK:
						sms_message = FragmentLock.this.getResources().getString(R.string.alert_sms_sent_success);
						break;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					case SmsManager.RESULT_ERROR_NO_SERVICE:
					case SmsManager.RESULT_ERROR_NULL_PDU:
					case SmsManager.RESULT_ERROR_RADIO_OFF:
						sms_message = FragmentLock.this.getResources().getString(R.string.alert_sms_sent_failed);
						unregisterSmsReceiver();
						break;
				}

				if (mDialogWaiting != null && mDialogWaiting.isShowing()) {
					mDialogWaiting.cancel();
				}
				if (sms_message != null) {
					((MainActivity) getActivity()).showAlertDialogPositive("", sms_message, null);
				}
			}
		};

		/**
		 * The background step only copies the bike id and flag from the bundle and returns false,
		 * so onPostExecute always takes the fallback path.
		 */
		class SendSosTask extends AsyncTask<Bundle, Void, Boolean> {

			public static final String EXTRA_SOS_COMMAND = "vn.com.torbero.smartbike.extras.sos_command";

			private String mBikeId;
			private boolean mIsSosOn = false;

			@Override
			protected Boolean doInBackground(Bundle... bundles) {
				// One bundle is passed per execute, so only the first element is read.
				mBikeId = bundles[0].getString(Constants.EXTRA_BIKE_ID);
				mIsSosOn = bundles[0].getBoolean(EXTRA_SOS_COMMAND);

				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (!result) {
					// The bike is looked up again by id; an unknown id shows nothing.
					Bike bike = Bike.findBike(mBikeId);
					if (bike != null) {
						// Both the SMS-only popup and the SMS compose intent are opened with the
						// same fixed text.
						showCommandPopup2(bike, "sos sms content", false);
						sendSms(bike.getPhoneNumber(), "sos sms content");
					}
				}
			}
		}

		// Falls back to the network unlock if the bike is still not ready after 10 seconds
		private void startCountDownToShowCommandDialog(final Bike selectedBike) {
			if (mShowCommandDialogTimer == null) {
				// A single ten-second interval with an empty onTick, so only onFinish matters.
				// While a countdown is pending, a further unlock press neither restarts nor
				// extends it.
				mShowCommandDialogTimer = new CountDownTimer(10000, 10000) {
					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {
						// The status is read from the same Bike object at finish time; a bike that
						// became ready meanwhile gets no network command.
						if (selectedBike.getBikeStatus() != Bike.STATE_READY) {
							sendNetworkCommand(selectedBike, Constants.COMMAND_NETWORK_UNLOCK);
						}
						mShowCommandDialogTimer = null;
					}
				};
				mShowCommandDialogTimer.start();
			}
		}
	}
