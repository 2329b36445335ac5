/*
 * Hosts the app's main tabbed screen and the link between the UI and the Bluetooth LE bike
 * service. onCreate sends users with no stored token (and not in later mode) to the login screen;
 * otherwise it builds the tabs, which TabManager switches by hiding and showing fragments.
 * onCreate then runs a permission chain: fine location, then GPS, then start and bind
 * BluetoothLeService. The bound service is shared by the tab fragments through
 * getBluetoothService, doCommand, setVibrate and setConfig, and is told whether the app is in the
 * background on each pause and resume. A receiver registered for the activity's lifetime reacts to
 * pairing, disconnect, alert and bike-state broadcasts.
 */
package vn.com.torbero.smartbike;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.sentry.Sentry;
import io.sentry.event.UserBuilder;

import java.util.HashMap;

import vn.com.torbero.smartbike.activity.ActivityBase;
import vn.com.torbero.smartbike.activity.LoginActivity;
import vn.com.torbero.smartbike.bluetooth.BluetoothLeService;
import vn.com.torbero.smartbike.common.Constants;
import vn.com.torbero.smartbike.fragment.FragmentLock;
import vn.com.torbero.smartbike.fragment.FragmentSettings;
import vn.com.torbero.smartbike.fragment.FragmentStatus;
import vn.com.torbero.smartbike.model.Bike;
import vn.com.torbero.smartbike.util.Api;
import vn.com.torbero.smartbike.util.DateTimeUtil;
import vn.com.torbero.smartbike.util.PrefUtil;
import vn.com.torbero.smartbike.util.Util;
import vn.com.torbero.smartbike.widget.FontView;

/**
 * Receives TabHost tab changes itself and forwards them to TabManager, which is created only after
 * the TabHost is set up.
 */
public class MainActivity extends ActivityBase implements OnTabChangeListener {

	private static final String TAG = MainActivity.class.getName();
	
	/**
	 * These tags serve both as TabHost tab tags and as fragment manager tags, so a fragment can be
	 * found again by its tab.
	 */
	public static final String TAG_LOCK = "lock";
	public static final String TAG_STATE = "state";
	public static final String TAG_SETTINGS = "settings";
	
	/**
	 * Codes 1, 3 and 101 come back through onRequestPermissionsResult; code 2 comes back through
	 * onActivityResult when the GPS settings screen closes.
	 */
	public static final int PERMISSION_REQUEST_FINE_LOCATION_CODE = 1;
	public static final int PERMISSION_REQUEST_GPS_CODE = 2;
	public static final int PERMISSION_REQUEST_WRITE_STORAGE_EXTERNAL = 3;
	public static final int PERMISSION_REQUEST_SEND_SMS_CODE = 101;
	
	/**
	 * Bound by ButterKnife in onCreate, so it is null until the layout is set and bound.
	 */
	@BindView(android.R.id.tabhost)
	TabHost mTabHost;
	
	private TabManager mTabManager;
	
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; every use checks it for
	 * null, and startBluetoothService also uses it to avoid starting a second time.
	 */
	private BluetoothLeService mBluetoothLeService;
	private Api mApi;
	
	/**
	 * Kept by createTabFragment so the receiver and permission results can reach these two
	 * fragments; the settings fragment is not kept.
	 */
	private FragmentLock mFragmentLock;
	private FragmentStatus mFragmentStatus;
	
	private boolean mIsPairDialogShowing = false;
	
	// Set true only after grant permission
	private boolean mIsPermissionFineLocationGranted = false;
	/**
	 * Set true once GPS is found on (or on API levels below M); read by checkPermissions as the
	 * second step of the chain.
	 */
	private boolean mIsGpsPrepaired = false;
    /**
     * Starts true and is set again only by a granted SMS result; checkPermissions does not read
     * it.
     */
    private boolean mIsPermissionSendSMSGranted = true;
	
	/**
	 * Time, in the units DateTimeUtil.getTimeNoLimited returns, from which an unexpected service
	 * disconnect resends unlock; 0 means nothing is armed.
	 */
	private long mReSendUnlockCommandTime = 0;
	
    /**
     * Guards against registering the receiver twice and against unregistering it when onCreate
     * returned early for login, since unregistering an unknown receiver throws.
     */
    private boolean mIsReceiverRegistered = false;
	
	/** @see ServiceConnection */
	public ServiceConnection mBleServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

			 Log.v(TAG, "call disconnect - onServiceDisconnected()");
			// Process re-send unlock command, while the service is still set and the bike still
			// ready: both are gone once the service is stopped and the bike reset below.
			long deltaTime = DateTimeUtil.getTimeNoLimited() - mReSendUnlockCommandTime;
			// Example: armed at T and disconnected at T+4000 gives 4000 < 10000, so unlock is
			// resent; at T+12000 it is not. With the time at 0 the difference is large and nothing
			// is sent.
			if (deltaTime < 10000L &&
					BluetoothLeService.isBluetoothOn() == BluetoothLeService.STATE_ON &&
					BluetoothLeService.hasBluetoothLe(MainActivity.this) &&
					Bike.getSelectedBike() != null &&
					Bike.getSelectedBike().getBikeStatus() == Bike.STATE_READY) {
				
				// Goes through this activity's doCommand, so the minimum interval between actions
				// still applies and may drop the command with a toast.
				doCommand(Bike.getSelectedBike(), Constants.COMMAND_BLUETOOTH_UNLOCK); // send unlock
				// Cleared so a later disconnect does not resend the same unlock.
				mReSendUnlockCommandTime = 0;
			}
			mBluetoothLeService.disconnect();
			mBluetoothLeService.setContext(null);
			mBluetoothLeService.stop();
			Log.v(TAG, "service stop from: onServiceDisconnected");
			// Nulling the field lets startBluetoothService start the service again and turns the
			// service-backed methods into no-ops.
			mBluetoothLeService = null;
			
			if (Bike.getSelectedBike() != null) {
				Bike.getSelectedBike().reset();
			}
			
			// Lets other listeners of this action refresh; this activity's own receiver also gets
			// it.
			sendBroadcast(new Intent(BluetoothLeService.ACTION_BIKE_STATE_CHANGED));
			
			// Update state for fragment lock
			if (mFragmentLock != null) {
				mFragmentLock.updateBikeState();
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast only works for the in-process binder that BluetoothLeService returns.
			mBluetoothLeService = ((BluetoothLeService.ServiceBinder) service).getService();
			// The context is given before start so the service can use it while starting.
			mBluetoothLeService.setContext(MainActivity.this);
            mBluetoothLeService.setAppInBackground(false);
			mBluetoothLeService.start();

            // Tags Sentry events with the stored username, or an empty name when none is stored.
            Sentry.getContext().setUser(
                    new UserBuilder().setUsername(PrefUtil.getString(PrefUtil.PREF_USERNAME, "")).build()
            );
		}
	};
	
	@Override
	public void onTabChanged(String tabId) {
		
		if (mTabManager != null) {
			mTabManager.onTabChanged(tabId);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState); // not care save state with tab
		
		// Missing or empty token sends the user to login unless later mode is on; the early return
		// skips layout, receiver and service setup, which onDestroy copes with through its flag
		// and null checks.
		String token = PrefUtil.getString(PrefUtil.PREF_TOKEN, null);
		boolean modeLater = PrefUtil.getBoolean(PrefUtil.PREF_IS_LATER_MODE, false);

		if (token == null || token.length() == 0) {
			if (!modeLater) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);

				finish();
				return;
			}
		}
		
		setContentView(R.layout.activity_main);
		
		ButterKnife.bind(this);
		
		// One Retrofit proxy is made per activity and handed to fragments through getApi.
		mApi = MainApplication.getRetrofit().create(Api.class);
		
		// Bikes are loaded before the tabs are built, so the fragments find them.
		Bike.initBikes(this);
		
		registerBroadcastReceiver();
		
		// setup must run before any tab is added, because the TabHost is used outside a
		// TabActivity.
		mTabHost.setup();
		
		mTabManager = new TabManager(this, mTabHost, R.id.realtabcontent);
		// The listener is set before initTabs so the tab selections made while tabs are added
		// reach TabManager.
		mTabHost.setOnTabChangedListener(this);
		
		initTabs();
		
		// May show the system Bluetooth enable prompt, while the permission chain runs alongside
		// it.
		checkBluetoothAdapterState();
		checkPermissions();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_FINE_LOCATION_CODE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					mIsPermissionFineLocationGranted = true;
					checkPermissions();
				} else {
					// Check if the user want to show this permission again
					boolean showRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.ACCESS_FINE_LOCATION);
					if (showRequestPermission) {
						checkFineLocationPermission();
					} else { // go to the app settings so the user can grant the permission
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package", getPackageName(), null);
						intent.setData(uri);
						startActivity(intent);
					}
				}
				break;
			}

			case PERMISSION_REQUEST_WRITE_STORAGE_EXTERNAL: {
				// Permission was granted.
				if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					if (mFragmentStatus != null) {
						// Once storage write is granted, the status fragment is asked to show its
						// route time popup.
						mFragmentStatus.showRouteTimeOptionCustomPopup(true);
					}

					// Permission denied, Disable the functionality that depends on this permission.
				} else {
					Util.showShortToast(this, getString(R.string.alert_permission_write_storage_not_granted));
				}

				break;
			}


            case PERMISSION_REQUEST_SEND_SMS_CODE: {
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    mIsPermissionSendSMSGranted = true;
                    Log.e("SMSPermission", "Granted");
                    // Re-runs the chain, which carries on from the location and GPS flags.
                    checkPermissions();
                } else {
                    Log.e("SMSPermission", "does not have");
                }
                break;
            }
        }
	}
	
	@Override
	protected void onDestroy() {
		// The receiver and any open dialogs are released before the service binding, so no
		// broadcast reaches a half-torn-down activity.
		unregisterBroadcastReceiver();
		dismissDialogAlert();
		dismissDialogProgrees();
		// The service was started with startService, so it can outlive this activity. It is told
		// the app is in the background and keeps scanning while the selected bike is not ready;
		// only this activity's binding is released.
		if (mBluetoothLeService != null) {
            mBluetoothLeService.setAppInBackground(true);
            if (Bike.getSelectedBike() != null &&
                    (Bike.getSelectedBike().getBikeStatus() != Bike.STATE_READY)) {
                mBluetoothLeService.scan();
            }
			// An own unbindService does not trigger onServiceDisconnected, so the resend and reset
			// path there runs only on an unexpected loss of the service.
			unbindService(mBleServiceConnection);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case PERMISSION_REQUEST_GPS_CODE: {
				// The settings screen gives no useful result code, so GPS is checked again
				// whatever resultCode is.
				checkGps();
				break;
			}
			case Constants.REQUEST_ENABLE_BT: { // bluetooth enable request
				if (resultCode == RESULT_OK) {
					Util.showShortToast(this, getString(R.string.toast_turn_on_bluetooth_success));
				} else {
					Util.showShortToast(this, getString(R.string.toast_turn_on_bluetooth_fail));
				}
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// If restoring the saved state throws, the exception is logged and the activity is started
		// again with clear-top, single-top and new-task flags instead of crashing.
		try {
			super.onRestoreInstanceState(savedInstanceState);
		} catch (Exception ex) {
			ex.printStackTrace();

			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onPause() {
		if (mBluetoothLeService != null) {
			// Paired with onResume, which sets the flag back to false and scans for a bike that is
			// not ready.
			mBluetoothLeService.setAppInBackground(true);
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (mBluetoothLeService != null) {
			mBluetoothLeService.setAppInBackground(false);
			// If the selected bike is not ready at this time, scan for it
			if (Bike.getSelectedBike() != null &&
                    (Bike.getSelectedBike().getBikeStatus() != Bike.STATE_READY)) {
                mBluetoothLeService.scan();
            }
		}
	}
	
	private void registerBroadcastReceiver() {
		if (!mIsReceiverRegistered) {
			// Registered as not exported, so only broadcasts the framework lets through reach this
			// receiver.
			IntentFilter intentFilter = new IntentFilter(Constants.ACTION_SHOW_PAIR_DIALOG);
			intentFilter.addAction(Constants.ACTION_DISCONNECT_BIKE);
			intentFilter.addAction(Constants.ACTION_SHOW_ALERT);
			intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
			intentFilter.addAction(BluetoothLeService.ACTION_BIKE_STATE_CHANGED);
			ContextCompat.registerReceiver(this, mBroadcastReceiver, intentFilter,
					ContextCompat.RECEIVER_NOT_EXPORTED);
			mIsReceiverRegistered = true;
		}
	}
	
	private void unregisterBroadcastReceiver() {
		if (mIsReceiverRegistered) {
			unregisterReceiver(mBroadcastReceiver);
			mIsReceiverRegistered = false;
		}
	}
	
	/**
	 * Trace from both flags false: location is requested; on grant the flag is set and this runs
	 * again, calling checkGps; if GPS is off, the settings screen opens; on return
	 * onActivityResult calls checkGps, which sets its flag and comes back here to start the
	 * service.
	 */
	private void checkPermissions() {
		if (mIsPermissionFineLocationGranted && mIsGpsPrepaired) {
			startBluetoothService();
		} else if (!mIsPermissionFineLocationGranted) {
			checkFineLocationPermission();
		} else if (!mIsGpsPrepaired) {
			checkGps();
		}
	}
	
	private void checkFineLocationPermission() {
		// Below API level M, permissions are granted at install time, so the flag is set without
		// asking.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Check fine location permission
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						PERMISSION_REQUEST_FINE_LOCATION_CODE);
			} else {
				mIsPermissionFineLocationGranted = true;
				checkPermissions();
			}
		} else {
			mIsPermissionFineLocationGranted = true;
			checkPermissions();
		}
	}
	
	private void checkGps() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
			boolean gpsIsOn = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (!gpsIsOn) { // No gps
				Util.showLongToast(this, getString(R.string.message_turn_on_gps));

				Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// The result returns to onActivityResult under code 2, which checks GPS again.
				startActivityForResult(intent, PERMISSION_REQUEST_GPS_CODE); // goto gpsSettings
			} else {
				mIsGpsPrepaired = true;
				checkPermissions();
			}
		} else {
			mIsGpsPrepaired = true;
			checkPermissions();
		}
	}

	public TabManager getTabManager() {
		return mTabManager;
	}
	
	public void checkBluetoothAdapterState() {
		// Nothing is checked or shown on devices without Bluetooth LE.
		if (BluetoothLeService.hasBluetoothLe(this)) {
			int bluetoothState = BluetoothLeService.isBluetoothOn();
			switch (bluetoothState) {
				case BluetoothLeService.STATE_NOT_SUPPORT: { // bluetooth unsupported
					Util.showLongToast(this, getString(R.string.toast_has_no_bluetooth_support));
					break;
				}
				
				case BluetoothLeService.STATE_ON: { // bluetooth is turned on
					break;
				}

				case BluetoothLeService.STATE_OFF: { // bluetooth is turned off
					// The enable prompt is shown at most once: the preference defaults to true and
					// is set to false before the prompt, so later launches with Bluetooth off stay
					// silent.
					boolean isFirstTime = PrefUtil.getBoolean(PrefUtil.PREF_IS_FIRST_TIME, true);
					if (isFirstTime) {
						PrefUtil.putBoolean(PrefUtil.PREF_IS_FIRST_TIME, false);
						
						Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableIntent, Constants.REQUEST_ENABLE_BT);
					}
					break;
				}
			}
		}
	}

	/**
	 * Create a tab view based on the tag
	 * @param context
	 * @param tag <tt>String</tt> tab tag
	 * @return <tt>View</tt> tab view
	 */
	public View createTabView(Context context, String tag) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.item_tab, null);
		
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_tab_title);		//title,
		FontView tvIcon = (FontView) view.findViewById(R.id.tv_tab_icon);		//font icon
		
		Resources res = getResources();
		if (tag.equals(TAG_LOCK)) {
			
			tvIcon.setText(R.string.icon_lock);
			tvTitle.setText(res.getString(R.string.title_lock));

		} else if (tag.equals(TAG_SETTINGS)) {
			
			tvIcon.setText(R.string.icon_setting);
			tvTitle.setText(res.getString(R.string.title_setting));

		} else if (tag.equals(TAG_STATE)) {
			
			tvIcon.setText(R.string.icon_flag);
			tvTitle.setText(res.getString(R.string.title_status));
		}
		return view;
	}
	
	/**
	 * New tab Fragment
	 * @param tag <tt>String</tt> tag name
	 * @return <tt>Fragment</tt>
	 */
	private Fragment createTabFragment(String tag) {
		Fragment fragment = null;
		if (tag.equals(TAG_LOCK)) {
			mFragmentLock = (FragmentLock) Fragment.instantiate(this, FragmentLock.class.getName());
			fragment = mFragmentLock;
		} else if (tag.equals(TAG_STATE)) {
			mFragmentStatus = (FragmentStatus) Fragment.instantiate(this, FragmentStatus.class.getName());
			fragment = mFragmentStatus;
		} else if (tag.equals(TAG_SETTINGS)) {
			fragment = Fragment.instantiate(this, FragmentSettings.class.getName());
		}
		return fragment;
	}

	/**
	 * Get service bluetooth Le
	 * @return <tt>BluetoothLeService</tt> null if <tt>BluetoothLeService</tt> is missing
	 * 													Otherwise <tt>BluetoothLeService</tt>
	 */
	public BluetoothLeService getBluetoothService() {
		if (mBluetoothLeService != null)
			return mBluetoothLeService;
		return null;
	}
	
	/**
	 * Get Api network
	 * @return <tt>Api</tt>
	 */
	public Api getApi() {
		return mApi;
	}
	
	/**
	 * Do lock or unlock command
	 * @param bike
	 * @param command
	 */
	public void doCommand(Bike bike, int command){
		long lastActionTime = PrefUtil.getLong(PrefUtil.PREF_LAST_ACTION_TIME, 0L);
		if ((DateTimeUtil.getTimeNoLimited() - lastActionTime) >= Constants.MAX_DIFFERENT_BETWEEN_TWO_ACTION_SECONDS) {
			if (mBluetoothLeService != null) {
				mBluetoothLeService.doCommand(bike, command);
			}
		} else {
			Util.showShortToast(getApplicationContext(), getString(R.string.toast_do_action_too_fast));
		}
	}
	
	/**
	 * Disconnect bluetooth
	 */
	public void disconnect() {
		if (mBluetoothLeService != null) {
			Log.v(TAG, "call disconnect - disconnect()");
			mBluetoothLeService.disconnect();
		}
	}
	
	/**
	 * @param bikeId
	 */
	public void showPasskeyDialog(final String bikeId) {
		// Posted to the UI thread so the dialog can be built from any caller's thread.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The flag is read by the receiver so a second pair request does not stack another
				// dialog. The OK and Cancel buttons and the back key clear it.
				mIsPairDialogShowing = true;
				
				final Dialog passkeyDialog = new Dialog(MainActivity.this);
				passkeyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				passkeyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				// Touches outside do not close it; the back key cancels it through the listener
				// below, which clears the flag.
				passkeyDialog.setCanceledOnTouchOutside(false);
				passkeyDialog.setContentView(R.layout.popup_enter_passkey);
				passkeyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mIsPairDialogShowing = false;
					}
				});
				
				// Anh xa
				TextView tvTitle = (TextView) passkeyDialog.findViewById(R.id.tv_title);
				tvTitle.setText(R.string.title_enter_passkey);
				
				final EditText edtPassKey = (EditText) passkeyDialog.findViewById(R.id.passkey);
								
				Button btnOk = (Button) passkeyDialog.findViewById(R.id.btn_ok);
				Button btnCancel = (Button) passkeyDialog.findViewById(R.id.btn_cancel);
				
				// Do action
				btnOk.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The bike is looked up at click time; if it is no longer found, the click
						// does nothing and the dialog stays open.
						Bike bike = Bike.findBike(bikeId);
						if (bike != null) {
							String strPassKey = edtPassKey.getText().toString().trim();
							
							// A blank entry after trimming shows a toast and keeps the dialog
							// open.
							if (strPassKey == null || strPassKey.isEmpty()) {
								Util.showShortToast(MainActivity.this, getString(R.string.toast_bike_passkey_blank));
								
							} else {
								Bike.updateBikePassKey(getApplicationContext(), bike.getId(), Integer.parseInt(strPassKey));
								Util.hideKeyboard(edtPassKey);
								passkeyDialog.dismiss();
								mIsPairDialogShowing = false;
							}
						}
					}
				});
				
				btnCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Util.hideKeyboard(edtPassKey);
						passkeyDialog.dismiss();
						mIsPairDialogShowing = false;
					}
				});
				
				passkeyDialog.show();
			}
		});
	}
	
	public boolean setVibrate(Bike bike) {
		// Returns false when no service is bound; otherwise returns the service's own result.
		return mBluetoothLeService != null && mBluetoothLeService.setVibrate(bike);
	}
	
	public boolean setConfig(Bike bike) {
		return mBluetoothLeService != null && mBluetoothLeService.setConfig(bike);
	}
	
	// Call after grant access fine location
	public void startBluetoothService() {
		if (BluetoothLeService.hasBluetoothLe(this)) {
			// The connection-holding preference defaults to true; when it is false, the service is
			// not started.
			boolean connection = PrefUtil.getBoolean(PrefUtil.PREF_CONNECTION_HOLDING, true);
			if (connection && mBluetoothLeService == null) {
				Intent intent = new Intent(MainActivity.this, BluetoothLeService.class);
				startService(intent);
				// Flag 0 omits BIND_AUTO_CREATE, so the binding alone would not create the
				// service; startService creates it first, and the connection arrives once it runs.
				bindService(intent, mBleServiceConnection, 0);
			}
		}
	}
	
	public void stopBluetoothService() {
		Intent intent = new Intent(this, BluetoothLeService.class);
		stopService(intent);
	}
	
	public void resetBluetoothService() {
		if (BluetoothLeService.hasBluetoothLe(this)) {
			final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter != null && 
					bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
				stopBluetoothService();
				// Stops the service, turns the adapter off and, after 2000 ms, turns it back on
				// and starts the service again. The restart only happens if mBluetoothLeService
				// has been cleared by then.
				bluetoothAdapter.disable();
				new CountDownTimer(2000, 2000) {
					
					@Override
					public void onTick(long millisUntilFinished) {
					}
					
					@Override
					public void onFinish() {
						bluetoothAdapter.enable();
						startBluetoothService();
					}
				}.start();
			}
		}
	}
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			// A pair request needs a bike id extra and is ignored while a passkey dialog is
			// already showing.
			if (action.equals(Constants.ACTION_SHOW_PAIR_DIALOG)) {
				if (intent.getExtras() != null 
						&& intent.getExtras().containsKey(Constants.EXTRA_BIKE_ID)) {
										
					String bikeId = intent.getExtras().getString(Constants.EXTRA_BIKE_ID);
					if (!mIsPairDialogShowing) {
						showPasskeyDialog(bikeId);
					}
				}
				
			} else if (action.equals(Constants.ACTION_DISCONNECT_BIKE)) {
				// The bike id extra must be present, but whichever bike the service is connected
				// to is disconnected.
				if (intent.getExtras() != null 
						&& intent.getExtras().containsKey(Constants.EXTRA_BIKE_ID)) {
										
					if (mBluetoothLeService != null) {
						Log.v(TAG, "call disconnect - onReceive()");
						mBluetoothLeService.disconnect();
					}
				}
			} else if (action.equals(Constants.ACTION_SHOW_ALERT)) {
				if (intent.getExtras() != null 
						&& intent.getExtras().containsKey(Constants.EXTRA_MESSAGE)) {
					
					String msg = intent.getStringExtra(Constants.EXTRA_MESSAGE);
					// Only a non-empty message is shown, with an empty title.
					if (msg != null && msg.length() > 0) {
						showAlertDialogPositive("", msg, null);
					}
				}
			} else if (action.equals(BluetoothLeService.ACTION_BIKE_STATE_CHANGED)) {
				
				// Update state for fragment lock
				if (mFragmentLock != null) {
					mFragmentLock.updateBikeState();
				}
			}
		}
	};
	
	/**
	 * Maps each tab tag to its TabInfo and keeps one fragment visible in the container. Fragments
	 * are hidden rather than removed when their tab is left, so they keep their state.
	 */
	public static class TabManager implements OnTabChangeListener {
		
		private final FragmentActivity mActivity;
		private final TabHost mTabHost;
		private final int mContainerId;
		private final HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
		
		/**
		 * The tab currently shown; null before the first selection or after an unknown tag is
		 * selected.
		 */
		TabInfo mLastTab;
		
		static final class TabInfo {
			private final String tag;
			private final Class<?> fragmentClass;
			private final Bundle args;
			private Fragment fragment;

			TabInfo(String _tag, Class<?> _fragmentClass, Bundle _args) {
				tag = _tag;
				fragmentClass = _fragmentClass;
				args = _args;
			}
		}

		/**
		 * TabHost needs content for every tab; this gives a zero-size view because the real
		 * content lives in the fragment container.
		 */
		static class DummyTabFactory implements TabContentFactory {
			private final Context mContext;

			public DummyTabFactory(Context context) {
				mContext = context;
			}

			@Override
			public View createTabContent(String tag) {
				View v = new View(mContext);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}

		public TabManager(FragmentActivity activity, TabHost tabHost, int containerId) {
			mActivity = activity;
			mTabHost = tabHost;
			mContainerId = containerId;
		}

		/**
		 * Stores the class so onTabChanged can create the fragment lazily on first selection.
		 */
		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
			tabSpec.setContent(new DummyTabFactory(mActivity));
			String tag = tabSpec.getTag();

			TabInfo info = new TabInfo(tag, clss, args);

			// Check to see if we already have a fragment for this tab, probably from a previously saved state.
			// If so, deactivate it,
			// because our initial state is that a tab isn't shown.
			info.fragment = mActivity.getSupportFragmentManager().findFragmentByTag(tag);
			if (info.fragment != null && !info.fragment.isDetached()) {
				FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
				ft.detach(info.fragment);
				ft.commit();
			}

			mTabs.put(tag, info);
			mTabHost.addTab(tabSpec);
		}
		
		public void addTab(TabHost.TabSpec tabSpec, Fragment fragment) {
			
			// A null fragment adds no tab at all.
			if (fragment == null)
				return;
			
			tabSpec.setContent(new DummyTabFactory(mActivity));
			String tag = tabSpec.getTag();
			
			TabInfo info = new TabInfo(tag, fragment.getClass(), null);
					
			// Remove fragment if present
			Fragment tabFragment = mActivity.getSupportFragmentManager().findFragmentByTag(tag);
			// Removes a fragment restored under the same tag so the new instance does not appear
			// twice; the new one is added only when its tab is first selected.
			if (tabFragment != null) {
				FragmentTransaction ft =  mActivity.getSupportFragmentManager().beginTransaction();
				ft.remove(tabFragment);
				ft.commit();
			}

			info.fragment = fragment;
			mTabs.put(tag, info);
			mTabHost.addTab(tabSpec);
		}

		@Override
		public void onTabChanged(String tag) {
			TabInfo newTab = mTabs.get(tag);
			if (mLastTab != newTab) {
				FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
				if (mLastTab != null) {
					if (mLastTab.fragment != null) {
						ft.hide(mLastTab.fragment);
					}
				}
				if (newTab != null) {
					if (newTab.fragment == null) {
						newTab.fragment = Fragment.instantiate(mActivity, newTab.fragmentClass.getName(), newTab.args);
					}					
					if (newTab.fragment.isHidden()) {
						ft.show(newTab.fragment);
					} else {
						ft.add(mContainerId, newTab.fragment, newTab.tag);
					}					
				} 
				mLastTab = newTab;
				ft.commit();
				// Runs the transaction at once, so the fragment is in place when the tab change
				// returns.
				mActivity.getSupportFragmentManager().executePendingTransactions();
			}
		}
		
		/**
		 * Replaces a tab's fragment with a new instance of the named class; an unknown tag does
		 * nothing. mLastTab keeps pointing to the same TabInfo, so the next tab change hides the
		 * new fragment.
		 */
		public void tabFragmentChanged(String tag, String fragmentName, Bundle args) {
			TabInfo newTab = mTabs.get(tag);

			if (newTab == null) {
				return;
			}

			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
			if (newTab.fragment != null) {
				ft.remove(newTab.fragment);
			}
			newTab.fragment = Fragment.instantiate(mActivity, fragmentName, args);
			
			// A freshly instantiated fragment is not hidden, so the add branch is taken.
			if (newTab.fragment.isHidden()) {
				ft.show(newTab.fragment);
			} else {
				ft.add(mContainerId, newTab.fragment, newTab.tag);
			}	
			ft.commit();
			mActivity.getSupportFragmentManager().executePendingTransactions();
		}
	}
	
	private void initTabs() {
		TabHost.TabSpec tabSpec;
		
		// Lock tab
		tabSpec = mTabHost.newTabSpec(MainActivity.TAG_LOCK).setIndicator(createTabView(MainActivity.this, MainActivity.TAG_LOCK));
		mTabManager.addTab(tabSpec, createTabFragment(MainActivity.TAG_LOCK));
		
		// Gives two tabs for an unauthorized user and three otherwise.
		if (Util.isAuthorized()) {
			// Status tab
			tabSpec = mTabHost.newTabSpec(MainActivity.TAG_STATE).setIndicator(createTabView(MainActivity.this, MainActivity.TAG_STATE));
			mTabManager.addTab(tabSpec, createTabFragment(MainActivity.TAG_STATE));			
		}

		// Setting tab
		tabSpec = mTabHost.newTabSpec(MainActivity.TAG_SETTINGS).setIndicator(createTabView(MainActivity.this, MainActivity.TAG_SETTINGS));
		mTabManager.addTab(tabSpec, createTabFragment(MainActivity.TAG_SETTINGS));
		
		// The lock tab is always the one shown at start.
		mTabHost.setCurrentTabByTag(MainActivity.TAG_LOCK);
	}
	
	public boolean isWritableStorageGranted() {
		// Below API level M, the permission is granted at install time, so true is returned
		// without a check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;

		else {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	public void setReSendUnlockCommand(long time) {
		// Arms the unlock resend in onServiceDisconnected for 10000 units after the given time;
		// passing 0 disarms it.
		mReSendUnlockCommandTime = time;
	}

}
