/*
 * Jackson-mapped record of one tracked device: its id, name, SIM, pass key, last time and list of
 * RoadMap points. JSON fields not declared here are ignored on read. Two static helpers sit beside
 * the data: one strips HTML down to plain text, and one turns a RoadMap status code into a
 * localized label.
 */
package vn.com.torbero.smartbike.model;

import android.content.Context;
import android.text.Html;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

import vn.com.torbero.smartbike.R;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Device {
    @JsonProperty("id")
    private String id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("sim")
    private String sim;
    /**
     * Bound to the lower-case JSON key "passkey" while the Java name uses a capital K, so the key
     * string, not the field name, decides what is read.
     */
    @JsonProperty("passkey")
    private int passKey;
    @JsonProperty("lastTime")
    private long lastTime;
    /**
     * Holds the device's points as RoadMap objects; SendStatusObject reads the last element's
     * unixtime as the device's latest report time, so the order of this list matters to that
     * caller.
     */
    @JsonProperty("roadmaps")
    private ArrayList<RoadMap> roadMaps;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSim() {
        return sim;
    }

    public void setSim(String sim) {
        this.sim = sim;
    }

    public int getPassKey() {
        return passKey;
    }

    public void setPassKey(int passKey) {
        this.passKey = passKey;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public ArrayList<RoadMap> getRoadMaps() {
        return roadMaps;
    }

    public void setRoadMaps(ArrayList<RoadMap> roadMaps) {
        this.roadMaps = roadMaps;
    }

    /**
     * Parses the input as HTML and returns only its text, so tags are dropped and entities such as
     * "&amp;" come back as "&".
     */
    public static String escapeHtml(String string) {
        return Html.fromHtml(string).toString();
    }

    /**
     * The cases are the RoadMap.STATUS_* constants. Any other status, including negative values,
     * yields an empty string rather than an error.
     */
    public static String getStatusText(Context context, int status) {
        // Each case resolves an Android string resource through the given Context, so the label
        // follows the app's current language; the Context must be non-null whenever the status
        // matches a case.
        switch (status) {
            case RoadMap.STATUS_NA:
                return context.getString(R.string.state_na);
            case RoadMap.STATUS_PARKING:
                return context.getString(R.string.state_parking);
            case RoadMap.STATUS_STOP:
                return context.getString(R.string.state_stop);
            case RoadMap.STATUS_DRIVING:
                return context.getString(R.string.state_driving);
            case RoadMap.STATUS_EXCESS:
                return context.getString(R.string.state_excess);
            case RoadMap.STATUS_LOST_GPS:
                return context.getString(R.string.state_lost_gps);
            case RoadMap.STATUS_LOST_GSM:
                return context.getString(R.string.state_lost_gsm);
        }

        return "";
    }
}
