package vn.com.torbero.smartbike.task;

import java.util.Observable;

/**
 * Tells its observers that GetDevicesStatusTask has refilled the devices.
 */
public class ObseverGetDeviceStatus extends Observable {
    private static final ObseverGetDeviceStatus INSTANCE = new ObseverGetDeviceStatus();

    public static ObseverGetDeviceStatus getInstance() {
        return INSTANCE;
    }

    public void update() {
        setChanged();
        notifyObservers();
    }
}
