/*
 * One latitude and longitude pair read from the server's JSON by Jackson; unknown keys are skipped
 * and a missing key leaves 0.
 */
package vn.com.torbero.smartbike.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Bound {
    @JsonProperty("lat")
    private double lat;
    @JsonProperty("lng")
    private double lng;

    public Bound() {
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
