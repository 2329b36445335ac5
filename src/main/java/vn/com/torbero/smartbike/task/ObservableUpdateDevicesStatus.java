/*
 * Holds the one shared list of devices and their route points, filled from status replies and
 * watched through java.util.Observable. updateDevices is synchronized on the instance. It copies
 * the first non-empty reply into the list and notifies observers. Later replies are merged by
 * processDevicesRoadMaps without any notification. Each device's points are then sorted with
 * RoadMapComparator. Other tasks lock this same instance while they read the list.
 */
package vn.com.torbero.smartbike.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;
import java.util.Observer;

import vn.com.torbero.smartbike.comparator.RoadMapComparator;
import vn.com.torbero.smartbike.model.Device;
import vn.com.torbero.smartbike.model.RoadMap;

public class ObservableUpdateDevicesStatus extends Observable {
	private static final String TAG = ObservableUpdateDevicesStatus.class.getName();

	private static ObservableUpdateDevicesStatus instance = new ObservableUpdateDevicesStatus();

	private static ArrayList<Device> devices = null;

	private ObservableUpdateDevicesStatus() {
		devices = new ArrayList<Device>();
	}

	public static ObservableUpdateDevicesStatus getInstance() {
		return instance;
	}

	public ArrayList<Device> getDevices() {
		return devices;
	}
	
	/**
	 * Ids are compared after trimming both sides. Returns null for an empty list, a blank id or no
	 * match.
	 */
	public Device getDevice(String deviceId){

		if(devices == null || (devices!=null && devices.size()==0)){
			return null;
		}
		
		if(deviceId == null || (deviceId != null && deviceId.trim().length() == 0)){
			return null;
		}
		
		for(Device d:devices){
			if(d.getId().trim().equals(deviceId.trim())){
				return d;
			}
		}
		
		return null;
	}
	
	/**
	 * Each new observer gets an immediate update call with a null argument, so it can read the
	 * current devices at once.
	 */
	public void addObserver(Observer obs) {
		super.addObserver(obs);
		obs.update(this, null);
	}

	public synchronized void updateDevices(ArrayList<Device> pDevices) {
		if(pDevices == null || (pDevices!=null && pDevices.size()==0)){
			return;
		}
		
		// Observers are notified only when the list is filled for the first time
		boolean changed = devices == null || (devices!=null && devices.size()==0)?true:false;
		if(!changed) {
			processDevicesRoadMaps(pDevices);
		} else {
			// A new list is made, but the Device objects in it are shared with the reply.
			devices = new ArrayList<Device>(pDevices);
		}
		if(devices!=null && devices.size()>0){
			for (Device device : devices) {
				if (device.getRoadMaps() != null) {
					Collections.sort(device.getRoadMaps(), new RoadMapComparator());
				}
			}
		}
		
		if (changed) {
			setChanged();
			notifyObservers();
		}
	}

	private void processDevicesRoadMaps(ArrayList<Device> pDevices){
		if(devices == null || (devices!=null && devices.size()==0)){
			return;
		}
		
		if(pDevices == null || (pDevices!=null && pDevices.size()==0)){
			return;
		}
		
		for(Device device:pDevices){
			boolean found = false;
			for(Device _currDevice:devices){
				if(device.getId().trim().equals(_currDevice.getId().trim())){
					found = true;
					if(_currDevice.getRoadMaps() == null || (_currDevice.getRoadMaps()!=null && _currDevice.getRoadMaps().size()==0)){
						_currDevice.setRoadMaps(device.getRoadMaps());
					} else {
						int size = _currDevice.getRoadMaps().size();
						// last starts at the timestamp of the last stored point. Incoming points
						// older than it are dropped. With last 100, incoming 90, 100 and 120
						// append 100 and 120.
						long last = _currDevice.getRoadMaps().get(size-1).getUnixtime();
						
						// Append only points not older than the last known one
						if(device.getRoadMaps() != null) {
							for(RoadMap r:device.getRoadMaps()){
								if(r.getUnixtime() >= last){
									_currDevice.getRoadMaps().add(r);
									last = r.getUnixtime();
								}
							}
						}
					}
					if (_currDevice.getRoadMaps() != null) {
						Collections.sort(_currDevice.getRoadMaps(), new RoadMapComparator());
					}
				}
			}
			if(!found){
				// Devices not yet known are appended with their points as received.
				devices.add(device);
			}
		}
	}
	
    public synchronized void clearDevices(){
    	if(devices!=null){
    		devices.clear();
    	}
    }
}
