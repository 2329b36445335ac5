/*
 * Shows the registered bikes and lets the user select one, remove one in edit mode, or add one
 * through a dialog. onCreateView binds the views, sets up the toolbar and renders through
 * updateUi, which swaps the edit/save menu icon and then calls updateAdapter to put the matching
 * adapter on the list. The edit menu item and the right toolbar buttons flip mIsEditMode and
 * re-render, and that flag decides both the adapter and what an item tap does. While resumed, a
 * receiver rebuilds the list or opens bike detail on broadcast. Selecting a bike persists its id
 * in preferences and broadcasts a selection change.
 */
package vn.com.torbero.smartbike.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.joanzapata.iconify.IconDrawable;

import vn.com.torbero.smartbike.MainActivity;
import vn.com.torbero.smartbike.R;
import vn.com.torbero.smartbike.adapter.EditDeviceAdapter;
import vn.com.torbero.smartbike.adapter.SettingsBikeAdapter;
import vn.com.torbero.smartbike.common.Constants;
import vn.com.torbero.smartbike.model.Bike;
import vn.com.torbero.smartbike.util.MediaUtil;
import vn.com.torbero.smartbike.util.PrefUtil;
import vn.com.torbero.smartbike.util.Util;
import vn.com.torbero.smartbike.widget.SmartBikeIcons;

public class FragmentSettingDevices extends FragmentGeneral implements View.OnClickListener,
		AdapterView.OnItemClickListener{
    /**
     * Broadcast that makes the receiver rebuild the list adapter; it is only heard between
     * onResume and onPause.
     */
    public static final String ACTION_UPDATE_BIKE_LIST = "vn.com.torbero.smartbike.actions.update_bike_list";
	/**
	 * Broadcast carrying EXTRA_BIKE_ID; the receiver opens the detail screen for that bike.
	 */
	public static final String ACTION_GO_TO_BIKE_INFO = "vn.com.torbero.smartbike.actions.go_to_bike_info";
	private static final String TAG = FragmentSettingDevices.class.getName();
    @BindView(R.id.lv_bikes) ListView mLvBikes;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @BindView(R.id.tv_toolbar_title)
    TextView mTvToolbarTitle;

    /**
     * Set in onCreateOptionsMenu; while null, updateUi skips the icon swap and only refreshes the
     * list.
     */
    private Menu mMenu = null;
	/**
	 * Both adapters are created on first use and reused afterwards.
	 */
	private SettingsBikeAdapter mAdapterDevice;
	private EditDeviceAdapter mAdapterEditDevice;
	/**
	 * Toggled by the edit menu item or the iv_right_btn_1 button; picks the adapter, the edit/save
	 * icon, and whether an item tap selects or removes a bike.
	 */
	private boolean mIsEditMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu runs and mMenu gets set.
        this.setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.fragment_setting_devices, container, false);
        // Must come before any use of mToolbar, mTvToolbarTitle or mLvBikes, which are null until
        // bound.
        ButterKnife.bind(this, rootView);
        ((MainActivity) getActivity()).setSupportActionBar(mToolbar);
        mTvToolbarTitle.setText(getString(R.string.title_bikes_list));
        // The action bar title is blanked because tv_toolbar_title shows the title; home-as-up
        // makes the android.R.id.home item arrive in onOptionsItemSelected.
        if (((MainActivity) getActivity()).getSupportActionBar() != null) {
            ((MainActivity) getActivity()).getSupportActionBar().setTitle("");
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mLvBikes.setOnItemClickListener(this);
		updateUi();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
        IntentFilter filter = new IntentFilter(ACTION_UPDATE_BIKE_LIST);
        filter.addAction(ACTION_GO_TO_BIKE_INFO);
        // Registered here and unregistered in onPause, so each registration has a matching
        // removal.
        getActivity().registerReceiver(mReceiver, filter);
        // Broadcasts sent while paused were not received, so the list is rebuilt on every resume.
        updateUi();
	}

	@Override
	public void onPause() {
		super.onPause();
        getActivity().unregisterReceiver(mReceiver);
	}

	public void updateUi() {
		if (mMenu == null || mMenu.findItem(R.id.action_edit_device) == null) {
		} else {
			IconDrawable icon;
			// Edit mode shows the save icon, normal mode the edit icon.
			if (mIsEditMode) {
				icon = new IconDrawable(getActivity(), SmartBikeIcons.icon_save)
                        .colorRes(R.color.white)
                        .actionBarSize();
			} else {
				icon = new IconDrawable(getActivity(), SmartBikeIcons.icon_edit)
                        .colorRes(R.color.white)
                        .actionBarSize();
			}
			icon = icon.colorRes(R.color.white);
			icon = icon.actionBarSize();
			mMenu.findItem(R.id.action_edit_device).setIcon(icon);
		}
		updateAdapter();
	}

	/**
	 * Each call refreshes the adapter for the current mode with update() and sets it on the list,
	 * so toggling the mode swaps which adapter the list shows.
	 */
	public void updateAdapter() {
		if (mIsEditMode == false) {
			if (mAdapterDevice == null) {
				mAdapterDevice = new SettingsBikeAdapter(getActivity());
			}
			mAdapterDevice.update();
			mLvBikes.setAdapter(mAdapterDevice);
		} else {
			if (mAdapterEditDevice == null) {
				mAdapterEditDevice = new EditDeviceAdapter(getActivity());
			}
			mAdapterEditDevice.update();
			mLvBikes.setAdapter(mAdapterEditDevice);
		}
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The two action checks are independent; each intent matches at most one of the two
			// actions.
			if (action.equals(ACTION_UPDATE_BIKE_LIST)) {
				updateAdapter();
			}
            if (action.equals(ACTION_GO_TO_BIKE_INFO)) {
                // Without the id extra the intent is ignored.
                if (intent.getExtras().containsKey(Constants.EXTRA_BIKE_ID)) {
                    String bikeId = intent.getExtras().getString(Constants.EXTRA_BIKE_ID);
                    gotoBikeInfo(bikeId);
                }
            }
		}
	};

    /**
     * Left button returns to the settings screen, the first right button toggles edit mode the
     * same way as the edit menu item, and the second right button opens the add dialog.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_left_btn_1:
                ((MainActivity) getActivity()).getTabManager()
                        .tabFragmentChanged(MainActivity.TAG_SETTINGS, FragmentSettings.class.getName(), null);
                break;

            case R.id.iv_right_btn_1:
                mIsEditMode = !mIsEditMode;
                updateUi();
                break;

            case R.id.iv_right_btn_2: // add device
                showAddDevice();
                break;
        }
    }

    public void showAddDevice() {
        final Dialog dialog = new Dialog(getActivity());
        // No title bar and a transparent window background; touches outside do not close it, so
        // only OK or Cancel dismiss it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.popup_add_device);

        ((TextView) dialog.findViewById(R.id.tv_title)).setText(R.string.title_add_bike);
        final EditText tvNewId = (EditText) dialog.findViewById(R.id.edt_bike_id);
        final EditText tvPhone = (EditText) dialog.findViewById(R.id.tv_phone_number);
        final EditText tvPasskey = (EditText) dialog.findViewById(R.id.tv_passkey);
        Button buttonOK = (Button) dialog.findViewById(R.id.btn_ok);
        Button buttonCancel = (Button) dialog.findViewById(R.id.btn_cancel);

        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newPassKey;
                String phone = tvPhone.getText().toString().trim();
                // Phone and passkey are trimmed, while the id is used exactly as typed.
                String newId = tvNewId.getText().toString();
                newPassKey = tvPasskey.getText().toString().trim();
                // Both blank checks run before returning, so an empty id and an empty passkey each
                // show their own toast.
                boolean check = true;
                if (newId.equals("")) {
                    check = false;
                    Util.showShortToast(getActivity(), getString(R.string.toast_bike_id_blank));
                }

                if (newPassKey.equals("")) {
                    check = false;
                    Toast.makeText(getActivity(), getResources().getString(R.string.toast_bike_passkey_blank),
                            Toast.LENGTH_SHORT).show();
                }

                if (check == false) {
                    return;
                }

                // A duplicate id shows a toast and leaves the dialog open for correction.
                if (Bike.isExisted(newId)) {
                    Util.showShortToast(getActivity(), getResources().getString(R.string.toast_bike_id_existed));
                } else { // add new bike
                    ((MainActivity) getActivity()).disconnect();
                    if (newPassKey != null && !newPassKey.isEmpty()) {
                        // Integer.parseInt throws NumberFormatException for non-digit text such as
                        // "12a" or a value beyond int range; the dialog closes only after addBike
                        // returns.
                        addBike(newId, Integer.parseInt(newPassKey), phone);
                        Util.hideKeyboard(tvNewId);
                        dialog.dismiss();
                    }
                }
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.hideKeyboard(tvNewId);
                dialog.dismiss();
            }
        });
        dialog.show();
    }
	
	/**
	 * Opens FragmentBikeDetail in the settings tab, passing the id under EXTRA_BIKE_ID.
	 */
	private void gotoBikeInfo(String bikeId) {
		Bundle args = new Bundle();
		args.putString(Constants.EXTRA_BIKE_ID, bikeId);
		((MainActivity) getActivity()).getTabManager().tabFragmentChanged(MainActivity.TAG_SETTINGS, FragmentBikeDetail.class.getName(), args);	
	}
	
	/**
	 * Only a true result from Bike.add triggers the passkey save, auto-selection, the selection
	 * broadcast and the list refresh; on false nothing changes except a log line.
	 */
	public void addBike(String id, int pKey, String phone) {
		if (Bike.add(getActivity().getApplicationContext(), id, pKey, phone)) {
			Bike.updateBikePassKey(getActivity().getApplicationContext(), id, pKey);
			// When the list holds exactly one bike after adding, for example the first bike ever
			// added, that bike is stored as the selected one.
			if (Constants.bikes != null && Constants.bikes.size() == 1) {
				PrefUtil.putString(PrefUtil.PREF_SELECTED_BIKE,
						Constants.bikes.get(0).getId());
			}
			// The selection-changed broadcast is sent only when Bike.update returns true.
			if (Bike.update(getActivity())) {
				Log.v(TAG, "selected bike changed from addBike");
				getActivity().sendBroadcast(
						new Intent(FragmentLock.ACTION_SELECTED_BIKE_CHANGED));
			}
			if (mAdapterDevice != null) {
				mAdapterDevice.update();
			}
		} else {
			Log.v(TAG, "add bike false");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A null item ends the tap with no effect.
		Bike bike = (Bike) mAdapterDevice.getItem(position);
		Bike selectedBike = Bike.getSelectedBike();
		if (bike == null)
			return;
		if (mIsEditMode) {
			removeBike(bike);
		} else {
			// Tapping the bike that is already selected does nothing.
			if (selectedBike !=null && selectedBike.getId().equals(bike.getId())) {
				return;
			}
			((MainActivity)getActivity()).disconnect();
			PrefUtil.putString(PrefUtil.PREF_SELECTED_BIKE, bike.getId());
			// If the previous bike had an address or a device, the user gets an alert naming that
			// bike, plus a sound.
			if (selectedBike != null && (selectedBike.getAddress() != null || selectedBike.getDevice() != null)) {
				String alertContent = getString(R.string.alert_ble_state_locked);
				// The stored alert text is saved without the bike name; only the shown text has
				// the name in front.
				PrefUtil.putString(PrefUtil.PREF_LAST_ALERT_CONTENT, alertContent);
				alertContent = selectedBike.getName() + " " + alertContent;
				((MainActivity) getActivity()).showAlertDialogPositive("", alertContent, null);
				MediaUtil.playSound(getActivity());
			}
			Log.v(TAG, "selected bike changed from onItemClick");
			// Sent after the new id is stored, so receivers see the new selection.
			getActivity().sendBroadcast(
					new Intent(FragmentLock.ACTION_SELECTED_BIKE_CHANGED));
			Util.showShortToast(getActivity(), bike.getName() + getString(R.string.toast_device_selected));
			PrefUtil.putString(PrefUtil.PREF_SELECTED_BIKE, bike.getId());
			// A bike with no passkey array triggers a broadcast asking for the pairing dialog for
			// that bike.
			if (bike.getPassKeyIntArray() == null) {
				Intent intent = new Intent(Constants.ACTION_SHOW_PAIR_DIALOG);
				intent.putExtra(Constants.EXTRA_BIKE_ID, bike.getId());
				getActivity().sendBroadcast(intent);
			}
		}
		// The normal adapter is refreshed after a tap in either mode.
		if (mAdapterDevice != null) {
			mAdapterDevice.update();
		}
	}

	/**
	 * Nothing is removed until the runnable passed to showAlertDialog runs; it then disconnects,
	 * removes the bike and rebuilds the list only if Bike.remove returns true.
	 */
	private void removeBike(final Bike bike) {
		Runnable removeRunnable = new Runnable() {
			
			@Override
			public void run() {
				((MainActivity) getActivity()).disconnect();
				if (Bike.remove(getActivity(), bike.getId())) {
					updateAdapter();
				}
			}
		};
		((MainActivity) getActivity()).showAlertDialog(getString(R.string.confirm),
				String.format(getString(R.string.confirm_delete_bike), bike.getName()), removeRunnable, null);
	}

	/**
	 * Both icons are drawn in white at action-bar size; the menu is kept in mMenu so updateUi can
	 * later switch the edit icon to save.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_settings_devices, menu);
        menu.findItem(R.id.action_add_device)
                .setIcon(new IconDrawable(getActivity(), SmartBikeIcons.icon_add)
                        .colorRes(R.color.white)
                        .actionBarSize());
        menu.findItem(R.id.action_edit_device)
                .setIcon(new IconDrawable(getActivity(), SmartBikeIcons.icon_edit)
                        .colorRes(R.color.white)
                        .actionBarSize());
        mMenu = menu;
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Edit toggles the mode and re-renders; home goes back to the settings screen.
		switch (item.getItemId()) {
			case R.id.action_add_device:
				showAddDevice();
				break;
			case R.id.action_edit_device:
				mIsEditMode = !mIsEditMode;
				updateUi();
				break;
            case android.R.id.home:
                ((MainActivity) getActivity()).getTabManager()
                        .tabFragmentChanged(MainActivity.TAG_SETTINGS, FragmentSettings.class.getName(), null);
                break;
			default:
				break;
		}
		// Whatever item was chosen, the result comes from the superclass.
		return super.onOptionsItemSelected(item);
	}
}
