/*
 * The data of a login reply as Jackson reads it: the user's account fields, a token of the kind
 * the Api's token header carries, and the user's devices as Bike objects. There are only getters,
 * so the parse fills the object and it is read-only after that. A missing devices key leaves a
 * null list, not an empty one.
 */
package vn.com.torbero.smartbike.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseLoginObjectData {
    @JsonProperty("key")
    private int key;
    @JsonProperty("username")
    private String username;
    @JsonProperty("pushId")
    private String pushId;
    @JsonProperty("clientOs")
    private String clientOs;
    @JsonProperty("email")
    private String email;
    @JsonProperty("fullName")
    private String fullName;
    @JsonProperty("token")
    private String token;
    @JsonProperty("devices")
    private ArrayList<Bike> devices;

    public ResponseLoginObjectData() {
    }

    public int getKey() {
        return key;
    }

    public String getUsername() {
        return username;
    }

    public String getPushId() {
        return pushId;
    }

    public String getClientOs() {
        return clientOs;
    }

    public String getEmail() {
        return email;
    }

    public String getFullName() {
        return fullName;
    }

    public String getToken() {
        return token;
    }

    public ArrayList<Bike> getDevices() {
        return devices;
    }
}
