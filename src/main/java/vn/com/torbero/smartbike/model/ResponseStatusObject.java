/*
 * Jackson-mapped status reply extending ResponseObject, with its payload under "data". The device
 * and bound list getters return null, not an empty list, when that payload is missing.
 */
package vn.com.torbero.smartbike.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseStatusObject extends ResponseObject {
    @JsonProperty("data")
    private ResponseStatusObjectData data;

    public ResponseStatusObjectData getData() {
        return data;
    }

    public void setData(ResponseStatusObjectData data) {
        this.data = data;
    }

    public ArrayList<Device> getDevices() {
        return data == null ? null : data.getDevices();
    }

    public ArrayList<Bound> getBounds() {
        return data == null ? null : data.getBounds();
    }
}
