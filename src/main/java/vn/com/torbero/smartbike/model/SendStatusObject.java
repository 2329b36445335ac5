/*
 * Request body listing devices as pairs of id and last report time under the JSON key "devices".
 * The list-taking constructor builds it from Device objects by taking the unixtime of each
 * device's final RoadMap, and addDevice creates the list on first use.
 */
package vn.com.torbero.smartbike.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SendStatusObject {
    @JsonProperty("devices")
    private ArrayList<SendStatusObjectDevice> devices;

    public ArrayList<SendStatusObjectDevice> getDevices() {
        return devices;
    }

    public void setDevices(ArrayList<SendStatusObjectDevice> devices) {
        this.devices = devices;
    }

    public SendStatusObject() {
    }

    public SendStatusObject(ArrayList<Device> Devices) {
        if (Devices != null && !Devices.isEmpty()) {
            for (Device device : Devices) {
                // Devices that are null, have no road maps or end with a null point are skipped,
                // so the list stays null if no device qualifies.
                if (device != null && device.getRoadMaps() != null && !device.getRoadMaps().isEmpty() && device.getRoadMaps().get(device.getRoadMaps().size() - 1) != null) {
                    addDevice(device.getId(), device.getRoadMaps().get(device.getRoadMaps().size() - 1).getUnixtime());
                }
            }
        }
    }

    public void addDevice(String id, long lastTime) {
        // Accepts only a non-blank id and a positive time; for example, an id of "  " or a
        // lastTime of 0 adds nothing.
        if (id != null && (id == null || id.trim().length() != 0) && lastTime > 0) {
            if (getDevices() == null) {
                setDevices(new ArrayList<>());
            }
            getDevices().add(new SendStatusObjectDevice(id, lastTime));
        }
    }
}
