/* Stand-in for the phone's GPS (JSR-179): see LocationProvider. */
package javax.microedition.location;

public class Coordinates {
    private final double latitude, longitude;
    private final float altitude;

    /**
     * Takes any values, unlike JSR-179, which rejects out-of-range coordinates.
     */
    Coordinates(double latitude, double longitude, float altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAltitude() {
        return altitude;
    }
}
