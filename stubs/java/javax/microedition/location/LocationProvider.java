/*
 * Stand-in for the phone's GPS (JSR-179 javax.microedition.location), which no served package
 * implements: only the members the map viewer calls. Each getLocation call gives the next fix of
 * a track file (lines "lat lon alt course speed"), looping; its path is the system property
 * "location.track", stubs/track.txt by default.
 */
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationProvider {
    private final List<String> fixes = new ArrayList<String>();
    private int next = 0;

    private LocationProvider(String path) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(path));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().length() > 0 && !line.startsWith("#")) {
                    fixes.add(line.trim());
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Criteria is ignored and null is never returned, unlike JSR-179.
     */
    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        String path = System.getProperty("location.track", "stubs/track.txt");
        try {
            return new LocationProvider(path);
        } catch (IOException e) {
            throw new LocationException("no track file " + path);
        }
    }

    /**
     * Timeout is ignored here; JSR-179 rejects 0 and values below -1.
     */
    public synchronized Location getLocation(int timeout) throws LocationException, InterruptedException {
        if (fixes.isEmpty()) {
            throw new LocationException("empty track");
        }
        String[] f = fixes.get(next++ % fixes.size()).split("\\s+");
        QualifiedCoordinates c = new QualifiedCoordinates(Double.parseDouble(f[0]), Double.parseDouble(f[1]),
                Float.parseFloat(f[2]));
        return new Location(c, Float.parseFloat(f[3]), Float.parseFloat(f[4]), System.currentTimeMillis());
    }
}
