/* Stand-in for the phone's GPS (JSR-179): see LocationProvider. */
package javax.microedition.location;

public class Location {
    private final QualifiedCoordinates coordinates;
    private final float course, speed;
    private final long timestamp;

    /**
     * Package-private and filled by arguments, unlike JSR-179's protected no-argument constructor.
     */
    Location(QualifiedCoordinates coordinates, float course, float speed, long timestamp) {
        this.coordinates = coordinates;
        this.course = course;
        this.speed = speed;
        this.timestamp = timestamp;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public float getCourse() {
        return course;
    }

    public float getSpeed() {
        return speed;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
