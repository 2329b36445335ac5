/*
 * Fetches a street address for one route point in the background and shows it in a marker's info
 * window. doInBackground posts the point's device id and coordinates to the address API and keeps
 * the first returned address, using the load-failure text when it is blank. onPostExecute writes
 * the text into the given TextView and, while the marker's info window is open, caches it in
 * Util.addresses keyed by device id. Request errors are logged and reported, leaving the address
 * null.
 */
package vn.com.torbero.smartbike.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.Marker;

import io.sentry.Sentry;

import java.util.HashMap;

import retrofit2.Response;

import vn.com.torbero.smartbike.MainApplication;
import vn.com.torbero.smartbike.R;
import vn.com.torbero.smartbike.model.AddressStatus;
import vn.com.torbero.smartbike.model.LatLng;
import vn.com.torbero.smartbike.model.ResponseFullAddressObject;
import vn.com.torbero.smartbike.model.RoadMap;
import vn.com.torbero.smartbike.model.SendFullAddressObject;
import vn.com.torbero.smartbike.util.Api;
import vn.com.torbero.smartbike.util.Util;

public class LoadAddressTask extends AsyncTask<RoadMap, Void, Void> {

	/**
	 * Set in doInBackground and read in onPostExecute; null means the request failed, and then
	 * nothing is cached.
	 */
	private String mAddress;
	private RoadMap mDevice;
	private Context mContext;
	private TextView mTvAddress;

	private Marker mMarker;

	public LoadAddressTask(Context ctx, TextView tvAddress, Marker marker) {
		mContext = ctx;
		mTvAddress = tvAddress;
		mMarker = marker;
	}

	@Override
	protected Void doInBackground(RoadMap... params) {
		mDevice = params[0];
		mAddress = null;
		try {
			// A process-wide system property, set again before every request.
			System.setProperty("http.keepAlive", "false");

			Api api = MainApplication.getRetrofit().create(Api.class);

			Response<ResponseFullAddressObject> response = api.
					getAddress(
							new SendFullAddressObject(
									new LatLng(mDevice.getDeviceId(), mDevice.getLatitude(), mDevice.getLongitude()))
					)
					.execute();

			// A failed request or a null body throws here and is caught, leaving mAddress null: the
			// failure text is then shown and nothing is cached.
			mAddress = response.body().getFirstObjectAddress();

			if (mAddress == null || mAddress.trim().length() == 0) {
				mAddress = mContext.getString(R.string.title_load_address_fail);
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "Exception decode address", e);
			Sentry.capture(e);
			Crashlytics.logException(e);
		}

		return null;
	}

	protected void onPostExecute(Void result) {
		// The loading text is written first and replaced only when the marker's info window is
		// open.
		mTvAddress.setText(mContext.getString(R.string.title_address_loading));
		try {
			if (mMarker.isInfoWindowShown()) {
				((Activity)mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mTvAddress.setText(mAddress != null ? mAddress : mContext.getString(R.string.title_load_address_fail));
					}
				});

				if (mDevice != null && mAddress != null) {
					if (Util.addresses == null) {
						Util.addresses = new HashMap<String, AddressStatus>();
					}
					// The cache key is the device id; the position string joins longitude and
					// latitude with a dash, so longitude 106.7 and latitude 10.8 give
					// "106.7-10.8".
					Util.addresses.put(
							mDevice.getDeviceId(),
							new AddressStatus(
									0,
									mAddress,
									mDevice.getLongitude() + "-" + mDevice.getLatitude()
							)
					);
				}
				if (mMarker != null && mMarker.isInfoWindowShown()) {
					// Showing an already open info window redraws it, so the new address text
					// appears.
					mMarker.showInfoWindow();
				}
			}
		} catch (Exception e) {
			Sentry.capture(e);
			e.printStackTrace();
		}
	}
}
