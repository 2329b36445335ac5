/*
 * Timer job that, when a network connection exists, asks the status API for current device data
 * and feeds the reply into the shared device store. It sends the known devices, or an empty JSON
 * object when none are known. The call is enqueued and handled asynchronously. A successful reply
 * goes to ObservableUpdateDevicesStatus. When at least two bounds arrive, the first two are saved
 * in preferences as "lat,lng" strings.
 */
package vn.com.torbero.smartbike.task;

import android.content.Context;
import android.util.Log;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.TimerTask;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import vn.com.torbero.smartbike.MainApplication;
import vn.com.torbero.smartbike.model.Bound;
import vn.com.torbero.smartbike.model.Device;
import vn.com.torbero.smartbike.model.ResponseStatusObject;
import vn.com.torbero.smartbike.model.SendStatusObject;
import vn.com.torbero.smartbike.util.Api;
import vn.com.torbero.smartbike.util.NetworkUtil;
import vn.com.torbero.smartbike.util.PrefUtil;

public class UpdateDevicesTask extends TimerTask {
	private final String TAG = getClass().getName();

	private Context mContext;

	public UpdateDevicesTask(Context ctx) {
		// Keeps the application context, so the timer task holds no Activity.
		mContext = ctx.getApplicationContext();
	}

	@Override
	public void run() {
		if (!NetworkUtil.hasNetworkConnection(mContext)) {
			return;
		}
		String message = "access api to update devices status";
		Log.v(TAG, message);
		ArrayList<Device> devices = ObservableUpdateDevicesStatus.getInstance().getDevices();
		String token = PrefUtil.getString(PrefUtil.PREF_TOKEN, null);
		Api api = MainApplication.getRetrofit().create(Api.class);
		Call<ResponseStatusObject> call;
		if (devices != null && !devices.isEmpty()) {
			// The request is built under the same lock that updateDevices holds, so the list
			// cannot change while it is built.
			synchronized (ObservableUpdateDevicesStatus.getInstance()) {
				call = api.getStatus(token, new SendStatusObject(devices));
			}
		} else {
			call = api.getStatus(token, RequestBody.create(Api.JSON_FORMAT, "{}"));// No devices data, so an empty object is sent
		}
		call.enqueue(new Callback<ResponseStatusObject>() {
			@Override
			public void onResponse(Call<ResponseStatusObject> call, Response<ResponseStatusObject> response) {
				if (response.isSuccessful()) {
					Log.v(TAG, message + " - success");
					ResponseStatusObject statusObject = response.body();
					if (statusObject != null) {
						if (statusObject.getDevices() != null && !statusObject.getDevices().isEmpty()) {
							ObservableUpdateDevicesStatus.getInstance().updateDevices(statusObject.getDevices());
						}
						// Two entries are required, and any after the second are ignored. Bounds
						// (10.7,106.6) and (10.9,106.8) are stored as "10.7,106.6" and
						// "10.9,106.8".
						if (statusObject.getBounds() != null && statusObject.getBounds().size() > 1) {
							ArrayList<Bound> bounds = statusObject.getBounds();
							PrefUtil.putString(
									PrefUtil.PREF_BOUND_LATLNG_1,
									bounds.get(0).getLat() + "," + bounds.get(0).getLng()
							);
							PrefUtil.putString(
									PrefUtil.PREF_BOUND_LATLNG_2,
									bounds.get(1).getLat() + "," + bounds.get(1).getLng()
							);
						}
					}
				} else {
					// An unsuccessful HTTP status is only logged. A transport failure is also
					// reported to Sentry.
					Log.v(TAG, message + " - failed 1");
				}
			}

			@Override
			public void onFailure(Call<ResponseStatusObject> call, Throwable t) {
				Sentry.capture(message + " - failed 2");
				Log.v(TAG, message + " - failed 2");
			}
		});
	}
}
