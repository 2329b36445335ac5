/*
 * Jackson-mapped reply holding a list of AddressResult entries under the JSON key "latLngs", with
 * shortcut getters for the first entry. Each shortcut returns a fallback instead of failing when
 * the list is null or empty: -1 for id, latitude and longitude, and "" for the address.
 */
package vn.com.torbero.smartbike.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseFullAddressObject {
    @JsonProperty("latLngs")
    private ArrayList<AddressResult> results;

    public ArrayList<AddressResult> getResults() {
        return results;
    }

    public void setResults(ArrayList<AddressResult> results) {
        this.results = results;
    }

    /**
     * Only index 0 is read; any later results are reachable only through getResults.
     */
    public long getFirstObjectId() {
        return getResults() != null && getResults().size() > 0 ? getResults().get(0).getId() : -1;
    }

    public double getFirstObjectLatitude() {
        return getResults() != null && getResults().size() > 0 ? getResults().get(0).getLatitude() : -1;
    }

    public double getFirstObjectLongitude() {
        return getResults() != null && getResults().size() > 0 ? getResults().get(0).getLongitude() : -1;
    }

    public String getFirstObjectAddress() {
        return getResults() != null && getResults().size() > 0 ? getResults().get(0).getAddress() : "";
    }
}
