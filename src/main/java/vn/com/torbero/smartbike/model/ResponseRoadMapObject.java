/*
 * Jackson-mapped reply to a road map request, holding a "data" payload and an "error" object. The
 * getters read through to the payload and fall back to 0 for the times and count, or to null for
 * the device id and point list, when "data" is missing; the error is exposed directly.
 */
package vn.com.torbero.smartbike.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseRoadMapObject {
    @JsonProperty("data")
    private ResponseRoadMapObjectData data;
    @JsonProperty("error")
    private Error error;

    public long getStartTime() {
        return data == null ? 0 : data.getStartTime();
    }

    public long getEndTime() {
        return data == null ? 0 : data.getEndTime();
    }

    public long getLastTime() {
        return data == null ? 0 : data.getLastTime();
    }

    public String getDeviceId() {
        return data == null ? null : data.getId();
    }
    public ArrayList<RoadMap> getRoadMaps() {
        return data == null ? null : data.getRoadMaps();
    }

    public int getCount() {
        return data == null ? 0 : data.getCount();
    }

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }
}
