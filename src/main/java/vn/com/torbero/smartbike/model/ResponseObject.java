/*
 * The base of the server's replies: the error object, which stays null when the reply has no error
 * key.
 */
package vn.com.torbero.smartbike.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseObject {
    @JsonProperty("error")
    private Error error;

    public ResponseObject() {
    }

    public Error getError() {
        return error;
    }
}
