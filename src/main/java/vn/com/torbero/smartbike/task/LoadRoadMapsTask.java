/*
 * Downloads a device's route history page by page behind a cancelable progress dialog and draws it
 * on the map fragment. Cancelling the dialog cancels the task. doInBackground fetches the first
 * page with the saved token. Unless start and end times are equal, it keeps requesting with the
 * server's lastTime and count until lastTime is not positive or the task is cancelled, collecting
 * the points in mRoadMaps. onPostExecute sets names and colour indexes, sorts the points, flags
 * the first and last, passes them to showRouteOnMap and closes the dialog.
 */
package vn.com.torbero.smartbike.task;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Response;

import vn.com.torbero.smartbike.MainApplication;
import vn.com.torbero.smartbike.R;
import vn.com.torbero.smartbike.common.Constants;
import vn.com.torbero.smartbike.comparator.RoadMapComparator;
import vn.com.torbero.smartbike.fragment.FragmentMap;
import vn.com.torbero.smartbike.model.ResponseRoadMapObject;
import vn.com.torbero.smartbike.model.RoadMap;
import vn.com.torbero.smartbike.model.SendRoadMapObject;
import vn.com.torbero.smartbike.util.Api;
import vn.com.torbero.smartbike.util.PrefUtil;

public class LoadRoadMapsTask extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = LoadRoadMapsTask.class.getName();

	private SendRoadMapObject mSendRoadMapObject;
	private FragmentMap mFragmentMap;
	private ProgressDialog mProgressDialog;
	/**
	 * Fills up across all pages. onPostExecute draws it whatever doInBackground returned, so
	 * points from pages fetched before an exception are still shown.
	 */
	private List<RoadMap> mRoadMaps = new ArrayList<RoadMap>();

	public LoadRoadMapsTask(FragmentMap fragmentMap, SendRoadMapObject sendRoadMapObject) {
		mFragmentMap = fragmentMap;
		mSendRoadMapObject = sendRoadMapObject;
	}

	@Override
	protected void onPreExecute() {
		mProgressDialog = ProgressDialog.show(
				mFragmentMap.getActivity(),
				"",
				mFragmentMap.getString(R.string.title_waiting),
				false, true,
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						LoadRoadMapsTask.this.cancel(true);
					}
				});
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
		try {
			String token = PrefUtil.getString(PrefUtil.PREF_TOKEN, null);
			Log.e("LoadRoadMapsTask", "doInBackground");
			Api api = MainApplication.getRetrofit().create(Api.class);

			Response<ResponseRoadMapObject> response = api.getRoadMap(token, mSendRoadMapObject).execute();
			ResponseRoadMapObject roadMapObject = response.body();
			// A missing body, a reported error or an empty first page ends the load with false and
			// nothing collected.
			if (roadMapObject == null) {
				return false;
			}
			if (roadMapObject.getError() != null) {
				return false;
			}
			ArrayList<RoadMap> roadMaps = roadMapObject.getRoadMaps();
			if (roadMaps == null || roadMaps.isEmpty()) {
				return false;
			}
			mRoadMaps.addAll(roadMaps);

			// When start and end times are equal, only the first page is used.
			if (mSendRoadMapObject.getStartTime() == mSendRoadMapObject.getEndTime()) {
				return true;
			}

			// Keep paging while the server reports more data
			while (!isCancelled() && roadMapObject.getLastTime() > 0) {
				// The same request object is changed in place, so after the load the caller's
				// SendRoadMapObject holds the last cursor sent.
				mSendRoadMapObject.setLastTime(roadMapObject.getLastTime());
				mSendRoadMapObject.setCount(roadMapObject.getCount());
				response = api.getRoadMap(token, mSendRoadMapObject).execute();
				roadMapObject = response.body();
				if (roadMapObject.getRoadMaps() == null || roadMapObject.getRoadMaps().isEmpty()) {
					// An empty page adds nothing but the loop goes on, because the new reply's
					// lastTime decides whether to continue.
					continue;
				}
				roadMaps = roadMapObject.getRoadMaps();
				if (roadMaps != null && !roadMaps.isEmpty()) {
					mRoadMaps.addAll(roadMaps);
				}
			}
		} catch (Exception e) {
			Sentry.capture(e);
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		Log.i(toString(), "protected void onPostExecute()");
		
		if (mRoadMaps != null && !mRoadMaps.isEmpty()) {
			// The index advances after each engine-off point and wraps to 0 after the last
			// ROUTE_COLORS entry. With 3 colours, points off, on, off, on get 0, 1, 1, 2. Indexes
			// follow the order received, because sorting happens afterward.
			int colorIndex = 0;
			for (RoadMap roadMap : mRoadMaps) {
				if (mSendRoadMapObject.getId() != null && !mSendRoadMapObject.getId().isEmpty()) {
					roadMap.setDeviceId(mSendRoadMapObject.getId());
				}
				roadMap.setName(MainApplication.getDevicesNameByDevicesIdMap().get(mSendRoadMapObject.getId()));
				roadMap.setRouteIconColorIndex(colorIndex);
				Log.v(TAG, "engine: " + roadMap.getOnOff() + " - color index: " + colorIndex);
				if (roadMap.getOnOff() == RoadMap.ENGINE_OFF) // engine off
				{
					if (colorIndex != Constants.ROUTE_COLORS.length -1) {
						colorIndex++;
					} else {
						colorIndex = 0;
					}
				}
			}
			Collections.sort(mRoadMaps, new RoadMapComparator());
			// After sorting, the first and last points are flagged as the route's ends.
			mRoadMaps.get(0).setFirstPoint(true);
			mRoadMaps.get(mRoadMaps.size()-1).setLastPoint(true);
		}

		mFragmentMap.showRouteOnMap(mRoadMaps);
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	protected void onCancelled() {
		Log.i(toString(), "protected void onCancelled()");
		mProgressDialog.dismiss();
	}
}
