/*
 * Holds one address the server found for a position. Jackson fills it through the no-argument
 * constructor and the JSON keys named on the fields; keys not listed are skipped rather than
 * failing the parse.
 */
package vn.com.torbero.smartbike.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AddressResult {
    @JsonProperty("id")
    private long id;
    @JsonProperty("latitude")
    private double latitude;
    @JsonProperty("longitude")
    private double longitude;
    @JsonProperty("address")
    private String address;

    public AddressResult() {
    }

    public long getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }
}
