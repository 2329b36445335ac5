/*
 * Jackson-mapped login reply that extends ResponseObject and keeps its payload under the JSON key
 * "data". Every getter reads through to that payload and, when "data" was absent or null, returns
 * a fallback rather than throwing: -1 for the key and null for each other field, including the
 * device list.
 */
package vn.com.torbero.smartbike.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseLoginObject extends ResponseObject {
    @JsonProperty("data")
    private ResponseLoginObjectData data;

    public int getKey() {
        return data == null ? -1 : data.getKey();
    }
    public String getUsername() {
        return data == null ? null : data.getUsername();
    }
    public String getPushId() {
        return data == null ? null : data.getPushId();
    }
    public String getClientOs() {
        return data == null ? null : data.getClientOs();
    }
    public String getEmail() {
        return data == null ? null : data.getEmail();
    }
    public String getFullName() {
        return data == null ? null : data.getFullName();
    }
    public String getToken() {
        return data == null ? null : data.getToken();
    }
    public ArrayList<Bike> getDevices() {
        return data == null ? null : data.getDevices();
    }
}
