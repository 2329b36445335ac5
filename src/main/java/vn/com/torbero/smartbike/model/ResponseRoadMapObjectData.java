/*
 * One device's route as the server returns it: the device id, the time window, the lastTime and
 * count fields that SendRoadMapObjectDevice also carries, and the RoadMap points. Times are longs
 * as the server sends them; a missing roadmaps key leaves the list null.
 */
package vn.com.torbero.smartbike.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseRoadMapObjectData {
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
    @JsonProperty("roadmaps")
    private ArrayList<RoadMap> roadMaps;

    public ResponseRoadMapObjectData() {
    }

    public String getId() {
        return id;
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

    public int getCount() {
        return count;
    }

    public ArrayList<RoadMap> getRoadMaps() {
        return roadMaps;
    }
}
