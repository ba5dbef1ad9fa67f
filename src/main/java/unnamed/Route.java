package unnamed;

import java.util.Vector;

/**
 * Holds a name and a Vector of points that starts empty.
 */
public final class Route {
    public String name = "";
    public Vector points = new Vector();
    
    public Route(String lat, String lon) {
        this.name = lon;
    }
}
