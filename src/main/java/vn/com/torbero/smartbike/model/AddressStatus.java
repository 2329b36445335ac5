package vn.com.torbero.smartbike.model;

/**
 * An address looked up for a position, kept in Util.addresses by device id. latLng is the
 * "longitude-latitude" key of the position the address belongs to.
 */
public class AddressStatus {
    private int status;
    private String address;
    private String latLng;

    public AddressStatus(int status, String address, String latLng) {
        this.status = status;
        this.address = address;
        this.latLng = latLng;
    }

    public int getStatus() {
        return status;
    }

    public String getAddress() {
        return address;
    }

    public String getLatLng() {
        return latLng;
    }
}
