/*
 * Request body for a road map query that nests a SendRoadMapObjectDevice under the JSON key
 * "device" and forwards its fields. Getters give null or 0 when no device is set, and setters do
 * nothing in that case. An object made with the empty constructor therefore needs setDevice before
 * setId, setLastTime or setCount take effect. Start and end times can be given only through the
 * constructors.
 */
package vn.com.torbero.smartbike.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SendRoadMapObject {
    @JsonProperty("device")
    private SendRoadMapObjectDevice device;

    public String getId() {
        return getDevice() == null ? null : getDevice().getId();
    }

    public long getStartTime() {
        return getDevice() == null ? 0 : getDevice().getStartTime();
    }

    public long getEndTime() {
        return getDevice() == null ? 0 : getDevice().getEndTime();
    }

    public long getLastTime() {
        return getDevice() == null ? 0 : getDevice().getLastTime();
    }

    public SendRoadMapObjectDevice getDevice() {
        return device;
    }

    public void setDevice(SendRoadMapObjectDevice device) {
        this.device = device;
    }

    public void setId(String id) {
        if (getDevice() != null) {
            getDevice().setId(id);
        }
    }

    public void setLastTime(long lastTime) {
        if (getDevice() != null) {
            getDevice().setLastTime(lastTime);
        }
    }

    public void setCount(int count) {
        if (getDevice() != null) {
            getDevice().setCount(count);
        }
    }

    public SendRoadMapObject() {
    }

    /**
     * Each constructor hands its arguments to the matching SendRoadMapObjectDevice constructor.
     */
    public SendRoadMapObject(long startTime, long endTime) {
        setDevice(new SendRoadMapObjectDevice(startTime, endTime));
    }

    public SendRoadMapObject(String id, long startTime, long endTime) {
        setDevice(new SendRoadMapObjectDevice(id, startTime, endTime));
    }

    public SendRoadMapObject(String id, long startTime, long endTime, long lastTime, int count) {
        setDevice(new SendRoadMapObjectDevice(id, startTime, endTime, lastTime, count));
    }
}
