package vn.com.torbero.smartbike.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import vn.com.torbero.smartbike.model.Device;
import vn.com.torbero.smartbike.model.RoadMap;

/**
 * Timer task that takes one point per device on each run, so repeated runs replay each device's
 * queued points in time order.
 */
public class GetDevicesStatusTask extends TimerTask {
	private final String TAG = getClass().getSimpleName();

	public static Map<String, RoadMap> currDeviceList = new HashMap<String, RoadMap>();

	@Override
	public void run() {
		// The map is cleared, refilled and observers are notified while holding the devices' lock,
		// so a status reply is not merged into the devices while their points are taken.
		synchronized (ObservableUpdateDevicesStatus.getInstance()) {
			currDeviceList.clear();
			ArrayList<Device> devices = ObservableUpdateDevicesStatus.getInstance().getDevices();
			if (devices != null) {
				for (Device device : devices) {
					if(device.getRoadMaps() == null || device.getRoadMaps().size() <= 0){
						continue;
					}
					
					// Keep the last point, otherwise consume the oldest one
					RoadMap roadMap;
					if (device.getRoadMaps().size() == 1) {
						roadMap = device.getRoadMaps().get(0);
					} else {
						// Removing shrinks the device's queue, so the next run picks the following
						// point.
						roadMap = device.getRoadMaps().remove(0);
					}
					roadMap.setDeviceId(device.getId());
					roadMap.setName(device.getName());
					
					currDeviceList.put(device.getId(), roadMap);	
				}
			}
			ObseverGetDeviceStatus.getInstance().update();
		}
	}

	public static Map<String, RoadMap> getCurrentDeviceAsMap() {
		return currDeviceList;
	}
	
	public static ArrayList<RoadMap> getCurrentDeviceAsList() {
		try {
			return new ArrayList<RoadMap>(currDeviceList.values());
		} catch (Exception e) {
		}
		return new ArrayList<RoadMap>();
	}

	public static void clearDevices() {
		currDeviceList.clear();
	}
}
