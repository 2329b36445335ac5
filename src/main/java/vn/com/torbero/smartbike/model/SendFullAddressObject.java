/*
 * Request body carrying a list of LatLng points under the JSON key "latLngs"; the one-argument
 * constructor wraps a single point in a new list.
 */
package vn.com.torbero.smartbike.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SendFullAddressObject {
    @JsonProperty("latLngs")
    private ArrayList<LatLng> points;


    public ArrayList<LatLng> getPoints() {
        return points;
    }

    public void setPoints(ArrayList<LatLng> points) {
        this.points = points;
    }

    public String getAddress() {
        // Returns the first point's address, or null when the list is null or empty.
        return getPoints() != null && (getPoints() == null || getPoints().size() != 0) ? getPoints().get(0).getAddress() : null;
    }

    public SendFullAddressObject() {
    }

    public SendFullAddressObject(LatLng latLng) {
        // In a new object the list is always null, so a non-null point gets a fresh one-element
        // list. A null argument leaves the list null, and getAddress then returns null.
        if (latLng != null && getPoints() == null) {
            setPoints(new ArrayList<>());
            getPoints().add(latLng);
        }
    }

}
