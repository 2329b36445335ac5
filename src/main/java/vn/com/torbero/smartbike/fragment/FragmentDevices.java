/*
 * Lists the user's devices in a ListView and reports the checked items to an optional listener.
 * Device data comes from GetDevicesStatusTask. The fragment observes the shared
 * ObseverGetDeviceStatus observable while it is resumed or shown and online, and each notification
 * replaces the adapter contents on the UI thread. A connectivity receiver is registered in
 * onResume and removed in onPause. It re-adds the observer when the network comes back after a
 * loss. The list starts disabled. The outer layout is shown if online at creation and hidden, with
 * a toast, if offline; the first non-empty update hides it and enables the list.
 */
package vn.com.torbero.smartbike.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.Observable;
import java.util.Observer;

import vn.com.torbero.smartbike.R;
import vn.com.torbero.smartbike.adapter.DeviceAdapter;
import vn.com.torbero.smartbike.task.GetDevicesStatusTask;
import vn.com.torbero.smartbike.task.ObseverGetDeviceStatus;
import vn.com.torbero.smartbike.util.NetworkUtil;
import vn.com.torbero.smartbike.util.Util;

public class FragmentDevices extends FragmentDebugLog implements View.OnClickListener, AdapterView.OnItemClickListener, Observer {
	public static final String TAG = FragmentDevices.class.getName();

	public static final String ARG_SHOW_SELECTION_BUTTONS = "com.goldenkey.itracking.arg.showSelectionButtons";
	public static final String ARG_SELECT_MULTIPLE = "com.goldenkey.itracking.arg.selectMultiple";

	/**
	 * Read from ARG_SELECT_MULTIPLE and passed to the adapter's toggle on each tap.
	 */
	private boolean mMultipleSelection;
	private OnCheckedItemsChangedListenter mOnCheckedItemsChangedListener;
	/**
	 * Set when connectivity is lost, so the next connected broadcast re-adds the observer once per
	 * outage.
	 */
	private boolean mIsLastConnectionStatusDisconnected = false;

	@BindView(R.id.lv_bike)
	ListView mLvBikes;
	@BindView(R.id.outer)
	RelativeLayout mLayoutOuter;

	/**
	 * Holds what registerReceiver returned. onPause clears it, and onDestroy unregisters only
	 * while it is non-null.
	 */
	private Intent mBroadcastReceivedRegisterIntent = null;

	public interface OnCheckedItemsChangedListenter {
		/**
		 * Called when the checked items change
		 *
		 * @param source          the object that triggered the change
		 * @param checkedItemIds  new checked items of this FragmentDevices
		 * @param userTouchChange true if this event is due to the user touching
		 *                        the checkboxes (with the mouse or with their finger); false if
		 *                        it's due to something (e.g. automatically selecting a few
		 *                        items) being done programmatically.
		 */
		void onCheckedItemsChanged(Object source, String[] checkedItemIds, boolean userTouchChange);
	}

	private DeviceAdapter mBikeAdapter = null;

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only connectivity changes are handled. A connected broadcast without an earlier loss
			// leaves the observer unchanged.
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				if (!NetworkUtil.hasNetworkConnection(getActivity())) {
					mIsLastConnectionStatusDisconnected = true;
				} else {
					if (mIsLastConnectionStatusDisconnected) {
						// java.util.Observable ignores an observer already in its list, so this
						// cannot register the fragment twice.
						ObseverGetDeviceStatus.getInstance().addObserver(FragmentDevices.this);
						mIsLastConnectionStatusDisconnected = false;
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must be non-null here; when the flag is absent, multiple selection is on.
		mMultipleSelection = getArguments().getBoolean(ARG_SELECT_MULTIPLE, true);
		mBikeAdapter = new DeviceAdapter(getActivity(), R.layout.item_bike, R.id.txt_device_name);
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered here and unregistered in onPause, so the receiver is active only while the
		// fragment is resumed.
		mBroadcastReceivedRegisterIntent = getActivity().registerReceiver(mBroadcastReceiver, filter);
		// When offline, the observer is not added here; the receiver adds it after it sees a loss
		// followed by a connection.
		if (NetworkUtil.hasNetworkConnection(getActivity()))
			ObseverGetDeviceStatus.getInstance().addObserver(this);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Showing the fragment again re-adds the observer when online; hiding it removes the
		// observer so updates stop while hidden.
		if (!hidden) {
			if (NetworkUtil.hasNetworkConnection(getActivity()))
				ObseverGetDeviceStatus.getInstance().addObserver(this);
		} else {
			ObseverGetDeviceStatus.getInstance().deleteObserver(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops updates while paused; onResume adds the observer and the receiver back.
		ObseverGetDeviceStatus.getInstance().deleteObserver(this);
		getActivity().unregisterReceiver(mBroadcastReceiver);
		mBroadcastReceivedRegisterIntent = null;
	}

	@Override
	public void onDestroy() {
		if (mBroadcastReceivedRegisterIntent != null) {
			getActivity().unregisterReceiver(mBroadcastReceiver);
		}
		super.onDestroy();
	}

	public FragmentDevices() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_devices, container, false);
		ButterKnife.bind(this, view);
		// The list stays disabled until update delivers a non-empty device list.
		mLvBikes.setEnabled(false);
		mLvBikes.setOnItemClickListener(this);
		mLvBikes.setAdapter(mBikeAdapter);
		if (NetworkUtil.hasNetworkConnection(getActivity())) {
			mLayoutOuter.setVisibility(View.VISIBLE);
		} else {
			mLayoutOuter.setVisibility(View.GONE);
			Util.showShortToast(getActivity(), getString(R.string.toast_no_network_connection));
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}

	/**
	 * Sets the interface that will be notified of changes to the checked items
	 * in this fragment. Happens when the user clicks on an item.
	 *
	 * @param toCall the listener to notify
	 */
	public void setOnCheckedItemsChanged(OnCheckedItemsChangedListenter toCall) {
		mOnCheckedItemsChangedListener = toCall;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter updates its checked state first, so getCheckedIds reflects this tap, and
		// userTouchChange is true.
		mBikeAdapter.toggle(position, mMultipleSelection);
		if (this.mOnCheckedItemsChangedListener != null) {
			mOnCheckedItemsChangedListener.onCheckedItemsChanged(this,
					mBikeAdapter.getCheckedIds(), true);
		}
	}

	public DeviceAdapter getAdapter() {
		return mBikeAdapter;
	}

	@Override
	public void update(Observable o, Object arg) {
		// Observable notifications can arrive on any thread, so the adapter and views are changed
		// only inside this UI-thread runnable.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//Bổ sung mới thiết bị
				int old_size = GetDevicesStatusTask.getCurrentDeviceAsList().size();
				mBikeAdapter.replace(GetDevicesStatusTask.getCurrentDeviceAsList());

				if (old_size > 0) {
					mLayoutOuter.setVisibility(View.GONE);
					mLvBikes.setEnabled(true);
				}
				if (mOnCheckedItemsChangedListener != null) {
					// After each refresh the listener is called with userTouchChange false,
					// marking a programmatic change.
					mOnCheckedItemsChangedListener.onCheckedItemsChanged(FragmentDevices.this, getAdapter().getCheckedIds(), false);
				}
			}
		});
	}
}
