/*
 * The body of the login request, which Jackson writes under the keys userName, password and
 * pushId. The empty constructor leaves all three null; the filled constructor is the one a login
 * call is built from.
 */
package vn.com.torbero.smartbike.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SendLoginObject {
    @JsonProperty("userName")
    private String userName;
    @JsonProperty("password")
    private String password;
    @JsonProperty("pushId")
    private String pushId;

    public SendLoginObject() {
    }

    public SendLoginObject(String userName, String password, String pushId) {
        this.userName = userName;
        this.password = password;
        this.pushId = pushId;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getPushId() {
        return pushId;
    }
}
