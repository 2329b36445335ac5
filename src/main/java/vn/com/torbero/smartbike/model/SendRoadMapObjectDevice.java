/*
 * Asks for one device's route in a time window. Each constructor chains to the shorter one, so any
 * field it takes no value for keeps 0 or null. id, lastTime and count have setters, so the same
 * object can be changed before it is written to JSON again.
 */
package vn.com.torbero.smartbike.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SendRoadMapObjectDevice {
    @JsonProperty("id")
    private String id;
    @JsonProperty("startTime")
    private long startTime;
    @JsonProperty("endTime")
    private long endTime;
    @JsonProperty("lastTime")
    private long lastTime;
    @JsonProperty("count")
    private int count;

    public SendRoadMapObjectDevice() {
    }

    public SendRoadMapObjectDevice(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public SendRoadMapObjectDevice(String id, long startTime, long endTime) {
        this(startTime, endTime);
        this.id = id;
    }

    /**
     * Example: ("a", 10, 20, 15, 3) goes through (id, 10, 20) and then (10, 20), and finally sets
     * lastTime 15 and count 3.
     */
    public SendRoadMapObjectDevice(String id, long startTime, long endTime, long lastTime, int count) {
        this(id, startTime, endTime);
        this.lastTime = lastTime;
        this.count = count;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
