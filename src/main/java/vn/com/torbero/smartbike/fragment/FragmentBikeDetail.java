/*
 * Shows the details of one bike, found through the EXTRA_BIKE_ID argument, and lets the user make
 * it the selected bike. The Select button is enabled only for a bike that exists and is not
 * already selected. An already selected bike shows the selected label in red instead. Selecting
 * disconnects the activity, stores the bike id in preferences and broadcasts a selected-bike
 * change. When the bike has no pass key array, it also broadcasts a request to show the pair
 * dialog. The fragment casts its host to MainActivity, replaces that activity's action bar with
 * its own toolbar, and uses the activity's tab manager for the Up button.
 */
package vn.com.torbero.smartbike.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import vn.com.torbero.smartbike.MainActivity;
import vn.com.torbero.smartbike.R;
import vn.com.torbero.smartbike.common.Constants;
import vn.com.torbero.smartbike.model.Bike;
import vn.com.torbero.smartbike.util.PrefUtil;
import vn.com.torbero.smartbike.util.Util;

public class FragmentBikeDetail extends FragmentGeneral implements View.OnClickListener {
	public static final String TAG = FragmentBikeDetail.class.getName();

	@BindView(R.id.tv_toolbar_title)
	TextView cTvToolbarTitle;
	@BindView(R.id.tv_device_name)
	TextView cTvDeviceName;
	@BindView(R.id.tv_device_id)
	TextView cTvDeviceId;
	@BindView(R.id.tv_device_sim)
	TextView cTvDeviceSim;
	@BindView(R.id.btn_select)
	Button cBtnSelect;

	private Bike mBike = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mBike stays null when there are no arguments, no bike_id, or findBike returns null;
		// updateUi then only disables the Select button.
		Bundle bundle = getArguments();
		if (bundle != null) {
			String bikeId = bundle.getString(Constants.EXTRA_BIKE_ID);
			if (bikeId != null) {
				mBike = Bike.findBike(bikeId);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Needed so that onOptionsItemSelected receives the home (Up) item.
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.fragment_device_detail, container, false);
		ButterKnife.bind(this, view);
		((MainActivity) getActivity()).setSupportActionBar((Toolbar) view.findViewById(R.id.toolbar));
		// The action bar title is cleared because updateUi writes the bike name into the toolbar's
		// own title view.
		if (((MainActivity) getActivity()).getSupportActionBar() != null) {
			((MainActivity) getActivity()).getSupportActionBar().setTitle("");
			((MainActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
			((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		cBtnSelect.setOnClickListener(this);
		// The UI is filled here and again in onResume, so the button reflects a selection made
		// while this screen was away.
		updateUi();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateUi();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_select:
				((MainActivity) getActivity()).disconnect();
				// This is reachable only while the button is enabled, which requires a non-null
				// mBike. The id is written before the broadcast, so the preference already holds
				// the new bike when the broadcast goes out.
				PrefUtil.putString(PrefUtil.PREF_SELECTED_BIKE, mBike.getId());
				Log.v(TAG, "selected bike changed from onClick");
				getActivity().sendBroadcast(new Intent(FragmentLock.ACTION_SELECTED_BIKE_CHANGED));
				Util.showShortToast(getActivity(), mBike.getName() + getString(R.string.toast_device_selected));
				PrefUtil.putString(PrefUtil.PREF_SELECTED_BIKE, mBike.getId());
				// With no pass key array, a pair-dialog request is broadcast carrying this bike's
				// id.
				if (mBike.getPassKeyIntArray() == null) {
					Intent showPairDialogIntent = new Intent(Constants.ACTION_SHOW_PAIR_DIALOG);
					showPairDialogIntent.putExtra(Constants.EXTRA_BIKE_ID, mBike.getId());
					getActivity().sendBroadcast(showPairDialogIntent);
				}
				// Redraws the button against the newly stored selection.
				updateUi();
				break;
		}
	}

	/**
	 * The state comes from two lookups: mBike from the arguments and Bike.getSelectedBike(). If no
	 * bike is selected yet, only the first setEnabled runs, so the button keeps its layout text
	 * and the detail fields stay unfilled.
	 */
	public void updateUi() {
		cBtnSelect.setEnabled(mBike != null);
		if (mBike != null) {
			if (Bike.getSelectedBike() != null) {
				// A matching id means this bike is already selected, so selecting it again is
				// blocked.
				if (mBike.getId().equals(Bike.getSelectedBike().getId())) {
					cBtnSelect.setText(getString(R.string.btn_selected));
					cBtnSelect.setTextColor(getResources().getColor(R.color.red));
					cBtnSelect.setEnabled(false);
				} else {
					cBtnSelect.setText(getString(R.string.btn_select));
					cBtnSelect.setTextColor(getResources().getColor(R.color.main));
					cBtnSelect.setEnabled(true);
				}
				cTvToolbarTitle.setText(mBike.getName());
				cTvDeviceName.setText(mBike.getName());
				cTvDeviceId.setText(mBike.getIdWithOutPrefix());
				cTvDeviceSim.setText(mBike.getPhoneNumber());
			}
		}
	}

	/**
	 * Touches are forwarded to the activity, and false is returned so this view does not consume
	 * the event.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		((MainActivity) getActivity()).onTouchEvent(event);
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			// Up switches the settings tab to the device list instead of popping the back stack;
			// super is still called afterwards.
			case android.R.id.home: {
				((MainActivity) getActivity()).getTabManager().tabFragmentChanged(MainActivity.TAG_SETTINGS,
						FragmentSettingDevices.class.getName(), null);
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
