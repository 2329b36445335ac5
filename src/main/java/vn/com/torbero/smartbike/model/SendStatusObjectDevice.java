/*
 * One device in a status request: its id and the lastTime sent with it, written to JSON by
 * Jackson. The empty constructor is there for Jackson and leaves lastTime 0.
 */
package vn.com.torbero.smartbike.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SendStatusObjectDevice {
    @JsonProperty("id")
    private String id;
    @JsonProperty("lastTime")
    private long lastTime;

    public SendStatusObjectDevice() {
    }

    public SendStatusObjectDevice(String id, long lastTime) {
        this.id = id;
        this.lastTime = lastTime;
    }

    public String getId() {
        return id;
    }

    public long getLastTime() {
        return lastTime;
    }
}
