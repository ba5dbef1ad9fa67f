package unnamed;

import java.util.Vector;

/**
 * Holds a feed url and a Vector of points that starts empty.
 */
public final class Route {
    public String url = "";
    public Vector points = new Vector();
    
    public Route(String title, String url) {
        this.url = url;
    }
}
