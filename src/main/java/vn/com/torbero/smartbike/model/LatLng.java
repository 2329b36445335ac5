/*
 * A device position as the server sends it, with latitude and longitude kept as strings rather
 * than numbers, plus the address found for it. Jackson fills it through the empty constructor; the
 * three-argument constructor builds a position with no address.
 */
package vn.com.torbero.smartbike.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LatLng {
    @JsonProperty("id")
    private String id;
    @JsonProperty("latitude")
    private String latitude;
    @JsonProperty("longitude")
    private String longitude;
    @JsonProperty("address")
    private String address;

    public LatLng() {
    }

    public LatLng(String id, String latitude, String longitude) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getId() {
        return id;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }
}
