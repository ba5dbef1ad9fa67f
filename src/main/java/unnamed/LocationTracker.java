/*
 * Polls the device location provider on its own thread about once a second, keeps the latest fix,
 * and hands it to the map whenever both a map and a fix are present. Polling starts as soon as the
 * tracker is built.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.location.Coordinates;
import javax.microedition.location.Location;
import javax.microedition.location.LocationProvider;

import net.landspurg.mapMain;

public final class LocationTracker implements Runnable
{
    public Coordinates coordinates = null;
    public Location location = null;
    public mapMain map = null;
    public volatile boolean running = true;
    public Alert alert;
    /** the one thread that polls; an older one ends when it wakes */
    private volatile Thread poller;

    public LocationTracker(final Display display, final MapProjection projection)
    {
    	(poller = new Thread(this)).start();
    }

    /**
     * A map set after a fix has arrived gets that fix immediately instead of waiting for the next
     * poll.
     */
    public final void setMap(final mapMain map)
    {
        this.map = map;
        if(coordinates != null)
            pushFix(coordinates, location);
    }

    /**
     * The loop sees the flag only between polls, so a thread blocked in getLocation finishes that
     * call first.
     */
    public final void stop()
    {
        running = false;
    }
    
    private void pushFix(final Coordinates coordinates, final Location location)
    {
    	if (map != null && location != null)
    	    map.updateLocation(coordinates.getLongitude(), coordinates.getLatitude(), coordinates.getAltitude(), location.getCourse(), location.getSpeed(), location.getTimestamp(), true);
    }
   
    /**
     * The new thread replaces poller, so an older thread that wakes after a stop and restart exits
     * instead of polling alongside it.
     */
    public final void restart()
    {
        if (!this.running)
        {
            running = true;
            (poller = new Thread(this)).start();
        }
    }
            
    public final void run()
    {
        try 
        {
            final LocationProvider provider = LocationProvider.getInstance(null);
            if(ImageLoader.verbose)
                System.out.println("LocationProvider: " + provider);
            while (this.running && poller == Thread.currentThread())
            {
                // Blocks for up to 360 seconds waiting for a fix.
                this.location = provider.getLocation(360);
                
                if(ImageLoader.verbose)
                    System.out.println("Location: " + location);
                
                // A null location keeps the previous coordinates, and pushFix then sends nothing.
                if(location != null)
                    this.coordinates = location.getQualifiedCoordinates();
                
                pushFix(coordinates, location);
                Thread.sleep(1000L);
            }
        } catch (final Exception ex) 
        {
            ex.printStackTrace();
            if(alert != null)
                alert.setString("ERROR while fetching location...Reason:" + ex.toString());
        }
    }
}
