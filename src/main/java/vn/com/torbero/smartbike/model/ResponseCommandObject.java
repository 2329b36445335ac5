/*
 * The reply to a device command; it adds nothing to ResponseObject, so only its error is read.
 */
package vn.com.torbero.smartbike.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseCommandObject extends ResponseObject {

    public ResponseCommandObject() {
    }
}
