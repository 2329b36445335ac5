/*
 * One reported point on a device's route, read from JSON and shown on a map as a cluster item. The
 * server supplies coordinates as strings, a Unix time, a status and sensor values. Display state
 * such as the first/last point flags, a colour index and a checked flag is set in the app.
 * getPosition converts the string coordinates for the map library, and copyFrom overwrites this
 * point with another's values.
 */
package vn.com.torbero.smartbike.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.maps.android.clustering.ClusterItem;

import vn.com.torbero.smartbike.util.NumericUtil;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RoadMap implements ClusterItem {
    /**
     * Status codes run consecutively from 0 to 6; Device.getStatusText maps each one to a label
     * and gives an empty string for any value outside this range.
     */
    public static final int STATUS_NA = 0x0000;
    public static final int STATUS_PARKING = 0x0001;
    public static final int STATUS_STOP = 0x0002;
    public static final int STATUS_DRIVING = 0x0003;
    public static final int STATUS_EXCESS = 0x0004;
    public static final int STATUS_LOST_GPS = 0x0005;
    public static final int STATUS_LOST_GSM = 0x0006;

    public static final int DOOR_CLOSE = 0;
    public static final int DOOR_OPEN = 1;

    public static final int ENGINE_OFF = 0;
    public static final int ENGINE_ON = 1;

    /**
     * Coordinates arrive as strings and stay strings here; they become numbers only when
     * getPosition runs.
     */
    @JsonProperty("latitude")
    private String latitude;
    @JsonProperty("longitude")
    private String longitude;
    @JsonProperty("unixtime")
    private long unixtime;
    @JsonProperty("onoff")
    private int onOff;
    @JsonProperty("velocity")
    private int velocity;
    @JsonProperty("fuel")
    private int fuel;
    @JsonProperty("angle")
    private int angle;
    @JsonProperty("datetime")
    private String dateTime;
    @JsonProperty("desc")
    private String desc;
    @JsonProperty("duration")
    private String duration;
    @JsonProperty("status")
    private int status;//STATUS_NA = 0; STATUS_PARKING = 1;
    /**
     * Never read from or written to JSON, so a caller has to set it; copyFrom carries it across.
     */
    @JsonIgnore
    private String deviceId;
    /**
     * Has no explicit JSON key, but with a public getter and setter Jackson's default detection
     * still maps it as "name"; getTitle returns it as the map marker title.
     */
    private String name;

    private boolean isFirstPoint;
    private boolean isLastPoint;
    /**
     * isSpecialLocation and routeIconColorIndex default to false and 0. They are the only two
     * fields copyFrom leaves untouched, so a point keeps its own values for them after copying.
     */
    private boolean isSpecialLocation = false;

    private int routeIconColorIndex = 0;
    private boolean checked;

    @Override
    public String getTitle() {
        return name;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public long getUnixtime() {
        return unixtime;
    }

    public void setUnixtime(long unixtime) {
        this.unixtime = unixtime;
    }

    public int getOnOff() {
        return onOff;
    }

    public void setOnOff(int onOff) {
        this.onOff = onOff;
    }

    public int getVelocity() {
        return velocity;
    }

    public void setVelocity(int velocity) {
        this.velocity = velocity;
    }

    public int getFuel() {
        return fuel;
    }

    public void setFuel(int fuel) {
        this.fuel = fuel;
    }

    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isFirstPoint() {
        return isFirstPoint;
    }

    public void setFirstPoint(boolean firstPoint) {
        isFirstPoint = firstPoint;
    }

    public boolean isLastPoint() {
        return isLastPoint;
    }

    public void setLastPoint(boolean lastPoint) {
        isLastPoint = lastPoint;
    }

    public boolean isSpecialLocation() {
        return isSpecialLocation;
    }

    public void setSpecialLocation(boolean specialLocation) {
        isSpecialLocation = specialLocation;
    }

    public int getRouteIconColorIndex() {
        return routeIconColorIndex;
    }

    public void setRouteIconColorIndex(int routeIconColorIndex) {
        this.routeIconColorIndex = routeIconColorIndex;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public com.google.android.gms.maps.model.LatLng getPosition() {
        return new com.google.android.gms.maps.model.LatLng(NumericUtil.toDouble(getLatitude()), NumericUtil.toDouble(getLongitude()));
    }

    @Override
    public String getSnippet() {
        // An empty string rather than null is returned, so cluster markers show no snippet text.
        return "";
    }

    public void copyFrom(RoadMap r) {
        // A null source leaves every field of this point as it was.
        if (r == null)
            return;

        setLatitude(r.getLatitude());
        setLongitude(r.getLongitude());
        setUnixtime(r.getUnixtime());
        setOnOff(r.getOnOff());
        setVelocity(r.getVelocity());
        setFuel(r.getFuel());
        setAngle(r.getAngle());
        setDateTime(r.getDateTime());
        setDesc(r.getDesc());
        setDuration(r.getDuration());
        setStatus(r.getStatus());
        setDeviceId(r.getDeviceId());
        setName(r.getName());

        // The flags are copied too, so this point takes over the source's first, last and checked
        // markings.
        setFirstPoint(r.isFirstPoint());
        setLastPoint(r.isLastPoint());
        setChecked(r.isChecked());
    }
}
