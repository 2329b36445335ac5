/*
 * The data of a status reply: the devices' states and a list of Bound points, both read by
 * Jackson. Either list is null when its key is absent.
 */
package vn.com.torbero.smartbike.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseStatusObjectData {
    @JsonProperty("devices")
    private ArrayList<Device> devices;
    @JsonProperty("bounds")
    private ArrayList<Bound> bounds;

    public ResponseStatusObjectData() {
    }

    public ArrayList<Device> getDevices() {
        return devices;
    }

    public ArrayList<Bound> getBounds() {
        return bounds;
    }
}
