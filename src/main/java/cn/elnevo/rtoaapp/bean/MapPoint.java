/*
 * Plain holder for a pair of coordinates and an address string, each with a getter and setter.
 */
package cn.elnevo.rtoaapp.bean;

/**
 * A location fix from LocationUtil: coordinates and the address found for them.
 */
public class MapPoint {
    /**
     * Both coordinates default to 0.0, so an unset point reads as 0.0, 0.0 and can't be told apart
     * from a real fix at that spot.
     */
    private double latitude;
    private double longitude;
    private String address;

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
