/* Stand-in for the phone's GPS (JSR-179): see LocationProvider. */
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {
    QualifiedCoordinates(double latitude, double longitude, float altitude) {
        super(latitude, longitude, altitude);
    }
}
