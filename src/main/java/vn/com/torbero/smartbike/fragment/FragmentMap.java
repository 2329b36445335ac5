/*
 * Shows tracked devices and their recorded routes on a Google map, and turns a chosen time range
 * into a route request or a downloaded PDF report. In device mode, status notices from the shared
 * ObseverGetDeviceStatus observable redraw the selected devices through a ClusterManager and
 * DevicesRender, moving the camera onto them once per focus request. Picking a time option
 * switches to route mode: setupMapForRoute rewires the map listeners to a second ClusterManager,
 * LoadRoadMapsTask fetches points and hands them back to showRouteOnMap, and in "recent" mode a
 * Timer runs UpdateLatestRoadMapTask, whose results are merged by updateRouteOnMap(List). The mode
 * field, the map-ready and setup flags and the static current device are shared by these paths and
 * gate what each one may do.
 */
package vn.com.torbero.smartbike.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.ClusterManager;

import io.sentry.Sentry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import vn.com.torbero.smartbike.MainActivity;
import vn.com.torbero.smartbike.MainApplication;
import vn.com.torbero.smartbike.R;
import vn.com.torbero.smartbike.common.Constants;
import vn.com.torbero.smartbike.model.Bike;
import vn.com.torbero.smartbike.model.RoadMap;
import vn.com.torbero.smartbike.model.SendRoadMapObject;
import vn.com.torbero.smartbike.task.GetDevicesStatusTask;
import vn.com.torbero.smartbike.task.LoadRoadMapsTask;
import vn.com.torbero.smartbike.task.ObseverGetDeviceStatus;
import vn.com.torbero.smartbike.task.UpdateLatestRoadMapTask;
import vn.com.torbero.smartbike.tracking.DevicesRender;
import vn.com.torbero.smartbike.tracking.RouteRender;
import vn.com.torbero.smartbike.util.Api;
import vn.com.torbero.smartbike.util.DateTimeUtil;
import vn.com.torbero.smartbike.util.NetworkUtil;
import vn.com.torbero.smartbike.util.PrefUtil;
import vn.com.torbero.smartbike.util.Util;
import vn.com.torbero.smartbike.widget.SpinnerTextView;

public class FragmentMap extends Fragment
		implements LocationListener, OnClickListener, Observer, OnMapReadyCallback {

	/**
	 * Log tag; it is the class's fully qualified name.
	 */
	private static final String TAG = FragmentMap.class.getName();

	/**
	 * Intent extra key holding the device id array that onCreate reads from the host activity's
	 * intent when there is not exactly one bike.
	 */
	public static final String EXTRA_DEVICE_IDS = "vn.com.torbero.smartbike.extras.devices_ids";

	/**
	 * Map modes stored in mMapMode; only device mode lets observer notices redraw devices, and
	 * only route mode lets route updates merge.
	 */
	public static final int MAP_MODE_SHOW_DEVICE = 0; // default mode
	public static final int MAP_MODE_SHOW_ROUTE = 1;

	/**
	 * Zoom used when focusing a single device and the upper bound for the zoom chosen by fitting a
	 * route's bounds.
	 */
	private static final int MAX_AUTO_ZOOM = 17;
	/**
	 * Zoom of the starting camera, set together with a fixed centre by setUpMap and
	 * setupMapForRoute.
	 */
	public static final float INIT_ZOOM_LEVEL = 5f;

	private GoogleMap mGoogleMap;
	private String[] mIds;
	private ClusterManager<RoadMap> mClusterManager, mClusterManagerForRoute;
	private DevicesRender<RoadMap> mDevicesRender;
	private RouteRender<RoadMap> mRouteRenderForRoute;
	/**
	 * Route points in time order as last loaded or merged; the final entry carries the last-point
	 * mark.
	 */
	private ArrayList<RoadMap> mCurrentRoadMaps = new ArrayList<>();
	private LocationManager mLocationManager;
	/**
	 * Static, so every instance of this fragment shares it; set by showDevicesOnMap from the first
	 * id and required before a route can load or its timer can start.
	 */
	private static RoadMap mCurrentDevice;
	/**
	 * Device id and time range of the latest route request, reused by the live-update timer and by
	 * the merge step for ids and names.
	 */
	private SendRoadMapObject mSendRoadMapObject = null;

	private OnMapTouchListener mOnMapTouchListener;

	/**
	 * Kept as fields so a second tap does not open a duplicate while one is showing, and so
	 * onDestroy can cancel them.
	 */
	private Dialog mDialogTimeOption = null;
	private Dialog mTimeOptionCustomDialog = null;
	/**
	 * One-shot permission to move the camera to the devices; it is cleared after one move and by
	 * any tap on the map, so later refreshes leave the user's view alone.
	 */
	private boolean mIsFocusToDevice = true;
	/**
	 * True only after setUpMap has wired the device cluster manager; updateDevices does nothing
	 * while it is false.
	 */
	private boolean mIsSetupMapForDeviceSuccess = false;

	@BindView(R.id.tv_route)
	TextView mTvRoute;
	@BindView(R.id.tv_report)
	TextView mTvReport;

	/**
	 * True when the route was requested with equal begin and end times, which is the "recent"
	 * option; it enables the five-second refresh timer.
	 */
	private boolean mIsUpdateRouteRealTime = false;
	/**
	 * Set by onMapReady; display returns early until the map has been delivered.
	 */
	private boolean mIsMapReady = false;
	private Timer mUpdateRouteTimer;
	/**
	 * Set once a route has been drawn; showDevicesOnMap then clears the map so the route's
	 * polyline does not stay under the device markers.
	 */
	private boolean mIsShowingRoute = false;
	private int mMapMode = MAP_MODE_SHOW_DEVICE;

	/**
	 * @return the mMapMode
	 */
	public int getMapMode() {
		return mMapMode;
	}

	/**
	 * @param mapMode
	 *            the mMapMode to set
	 */
	public void setMapMode(int mapMode) {
		// Entering route mode drops the device setup flag, so observer updates stop redrawing
		// devices and showDevicesOnMap must rebuild the device wiring on the way back.
		this.mMapMode = mapMode;
		if (this.mMapMode == MAP_MODE_SHOW_ROUTE) {
			mIsSetupMapForDeviceSuccess = false;
		}
	}

	/**
	 * Lets a caller ask for the next device refresh to move the camera onto the devices again.
	 */
	public void setFocusToDevices(boolean isFocusToDevice) {
		this.mIsFocusToDevice = isFocusToDevice;
	}

	public GoogleMap getMap() {
		return mGoogleMap;
	}

	public TextView getRouteButton() {
		return this.mTvRoute;
	}

	public void setOnMapTouchListener(OnMapTouchListener onMapTouchListener) {
		this.mOnMapTouchListener = onMapTouchListener;
	}

	/**
	 * Returns the live list, not a copy, so callers see and can change the route points held here.
	 */
	public ArrayList<RoadMap> getList() {
		return mCurrentRoadMaps;
	}

	/**
	 * Returns {width, height} of the map view in pixels, which are 0 before layout, or null if the
	 * child map fragment or its view is missing and the lookup throws.
	 */
	public int[] getMapSize() {
		int[] size = new int[2];
		try {
			SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
					.findFragmentById(R.id.frg_mapview);
			View mapView = mapFragment.getView();
			size[0] = mapView.getWidth();
			size[1] = mapView.getHeight();
			return size;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Creates a new device ClusterManager and DevicesRender on each call and points the map's
	 * camera-idle and marker-click events at it, replacing any route wiring. Returns false when
	 * the map has not been delivered yet, which is the normal case before onMapReady.
	 */
	private boolean setUpMap() {
		Log.e(TAG, "set map");
		if (mGoogleMap == null) {
			Log.e(TAG, "mMap is null");
			return false;
		}
		// latitude 16, longitude 106 is roughly the center of Vietnam
		getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(16, 106), INIT_ZOOM_LEVEL));
		mClusterManager = new ClusterManager<>(getActivity(), getMap());
		mDevicesRender = new DevicesRender<RoadMap>(this, getActivity(), getMap(), mClusterManager);

		mClusterManager.setRenderer(mDevicesRender);
		// The cluster manager must get camera-idle events to recluster markers when the zoom
		// changes.
		getMap().setOnCameraIdleListener(mClusterManager);
		getMap().setOnMarkerClickListener(mClusterManager);

		getMap().setOnMapClickListener(new OnMapClickListener() {

			@Override
			public void onMapClick(LatLng latLng) {
				// A tap on the map counts as the user taking control, so later refreshes do not
				// pull the camera back.
				mIsFocusToDevice = false;
				if (mOnMapTouchListener != null) {
					mOnMapTouchListener.onMapTouchListener();
				}
			}
		});
		return true;
	}

	/**
	 * Switches the map's listeners to a separate route ClusterManager and RouteRender. If no map
	 * is held yet it only requests one asynchronously and returns false, since the map arrives
	 * later through onMapReady.
	 */
	private boolean setupMapForRoute() {
		if (getMap() == null) {
			// Looks the map fragment up in the activity's fragment manager, unlike onCreateView,
			// which tries the child manager first.
			SupportMapFragment mapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager()
					.findFragmentById(R.id.frg_mapview);
			mapFragment.getMapAsync(this);
		}
		// getMapAsync delivers through onMapReady, so the map is still null right after the
		// request when it was null before.
		if (getMap() == null) {
			return false;
		}

		getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(16, 106), INIT_ZOOM_LEVEL));
		mClusterManagerForRoute = new ClusterManager<>(getActivity(), getMap());
		mRouteRenderForRoute = new RouteRender<RoadMap>(getActivity(), getMap(), mClusterManagerForRoute);

		mClusterManagerForRoute.setRenderer(mRouteRenderForRoute);
		// From here camera-idle and marker-click events go to the route cluster manager; the
		// device cluster manager no longer reclusters until setUpMap runs again.
		getMap().setOnCameraIdleListener(mClusterManagerForRoute);
		getMap().setOnMarkerClickListener(mClusterManagerForRoute);
		getMap().setOnMapClickListener(new OnMapClickListener() {

			@Override
			public void onMapClick(LatLng latLng) {
				if (mOnMapTouchListener != null) {
					mOnMapTouchListener.onMapTouchListener();
				}
			}
		});
		// Turning rotation off keeps the map north-up while a route is shown.
		mGoogleMap.getUiSettings().setRotateGesturesEnabled(false);
		return true;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Any map delivery, even one asked for by setupMapForRoute, rewires the map for devices
		// through setUpMap.
		mGoogleMap = googleMap;
		mIsMapReady = true;
		mIsSetupMapForDeviceSuccess = setUpMap();
	}

	/**
	 * Cancels open dialogs and the route timer before the fragment goes away, so no dialog or
	 * timer task keeps running for it.
	 */
	@Override
	public void onDestroy() {
		if (mDialogTimeOption != null && mDialogTimeOption.isShowing())
			mDialogTimeOption.cancel();

		if (mTimeOptionCustomDialog != null && mTimeOptionCustomDialog.isShowing())
			mTimeOptionCustomDialog.cancel();

		stopDisplay();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With exactly one bike the selected bike's id is used; otherwise the ids come from the
		// intent extra and may be null, in which case showDevicesOnMap returns at once.
		if (Constants.bikes != null && Constants.bikes.size() == 1) {
			mIds = new String[] { Bike.getSelectedBike().getIdWithOutPrefix() };
		} else {
			mIds = getActivity().getIntent().getStringArrayExtra(EXTRA_DEVICE_IDS);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_maps, container, false);
		ButterKnife.bind(this, v);
		// Both buttons route through this fragment's onClick, which switches on the view id.
		mTvRoute.setOnClickListener(this);
		mTvReport.setOnClickListener(this);
		// Usually false here because the map is not ready yet; onMapReady sets the flag then, as
		// showDevicesOnMap does.
		mIsSetupMapForDeviceSuccess = setUpMap();
		// Stores the first device as mCurrentDevice and tries to draw; drawing waits for
		// mIsMapReady, and later observer updates redraw once the map is ready.
		showDevicesOnMap(mIds);

		// The map fragment is looked for in the child fragment manager first, then in the
		// activity's manager.
		Fragment f = getChildFragmentManager().findFragmentById(R.id.frg_mapview);
		if (f != null) {
			SupportMapFragment supportMapFragment = ((SupportMapFragment) f);
			supportMapFragment.getMapAsync(this);
		} else {
			SupportMapFragment supportMapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager()
					.findFragmentById(R.id.frg_mapview);
			if (supportMapFragment != null)
				supportMapFragment.getMapAsync(this);
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Tells listeners of ACTION_ACTIVITY_PAUSE that the screen is active again (extra false);
		// onPause sends true.
		Intent intent = new Intent();
		intent.setAction(Constants.ACTION_ACTIVITY_PAUSE);
		intent.putExtra(Constants.ACTION_ACTIVITY_PAUSE, false);
		getActivity().sendBroadcast(intent);
		// Registers for status notices only when a network connection exists at resume time.
		if (NetworkUtil.hasNetworkConnection(getActivity().getApplicationContext())) {
			ObseverGetDeviceStatus.getInstance().addObserver(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Intent intent = new Intent();
		intent.setAction(Constants.ACTION_ACTIVITY_PAUSE);
		intent.putExtra(Constants.ACTION_ACTIVITY_PAUSE, true);
		getActivity().sendBroadcast(intent);
		// Removing an observer that was never added is a no-op for java.util.Observable, so this
		// is unconditional.
		ObseverGetDeviceStatus.getInstance().deleteObserver(this);
	}

	/**
	 * Only logs; location updates do not change the map here.
	 */
	@Override
	public void onLocationChanged(Location location) {
		Log.e(TAG, "onLocationChanged");
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Route opens the preset time options; Report opens the custom dialog with report options once
	 * external storage writing is granted.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_route:
			showRouteTimeOptionsPopup();
			break;
		case R.id.tv_report:
			// Without the permission it only asks for it and opens nothing; the user taps Report
			// again after granting.
			if (!((MainActivity) getActivity()).isWritableStorageGranted()) {
				((MainActivity) getActivity()).requestPermissions(
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						MainActivity.PERMISSION_REQUEST_WRITE_STORAGE_EXTERNAL);
			} else {
				showRouteTimeOptionCustomPopup(true);
			}
			break;
		}
	}

	/**
	 * Called by the status observable, possibly off the main thread, so the work is posted to the
	 * UI thread; in route mode notices are ignored.
	 */
	@Override
	public void update(Observable o, final Object arg) {
		if (getMapMode() == MAP_MODE_SHOW_DEVICE) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Log.i(TAG, "update device");
					updateDevices(mIds);
				}
			});
		}
	}

	/**
	 * Redraws the given devices without marker animation; it does nothing until setUpMap has
	 * succeeded for device mode.
	 */
	public void updateDevices(final String[] ids) {
		if (!mIsSetupMapForDeviceSuccess) {
			return;
		}
		// Static flag read by DevicesRender; periodic refreshes turn animation off, and
		// showDevicesOnMap turns it back on for an explicit show.
		DevicesRender.SHOULD_ANIMATE = false;
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				display(ids);
			}
		});
	}


	/**
	 * Rebuilds the route layer from mCurrentRoadMaps: one polyline through every point in list
	 * order, plus one cluster item per point. It expects mClusterManagerForRoute to exist, which
	 * setupMapForRoute provides.
	 */
	public void updateRouteOnMap() {
		if (mCurrentRoadMaps == null || mCurrentRoadMaps.size() == 0) {
			return;
		}

		if (mClusterManagerForRoute != null) {
			mClusterManagerForRoute.clearItems();
		}

		// Colour and width come from resources; geodesic false joins points with straight screen
		// segments.
		final PolylineOptions polylineOptions = new PolylineOptions();
		polylineOptions.color(getResources().getColor(R.color.color_route));
		polylineOptions.width(getResources().getDimension(R.dimen.width_route_line));
		polylineOptions.geodesic(false);
		for (int i = 0; i < mCurrentRoadMaps.size(); i++) {
			RoadMap r = mCurrentRoadMaps.get(i);
			polylineOptions.add(r.getPosition());
			mClusterManagerForRoute.addItem(r);
		}

		mIsShowingRoute = true;
		// Adding the polyline and clustering touch the map, so they run on the UI thread even when
		// this is reached from a timer callback.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getMap().addPolyline(polylineOptions);
				mClusterManagerForRoute.cluster();
			}
		});
	}

	/**
	 * Redraws device markers for the ids and, when focus is pending, moves the camera. It starts a
	 * thread that only posts back to the UI thread, so all map work happens there.
	 */
	private void display(final String[] ids) {
		if (!mIsMapReady) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						// Remembers the ids so later observer updates redraw the same set.
						mIds = ids;
						Map<String, RoadMap> devices = GetDevicesStatusTask.getCurrentDeviceAsMap();

						// Returns before the old markers are cleared, so with no ids or no device
						// status the previous markers stay.
						if (ids == null || ids.length == 0 || devices == null || devices.size() == 0) {
							return;
						}

						final LatLngBounds.Builder builder = new LatLngBounds.Builder();
						// Ends as the last id found in the status map; ids with no status are
						// skipped.
						RoadMap device = null;

						if (mClusterManager != null) {
							mClusterManager.clearItems();
						}
						for (String id : ids) {
							RoadMap found = devices.get(id);
							if (found != null) {
								builder.include(found.getPosition());
								if (mClusterManager != null) {
									mClusterManager.addItem(found);
								}
								device = found;
							}
						}

						// Nothing is clustered or focused when none of the ids had a status entry.
						if (device == null || device.getPosition() == null) {
							return;
						}

						if (mClusterManager != null) {
							mClusterManager.cluster();
						}

						// One device: zoom to it at MAX_AUTO_ZOOM. Several devices: fit them plus
						// two saved corner points in one bounds.
						if (ids.length == 1) {
							LatLng latlng = device.getPosition();
							// The device whose info window is open, or null when there is no
							// renderer or no open window.
							RoadMap infoWindowDevice = (mDevicesRender == null
									|| mDevicesRender.getDeviceInfoWindow() == null) ? null
											: mDevicesRender.getDeviceInfoWindow();

							if (infoWindowDevice != null
									&& infoWindowDevice.getDeviceId().equals(device.getDeviceId())) {
								int[] paddings = getResources().getIntArray(R.array.top_infowindow_padding);
								// Moves the target north by a padding converted to degrees at zoom
								// 17, so an open info window above the marker stays on screen; a
								// padding of 256 gives 256 / 2^17 ≈ 0.00195 degrees.
								latlng = new LatLng(latlng.latitude + paddings[0] / Math.pow(2, MAX_AUTO_ZOOM),
										latlng.longitude);
							}

							CameraUpdate action = CameraUpdateFactory.newLatLngZoom(latlng, MAX_AUTO_ZOOM);
							// The camera moves only once per focus request, then the flag is
							// cleared.
							if (mIsFocusToDevice) {
								getMap().animateCamera(action);
								mIsFocusToDevice = false;
							}

						} else {
							double lat, lng;
							// Two saved points in "lat,lng" form widen the bounds, e.g. "10.7,
							// 106.6" splits into 10.7 and 106.6 after trimming.
							String latlng1 = PrefUtil.getString(PrefUtil.PREF_BOUND_LATLNG_1, null);
							String latlng2 = PrefUtil.getString(PrefUtil.PREF_BOUND_LATLNG_2, null);
							if (latlng1 != null && !latlng1.isEmpty() && latlng2 != null && !latlng2.isEmpty()) {
								String[] splits1 = latlng1.split(",");
								String[] splits2 = latlng2.split(",");

								// Each saved value needs at least two comma-separated parts;
								// otherwise only the device positions are fitted.
								if (splits1 != null && splits1.length > 1 && splits2 != null && splits2.length > 1) {
									lat = Double.parseDouble(splits1[0].trim());
									lng = Double.parseDouble(splits1[1].trim());

									builder.include(new LatLng(lat, lng));

									lat = Double.parseDouble(splits2[0].trim());
									lng = Double.parseDouble(splits2[1].trim());

									builder.include(new LatLng(lat, lng));
								}
							}
							// The bounds move waits for the map to finish loading, when its size
							// is known; 40 px keeps markers off the edges.
							if (getMap() != null) {
								getMap().setOnMapLoadedCallback(new OnMapLoadedCallback() {

									@Override
									public void onMapLoaded() {
										if (mIsFocusToDevice) {
											getMap().animateCamera(
													CameraUpdateFactory.newLatLngBounds(builder.build(), 40));
											mIsFocusToDevice = false;
										}
									}
								});
							}
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Switches back to device mode and draws the given devices. It rebuilds the device wiring when
	 * needed, clears the items of both modes and records the first id's device as mCurrentDevice
	 * for later route requests.
	 */
	public void showDevicesOnMap(String[] ids) {
		if (ids == null) {
			return;
		}
		
		// Tries setUpMap up to two times while it has not succeeded; it still fails while the map
		// has not been delivered.
		for(int i = 0; !mIsSetupMapForDeviceSuccess && i <2; i++){
			mIsSetupMapForDeviceSuccess = setUpMap();
		}
		
		setMapMode(MAP_MODE_SHOW_DEVICE);

		if (mClusterManagerForRoute != null) {
			mClusterManagerForRoute.clearItems();
		}

		if (mClusterManager != null) {
			mClusterManager.clearItems();
		}

		// getMap().clear() removes all markers and polylines, dropping a drawn route before the
		// devices are redrawn.
		if (mIsUpdateRouteRealTime || mIsShowingRoute) {
			getMap().clear();
		}

		Map<String, RoadMap> currentDevices = GetDevicesStatusTask.getCurrentDeviceAsMap();
		// Only the first id becomes the current device, so routes are loaded for that device
		// alone.
		if (ids != null && ids.length > 0 && currentDevices != null && !currentDevices.isEmpty()) {
			mCurrentDevice = currentDevices.get(ids[0]);
		}

		// An explicit show allows marker animation on API 11 and above; updateDevices turns it off
		// for routine refreshes.
		DevicesRender.SHOULD_ANIMATE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
		display(ids);
	}

	public void showRouteButton(boolean show) {
		// Animates only on a real change of visibility, so repeated calls with the same value do
		// nothing.
		if (show && mTvRoute.getVisibility() != View.VISIBLE) {
			mTvRoute.setVisibility(View.VISIBLE);
			mTvRoute.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_show));
		} else if (!show && mTvRoute.getVisibility() == View.VISIBLE) {
			// The hide animation starts before the view is set invisible.
			mTvRoute.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_hide));
			mTvRoute.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Same pattern as showRouteButton with mirrored slide directions.
	 */
	public void showReportButton(boolean show) {
		if (show && mTvReport.getVisibility() != View.VISIBLE) {
			mTvReport.setVisibility(View.VISIBLE);
			mTvReport.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_show));
		} else if (!show && mTvReport.getVisibility() == View.VISIBLE) {
			mTvReport.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_hide));
			mTvReport.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Preset route ranges: recent, today so far, the last three calendar days, or custom. Each
	 * preset loads the route before switching to route mode.
	 */
	private void showRouteTimeOptionsPopup() {
		if (mDialogTimeOption != null && mDialogTimeOption.isShowing()) {
			return;
		}
		mDialogTimeOption = new Dialog(getActivity());
		mDialogTimeOption.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialogTimeOption.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		// A tap outside closes the popup without loading anything.
		mDialogTimeOption.setCanceledOnTouchOutside(true);
		mDialogTimeOption.setContentView(R.layout.popup_route_options);

		// TIME OPTIONS
		TextView btnRecent, btnOneDay, btnThreeDay, btnCustom;
		btnRecent = (TextView) mDialogTimeOption.findViewById(R.id.tv_option_recent);
		btnOneDay = (TextView) mDialogTimeOption.findViewById(R.id.tv_option_one_day);
		btnThreeDay = (TextView) mDialogTimeOption.findViewById(R.id.tv_option_three_day);
		btnCustom = (TextView) mDialogTimeOption.findViewById(R.id.tv_option_custom);

		btnRecent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Equal begin and end times mark a live route, which turns on the five-second
				// refresh timer in startUpdateRouteTimer.
				long currentTime = DateTimeUtil.getTime();
				loadRouteFromServer(currentTime, currentTime);
				setMapMode(MAP_MODE_SHOW_ROUTE);
				mDialogTimeOption.dismiss();
			}
		});

		btnOneDay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Begin is local midnight of the current day and end is now, both sent as seconds.
				Calendar nowCal = Calendar.getInstance();
				Calendar toCal = Calendar.getInstance();
				toCal.setTimeInMillis(DateTimeUtil.getTimeNoLimited());
				nowCal.setTimeInMillis(toCal.getTimeInMillis());
				nowCal.set(Calendar.HOUR_OF_DAY, 0);
				nowCal.set(Calendar.MINUTE, 0);
				nowCal.set(Calendar.SECOND, 0);
				// Millisecond values are divided by 1000 because the request takes Unix seconds.
				loadRouteFromServer(nowCal.getTimeInMillis() / 1000, toCal.getTimeInMillis() / 1000);
				setMapMode(MAP_MODE_SHOW_ROUTE);
				mDialogTimeOption.dismiss();
			}
		});
		btnThreeDay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar nowCal = Calendar.getInstance();
				Calendar toCal = Calendar.getInstance();
				toCal.setTimeInMillis(DateTimeUtil.getTimeNoLimited());
				nowCal.setTimeInMillis(toCal.getTimeInMillis());

				nowCal.set(Calendar.HOUR_OF_DAY, 0);
				nowCal.set(Calendar.MINUTE, 0);
				nowCal.set(Calendar.SECOND, 0);
				// Midnight today minus two days, so the range covers today and the two days before
				// it.
				nowCal.add(Calendar.DATE, -2);
				loadRouteFromServer(nowCal.getTimeInMillis() / 1000, toCal.getTimeInMillis() / 1000);
				setMapMode(MAP_MODE_SHOW_ROUTE);
				mDialogTimeOption.dismiss();
			}
		});
		btnCustom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the custom dialog in route mode, without the report options.
				showRouteTimeOptionCustomPopup(false);
				mDialogTimeOption.dismiss();
			}
		});
		mDialogTimeOption.show();
	}

	/**
	 * Builds a dialog to pick a start and end date and time. With isShowReportOption it also picks
	 * a report type and sort, downloads a PDF report and opens it; otherwise it loads the route
	 * for the chosen range.
	 */
	public void showRouteTimeOptionCustomPopup(final boolean isShowReportOption) {
		if (mTimeOptionCustomDialog != null && mTimeOptionCustomDialog.isShowing()) {
			return;
		}
		mTimeOptionCustomDialog = new Dialog(getActivity());
		mTimeOptionCustomDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mTimeOptionCustomDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		mTimeOptionCustomDialog.setCanceledOnTouchOutside(true);
		mTimeOptionCustomDialog.setContentView(R.layout.popup_route_options_custom);

		final Calendar fromDate = Calendar.getInstance();
		// The two Calendars are independent copies; the pickers change them in place and the
		// submit handler reads them.
		final Calendar toDate = (Calendar) fromDate.clone();
		// Start defaults to one hour ago; Calendar is lenient, so at 00:30 the hour becomes -1 and
		// the start rolls to 23:30 of the day before.
		fromDate.set(Calendar.HOUR_OF_DAY, fromDate.get(Calendar.HOUR_OF_DAY) - 1);

		TextView btnView = (TextView) mTimeOptionCustomDialog.findViewById(R.id.btn_view);
		TextView tvTitle = (TextView) mTimeOptionCustomDialog.findViewById(R.id.tv_title);
		final TextView tvFromTime = ((TextView) mTimeOptionCustomDialog.findViewById(R.id.tv_time_from_value));
		final TextView tvToTime = ((TextView) mTimeOptionCustomDialog.findViewById(R.id.tv_time_to_value));
		final TextView tvFromDate = ((TextView) mTimeOptionCustomDialog.findViewById(R.id.tv_date_from_value));
		final TextView tvToDate = ((TextView) mTimeOptionCustomDialog.findViewById(R.id.tv_date_to_value));

		// Time labels use "HH:mm" and date labels "dd-MM-yyyy"; the report request sends the date
		// labels' text as its range.
		tvFromTime.setText(DateTimeUtil.toDateTime(fromDate.getTimeInMillis(), "HH:mm"));
		tvToTime.setText(DateTimeUtil.toDateTime(toDate.getTimeInMillis(), "HH:mm"));

		tvFromDate.setText(DateTimeUtil.toDateTime(fromDate.getTimeInMillis(), "dd-MM-yyyy"));
		tvToDate.setText(DateTimeUtil.toDateTime(toDate.getTimeInMillis(), "dd-MM-yyyy"));

		// The pickers are created once per dialog; each click handler resets them to the
		// Calendar's current value before showing.
		final TimePickerDialog timePickerFrom = new TimePickerDialog(getActivity(),
				new OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						// Only hour and minute change; seconds and milliseconds stay from the
						// moment the dialog opened.
						fromDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
						fromDate.set(Calendar.MINUTE, minute);
						tvFromTime.setText(DateTimeUtil.toDateTime(fromDate.getTimeInMillis(), "HH:mm"));
					}
				}, fromDate.get(Calendar.HOUR_OF_DAY), fromDate.get(Calendar.MINUTE), true);

		final TimePickerDialog timePickerTo = new TimePickerDialog(getActivity(),
				new OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						toDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
						toDate.set(Calendar.MINUTE, minute);
						tvToTime.setText(DateTimeUtil.toDateTime(toDate.getTimeInMillis(), "HH:mm"));
					}
				}, toDate.get(Calendar.HOUR_OF_DAY), toDate.get(Calendar.MINUTE), true);

		final DatePickerDialog datePickerFrom = new DatePickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Only year, month and day change; the chosen time of day stays.
						fromDate.set(year, monthOfYear, dayOfMonth);
						tvFromDate.setText(DateTimeUtil.toDateTime(fromDate.getTimeInMillis(), "dd-MM-yyyy"));
					}
				}, fromDate.get(Calendar.YEAR), fromDate.get(Calendar.MONTH), fromDate.get(Calendar.DAY_OF_MONTH));

		final DatePickerDialog datePickerTo = new DatePickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						toDate.set(year, monthOfYear, dayOfMonth);
						tvToDate.setText(DateTimeUtil.toDateTime(toDate.getTimeInMillis(), "dd-MM-yyyy"));
					}
				}, toDate.get(Calendar.YEAR), toDate.get(Calendar.MONTH), toDate.get(Calendar.DAY_OF_MONTH));

		// CHOOSE FROM TIME
		tvFromTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pickers show the current value rather than the value they were built with.
				timePickerFrom.updateTime(fromDate.get(Calendar.HOUR_OF_DAY), fromDate.get(Calendar.MINUTE));
				timePickerFrom.show();
			}
		});

		// CHOOSE TO TIME
		tvToTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				timePickerTo.updateTime(toDate.get(Calendar.HOUR_OF_DAY), toDate.get(Calendar.MINUTE));
				timePickerTo.show();
			}
		});

		// CHOOSE FROM DATE
		tvFromDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				datePickerFrom.updateDate(fromDate.get(Calendar.YEAR), fromDate.get(Calendar.MONTH),
						fromDate.get(Calendar.DAY_OF_MONTH));
				datePickerFrom.show();
			}
		});

		// CHOOSE TO DATE
		tvToDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				datePickerTo.updateDate(toDate.get(Calendar.YEAR), toDate.get(Calendar.MONTH),
						toDate.get(Calendar.DAY_OF_MONTH));
				datePickerTo.show();
			}
		});

		// REPORT
		final String[] reportCodeTypes = getResources().getStringArray(R.array.report_types_code);
		final String[] reportSorts = getResources().getStringArray(R.array.report_sort_code);

		LinearLayout reportOptionsLayout = (LinearLayout) mTimeOptionCustomDialog
				.findViewById(R.id.layout_report_options);
		final SpinnerTextView reportTypeSpinner = (SpinnerTextView) mTimeOptionCustomDialog
				.findViewById(R.id.sp_report_type_value);
		final SpinnerTextView reportSortSpinner = (SpinnerTextView) mTimeOptionCustomDialog
				.findViewById(R.id.sp_report_sort_value);

		// INVISIBLE keeps the report options' space in the layout when they are hidden.
		if (isShowReportOption) {
			tvTitle.setText(getString(R.string.title_report));
			reportOptionsLayout.setVisibility(View.VISIBLE);
		} else {
			tvTitle.setText(getString(R.string.title_time_custom));
			reportOptionsLayout.setVisibility(View.INVISIBLE);
		}

		// SUBMIT
		btnView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isShowReportOption) {
					((MainActivity) getActivity()).showProgressDialog("", true);

					// The selected position indexes the code array directly.
					final String reportType = reportCodeTypes[reportTypeSpinner.getSelectedItemPosition()];
					String sortType = reportSorts[reportSortSpinner.getSelectedItemPosition()];
					String fromTime = tvFromDate.getText().toString();
					String toTime = tvToDate.getText().toString();

					// Joins all ids with commas, e.g. {"A","B","C"} becomes "A,B,C"; with no ids
					// the string is empty.
					StringBuilder imeiBuilder = new StringBuilder();
					if (mIds != null && mIds.length > 0) {
						imeiBuilder.append(mIds[0]);
						for (int i = 1, len = mIds.length; i < len; ++i) {
							imeiBuilder.append(",").append(mIds[i]);
						}
					}

					// Report requests go through their own HTTP client from MainApplication.
					Retrofit retrofit = MainApplication.getRetrofit(MainApplication.getSafeHttpClientForReport());
					Api api = retrofit.create(Api.class);
					Call<ResponseBody> call = api.getReport(reportType, imeiBuilder.toString(), fromTime, toTime,
							sortType);
					// The response body is written to a file and opened as a PDF; failures go
					// through onFailure, which hides the progress dialog and shows its message.
					call.enqueue(new Callback<ResponseBody>() {
						@Override
						public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
							// A screen left meanwhile gets no report.
							if (getActivity() == null) {
								return;
							}
							((MainActivity) getActivity()).dismissDialogProgrees();
							// A null response or any status other than 200 is reported as a
							// request error.
							if (response == null || response.code() != 200) {
								onFailure(call, new Throwable(getString(R.string.alert_request_error)));
								return;
							}

							// The activity, there when the answer came, opens the viewer; a null
							// here skips it.
							WeakReference<Activity> weak = new WeakReference<Activity>(getActivity());
							// Declared outside the try so the finally block can close whichever
							// streams were opened.
							InputStream is = null;
							OutputStream output = null;
							File f = null;

							try {
								// Uses the external storage root, which is why the Report button
								// asks for write permission first.
								File sdCard = Environment.getExternalStorageDirectory();

								File dir = new File(sdCard, Constants.REPORT_FOLDER);

								// Uses the report folder when it is created now or already exists;
								// otherwise the file goes straight under the storage root.
								String extraFolder = dir.mkdir() || dir.isDirectory() ? Constants.REPORT_FOLDER + "/" : "";

								// File name is the current time as "ddMMyyyy_HHmm", an underscore
								// and the upper-cased report type.
								String name = DateTimeUtil.toDateTime(DateTimeUtil.getTimeNoLimited(),
										"ddMMyyyy_HHmm") + "_" + reportType.toUpperCase();
								f = new File(sdCard, extraFolder + name);

								try {
									// A file that cannot be opened for writing ends the flow with
									// the create-file error.
									output = new FileOutputStream(f);
								} catch (IOException e) {
									onFailure(call, new Throwable(
											getString(R.string.alert_error_create_file_message)));
									return;
								}

								is = response.body().byteStream();

								try {
									// Copies the body in 1024-byte chunks; the loop stops when
									// read returns 0 or -1 at end of stream.
									byte data[] = new byte[1024];
									int count;
									while ((count = is.read(data)) > 0) {
										output.write(data, 0, count);
									}

								} catch (IOException e) {
									onFailure(call, new Throwable(
											getString(R.string.alert_error_write_file_message)));
									return;
								}

								Intent intent = null;
								try {
									// Skips opening the viewer when the activity is no longer
									// there.
									if (weak.get() == null) {
										return;
									}
									intent = new Intent();
									intent.setAction(Intent.ACTION_VIEW);
									// Opened as a new task with CLEAR_TOP.
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TOP);
									// The file is shared through a FileProvider whose authority is
									// the package name plus ".provider"; the MIME type is
									// application/pdf.
									intent.setDataAndType(
											FileProvider.getUriForFile(getContext(),
													getContext().getApplicationContext().getPackageName()
															+ ".provider",
													f),
											"application/pdf");
									// Grants the viewer read access to the content URI.
									intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									weak.get().startActivity(intent);
								} catch (ActivityNotFoundException ex) {
									// Raised when no installed app can view PDF files.
									onFailure(call, new Throwable("Không có ứng dụng đọc PDF"));
								}

								return;
							} catch (Exception ex) {
								// Any other error while saving or opening becomes a general
								// request error.
								Log.i("Report", String.valueOf(ex));
								onFailure(call, new Throwable(getString(R.string.alert_request_error)));
								return;
							} finally {
								// The finally block runs on every return above; close errors are
								// ignored so one failing close does not stop the other.
								try {
									if (is != null)
										is.close();
								} catch (IOException ex) {
								}
								try {
									if (output != null) {
										// Flushes before closing so buffered data reaches the
										// file.
										output.flush();
										output.close();
									}
								} catch (IOException ex) {
								}
							}
						}

						@Override
						public void onFailure(Call<ResponseBody> call, Throwable t) {
							// Nothing is shown when the fragment has left its activity.
							if (getActivity() == null) {
								return;
							}
							((MainActivity) getActivity()).dismissDialogProgrees();
							// Failures with no message only hide the progress dialog.
							if (t == null || t.getMessage() == null || t.getMessage().isEmpty()) {
								return;
							}
							// A failure with a message is also sent to Sentry with the message
							// attached.
							Sentry.getContext().addExtra("Fail message", t.getMessage());
							Sentry.capture("Get Report Failure");
							((MainActivity) getActivity()).showAlertDialogPositive("", t.getMessage(), null);
						}
					});

				} else {
					// Custom route range in seconds; the two times are normally unequal, so no
					// live timer starts.
					loadRouteFromServer(fromDate.getTimeInMillis() / 1000, toDate.getTimeInMillis() / 1000);
					setMapMode(MAP_MODE_SHOW_ROUTE);
				}
				// The dialog is dismissed right after submit; the report continues in the
				// background.
				mTimeOptionCustomDialog.dismiss();
			}
		});
		mTimeOptionCustomDialog.show();
	}

	/**
	 * Draws a freshly loaded route: marks the last point, clears the device layer and all map
	 * overlays, fits the camera to every point, draws the route and starts the live timer when
	 * needed. The list must be an ArrayList because it is cast and kept.
	 */
	public void showRouteOnMap(List<RoadMap> result) {
		// An empty result only shows a toast and keeps whatever is on the map.
		if (result == null || result.size() == 0) {
			Util.showLongToast(getActivity(), getString(R.string.toast_have_no_point));
			return;
		}
		Log.e("route", "onRouteReceived " + result.size());
		mCurrentRoadMaps = (ArrayList<RoadMap>) result;

		// The last point is flagged so the renderer can draw it as the end of the route.
		mCurrentRoadMaps.get(mCurrentRoadMaps.size() - 1).setLastPoint(true);

		if (mClusterManager != null) {
			mClusterManager.clearItems();
		}

		// Removes device markers and any older polyline before the new route is drawn.
		getMap().clear();

		final LatLngBounds.Builder builder = new LatLngBounds.Builder();

		// Locks the list while its points build the bounds.
		synchronized (mCurrentRoadMaps) {
			for (RoadMap device : mCurrentRoadMaps) {
				builder.include(device.getPosition());
			}
		}

		// Padding equals the end icon's width, so markers at the edge of the bounds are not cut
		// off.
		int pointSize = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			pointSize = getResources().getDrawable(R.drawable.ic_route_end, getActivity().getTheme())
					.getIntrinsicWidth();
		else
			pointSize = getResources().getDrawable(R.drawable.ic_route_end).getIntrinsicWidth();
		// moveCamera with bounds needs the map laid out and sized.
		getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), pointSize));

		CameraPosition currentPosition = getMap().getCameraPosition();
		// A route with one point or very close points fits at a very high zoom, so the zoom is
		// capped at 17 around the same centre.
		if (currentPosition.zoom > MAX_AUTO_ZOOM) {
			CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(currentPosition.target, MAX_AUTO_ZOOM);
			getMap().moveCamera(zoom);
		}
		updateRouteOnMap();

		// Starts a timer only in live mode; for fixed ranges it only stops any old timer.
		startUpdateRouteTimer();
	}

	/**
	 * Prepares the map for route mode and starts an async load of points for mCurrentDevice
	 * between the two times, in seconds.
	 */
	private void loadRouteFromServer(long beginTime, long endTime) {
		// When the map is not yet available no request is made and the screen stays as it was.
		if (!setupMapForRoute()) {
			return;
		}

		getMap().clear();
		// Equal times mean live mode; startUpdateRouteTimer reads this after the route arrives.
		mIsUpdateRouteRealTime = beginTime == endTime;

		// Requires mCurrentDevice, which showDevicesOnMap sets from the first id; before that no
		// route is loaded. It is static, so it is shared by every instance of this fragment.
		if (mCurrentDevice == null) {
			return;
		}
		mSendRoadMapObject = new SendRoadMapObject(mCurrentDevice.getDeviceId(), beginTime, endTime);

		// Loads only when the request object names a device.
		if (mSendRoadMapObject != null && mSendRoadMapObject.getDevice() != null) {
			// LoadRoadMapsTask gets this fragment and the request object for the load.
			new LoadRoadMapsTask(FragmentMap.this, FragmentMap.this.mSendRoadMapObject).execute();
		}
	}

	/**
	 * Merges new route points from the live timer. Only points newer than the last held point are
	 * appended, in result order, and the route is redrawn only when the list grew. Leaving route
	 * mode stops the timer instead.
	 */
	public void updateRouteOnMap(List<RoadMap> result) {
		if (getMapMode() != MAP_MODE_SHOW_ROUTE) {
			stopUpdateRouteTimer();
			return;
		}
		// An empty batch changes nothing and keeps the timer running.
		if (result == null || result.isEmpty()) {
			return;
		}
		Log.v(TAG, "update route on map");
		int former_size = 0;
		// With no points yet, the batch becomes the route as it is.
		if (mCurrentRoadMaps == null || mCurrentRoadMaps.size() == 0) {
			mCurrentRoadMaps = (ArrayList<RoadMap>) result;
		} else {
			former_size = mCurrentRoadMaps.size();
			RoadMap lastFormerRoadMap = mCurrentRoadMaps.get(mCurrentRoadMaps.size() - 1);

			// The old end loses its last-point flag; the new end gets it below.
			lastFormerRoadMap.setLastPoint(false);

			long lasttime = lastFormerRoadMap.getUnixtime();

			// Keeps only strictly increasing times: after a last time of 100, times 90, 100, 105,
			// 103, 110 add 105 and 110.
			for (RoadMap device : result) {
				if (device.getUnixtime() > lasttime) {
					mCurrentRoadMaps.add(device);
					lasttime = device.getUnixtime();
				}
			}
		}

		if (mCurrentRoadMaps != null && mCurrentRoadMaps.size() > 0) {
			mCurrentRoadMaps.get(mCurrentRoadMaps.size() - 1).setLastPoint(true);

			// Each point gets a colour index; it moves to the next colour after each engine-off
			// point, so segments between stops differ in colour.
			int iconColorsLen = Constants.ROUTE_COLORS.length;
			int currentIconColorIndex = 0;

			for (RoadMap r : mCurrentRoadMaps) {
				// Points take the request's id when it is non-empty, so markers know which device
				// they belong to.
				if (mSendRoadMapObject.getId() != null && !mSendRoadMapObject.getId().isEmpty()) {
					r.setDeviceId(mSendRoadMapObject.getId());
				}

				// Name comes from MainApplication's id-to-name map and is null when the id is
				// missing there.
				r.setName(MainApplication.getDevicesNameByDevicesIdMap().get(mSendRoadMapObject.getId()));
				r.setRouteIconColorIndex(currentIconColorIndex);
				// With three colours, an engine-off point at index 2 sends later points back to 0,
				// with no increment for that point.
				if (r.getOnOff() == RoadMap.ENGINE_OFF) {
					// wrap around to the first color after the last one
					if (currentIconColorIndex == iconColorsLen - 1) {
						currentIconColorIndex = 0;
						continue;
					}
					++currentIconColorIndex;
				}
			}
		}

		// Equal size means no new points, so the polyline and markers are not rebuilt.
		if (mCurrentRoadMaps.size() != former_size) {
			updateRouteOnMap();
		}
	}

	/**
	 * Restarts the live refresh for the current request. stopDisplay runs first so at most one
	 * timer is held.
	 */
	private void startUpdateRouteTimer() {
		stopDisplay();
		if (mCurrentDevice == null) {
			return;
		}

		if (mIsUpdateRouteRealTime) {
			mUpdateRouteTimer = new Timer();
			// First run at once, then every 5000 ms; UpdateLatestRoadMapTask gets this fragment
			// and the latest request object.
			mUpdateRouteTimer.schedule(new UpdateLatestRoadMapTask(FragmentMap.this, mSendRoadMapObject), 0, 5000);
		}
	}

	/**
	 * Cancels and purges the timer but keeps the reference; stopDisplay also sets it to null.
	 */
	private void stopUpdateRouteTimer() {
		if (mUpdateRouteTimer == null) {
			return;
		}

		mUpdateRouteTimer.purge();
		mUpdateRouteTimer.cancel();
	}

	/**
	 * Cancels any route refresh timer and drops it; onDestroy and startUpdateRouteTimer call this.
	 */
	public void stopDisplay() {
		if (mUpdateRouteTimer != null) {
			mUpdateRouteTimer.cancel();
			mUpdateRouteTimer.purge();
			mUpdateRouteTimer = null;
		}
	}

	/**
	 * Callback for a tap on the map in either mode, set through setOnMapTouchListener.
	 */
	public interface OnMapTouchListener {
		public void onMapTouchListener();
	}

}
