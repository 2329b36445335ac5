/*
 * Timer job that fetches the newest route points for the held SendRoadMapObject and passes them to
 * FragmentMap.updateRouteOnMap. It does nothing when offline, when no request object was given, or
 * when the reply is missing, reports an error or has no points. Exceptions are reported and
 * caught, so the Timer thread keeps running.
 */
package vn.com.torbero.smartbike.task;

import android.util.Log;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TimerTask;

import retrofit2.Response;

import vn.com.torbero.smartbike.MainApplication;
import vn.com.torbero.smartbike.comparator.RoadMapComparator;
import vn.com.torbero.smartbike.fragment.FragmentMap;
import vn.com.torbero.smartbike.model.ResponseRoadMapObject;
import vn.com.torbero.smartbike.model.RoadMap;
import vn.com.torbero.smartbike.model.SendRoadMapObject;
import vn.com.torbero.smartbike.util.Api;
import vn.com.torbero.smartbike.util.NetworkUtil;
import vn.com.torbero.smartbike.util.PrefUtil;

public class UpdateLatestRoadMapTask extends TimerTask {
	
	private static final String TAG = UpdateLatestRoadMapTask.class.getName();
	
	private SendRoadMapObject mSendRoadMapObject;
	private FragmentMap mFragmentMap;
	private RoadMap mLatestRoadMap;
	private String mDeviceId;
	
	public UpdateLatestRoadMapTask(FragmentMap fragmentMap, SendRoadMapObject roadMapObject) {
		mFragmentMap = fragmentMap;
		mSendRoadMapObject = roadMapObject;
	}

	@Override
	public void run() {
		Log.e("UpdateLatestRoadMapTask", "doInBackground");
		if(!NetworkUtil.hasNetworkConnection(mFragmentMap.getActivity())){
			return;
		}
		if(mSendRoadMapObject == null){
			return;
		}
		try {
			Api api = MainApplication.getRetrofit().create(Api.class);
			Response<ResponseRoadMapObject> response;
			// This is a synchronous call on the timer thread, so updateRouteOnMap is also called
			// from that thread rather than the UI thread.
			response = api.getRoadMap(PrefUtil.getString(PrefUtil.PREF_TOKEN, null), mSendRoadMapObject).execute();
			ResponseRoadMapObject roadMapObject = response.body();
			if(roadMapObject == null){
				return;
			}
			if (roadMapObject.getError() != null) {
				return;
			}
			ArrayList<RoadMap> roadMaps = roadMapObject.getRoadMaps();
			if (roadMaps == null || roadMaps.isEmpty()) {
				return;
			}
			// Sorted with the same RoadMapComparator used for the full route before it is handed
			// to the fragment.
			Collections.sort(roadMaps, new RoadMapComparator());
			mFragmentMap.updateRouteOnMap(roadMaps);
		} catch (Exception e) {
			Sentry.capture(e);
			e.printStackTrace();
		}
	}
}
