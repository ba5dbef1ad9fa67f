/*
 * Loads feeds through the real MIDlet and checks what appears on the map. `load` picks the feed
 * command, types a URL into its box and presses OK, after giving the local server the feed to
 * answer with. The tests cover geo-tagged RSS items, KML placemarks and line strings, and GPX
 * waypoints and tracks, turned into selectable landmarks and paths. They also check that the zoom
 * and centre fit the places, that feed errors show an alert, and that the Places list moves the
 * map to the position given in a page's `geo.position` meta tag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;


public class FeedTest extends OnTheMap {
    @Before
    public void setUp() throws Exception {
        // Every test shares one MIDlet, so the view and selection are reset to keep earlier tests
        // from leaking in.
        map.goTo(0, 0, 12, false);
        map.selected = null;
    }

    private void load(String url, String feed) throws Exception {
        if (feed != null) {
            Emu.answer(url.substring(7), 200, feed);
        }
        m.commandAction(m.feedCommand, map);
        TextBox box = Emu.shown(TextBox.class);
        box.setString(url);
        m.commandAction(m.okCommand, box);
    }

    private static String item(String title, String lat, String lon) {
        // With no latitude the item has no geo elements.
        return "<item><title>" + title + "</title><description>about " + title + "</description>"
            + (lat == null ? "" : "<geo:lat>" + lat + "</geo:lat><geo:long>" + lon + "</geo:long>") + "</item>";
    }

    @Test
    public void geoRssItemsGoOnTheMapAndAreSelectable() throws Exception {
        load("http://feeds.test/a.rss", "<?xml version=\"1.0\"?><rss xmlns:geo=\"http://www.w3.org/2003/01/geo/wgs84_pos#\">"
            + "<channel><title>T</title>" + item("A", "10", "20") + item("B", "11", "22") + "</channel></rss>");
        // Once loaded, the map is centred on the midpoint of the two places, (x0 + x1) / 2.
        int x0 = MapProjection.lonToX(20), x1 = MapProjection.lonToX(22);
        // zoomed to fit both
        Emu.waitFor(() -> map.elements.size() == 2 && map.centerX == (x0 + x1) / 2);
        Landmark a = (Landmark) map.elements.elementAt(0);
        assertEquals("A", a.title);
        assertEquals("about A", a.description);
        assertEquals(MapProjection.latToY(10), a.mapY);
        // At the chosen zoom a map unit is shrunk by 2 to the zoom, so the span between the places
        // fits on the screen.
        assertTrue((x1 - x0) / (1 << map.zoom) < map.screenWidth);
        Emu.paint();
        // 9 / 7 select with a bubble, centred
        Emu.press('9');
        assertSame(a, map.selected);
        Emu.press('9');
        assertEquals("B", map.selected.title);
        // The tolerance is one screen pixel in map units at this zoom.
        assertEquals(x1, map.centerX, 1 << map.zoom);
        Emu.press('7');
        assertSame(a, map.selected);
        Emu.paint();
        assertSame(a, map.selected);
        // Fire on the selection shows its details instead of switching to satellite
        Emu.key(Canvas.FIRE);
        Form details = Emu.shown(ReturnForm.class);
        assertEquals("A", details.getTitle());
        // Satellite mode is unchanged, since `confirm` returns false.
        assertTrue(!map.satelliteMode);
        // places across the world: the zoom fits them all
        load("http://feeds.test/w.rss", "<rss><channel>" + item("W", "0", "-170") + item("E", "0", "170") + "</channel></rss>");
        Emu.waitFor(() -> map.elements.size() == 2 && Math.abs(map.centerX - MapProjection.lonToX(0)) < 2);
        assertEquals(16, map.zoom);
    }

    @Test
    public void kmlPlacemarksAndLineString() throws Exception {
        load("http://feeds.test/b.kml", "<kml><Document><Placemark><name>P</name><description>d</description>"
            + "<LookAt><longitude>5</longitude><latitude>45</latitude></LookAt>"
            + "<LineString><coordinates>5,45,0 6,46 7,45.5</coordinates></LineString></Placemark>"
            + "<Placemark><name>Q</name><Point><coordinates>7,45.5</coordinates></Point></Placemark>"
            + "</Document></kml>");
        // The centre at longitude 6 is the midpoint of the line's 5 to 7. The path holds x, y
        // pairs, so three points fill indices 0 to 5, and -1 follows them. A coordinate with no
        // altitude, such as "6,46", is read as well.
        Emu.waitFor(() -> map.elements.size() == 2 && Math.abs(map.centerX - MapProjection.lonToX(6)) < 2);
        assertEquals("P", ((Landmark) map.elements.elementAt(0)).title);
        int[] path = map.overlayPath;
        assertEquals(MapProjection.lonToX(5), path[0]);
        assertEquals(MapProjection.latToY(45), path[1]);
        assertEquals(MapProjection.latToY(46), path[3]);
        assertEquals(MapProjection.lonToX(7), path[4]);
        assertEquals(-1, path[6]);
        Emu.paint();
    }

    @Test
    public void gpxWaypointsAndTrack() throws Exception {
        load("http://feeds.test/c.gpx", "<gpx><wpt lat=\"40\" lon=\"-3\"><name>W</name><desc>wd</desc></wpt>"
            + "<wpt lat=\"41\" lon=\"-4\"><name>V</name></wpt><trk><name>t</name><trkseg>"
            + "<trkpt lat=\"40\" lon=\"-3\"><ele>600</ele></trkpt><trkpt lat=\"41\" lon=\"-4\"></trkpt>"
            + "</trkseg></trk></gpx>");
        // The two track points give four numbers: x, y, x, y.
        Emu.waitFor(() -> map.overlayPath != null && map.overlayPath.length == 4
            && map.centerY == (MapProjection.latToY(40) + MapProjection.latToY(41)) / 2);
        Landmark w = (Landmark) map.elements.elementAt(0);
        assertEquals("W", w.title);
        assertEquals("wd", w.description);
        assertEquals(MapProjection.lonToX(-3), w.mapX);
        assertEquals(MapProjection.lonToX(-4), map.overlayPath[2]);
        assertEquals(MapProjection.latToY(41), map.overlayPath[3]);
        Emu.paint();
    }

    @Test
    public void feedErrorsAreShown() throws Exception {
        // an item without coordinates ends the parse with nothing found
        load("http://feeds.test/d.rss", "<rss><channel>" + item("N", null, null) + item("A", "1", "2") + "</channel></rss>");
        Emu.waitFor(() -> Emu.current() instanceof Alert && ((Alert) Emu.current()).getString().startsWith("No result"));
        // The item with coordinates that follows the bad one is not added either.
        assertEquals(0, map.elements.size());
        // an HTTP error
        load("http://feeds.test/e.rss", "");
        // The 404 answer replaces the empty one given to `load`.
        Emu.answer("feeds.test/e.rss", 404, "gone");
        Emu.waitFor(() -> Emu.current() instanceof Alert
            && ((Alert) Emu.current()).getString().startsWith("Error 404 while accessing the URL http://feeds.test/e.rss"));
        // a fetch that fails on the way (a redirect without its address)
        Emu.answer("feeds.test/f.rss", 302, "");
        load("http://feeds.test/f.rss", null);
        Emu.waitFor(() -> Emu.current() instanceof Alert
            && ((Alert) Emu.current()).getString().startsWith("Error -1 while accessing the URL http://feeds.test/f.rss"));
        // an error after a place keeps the places read and shows them
        load("http://feeds.test/g.rss", "<rss><channel>" + item("A", "1", "2") + item("B", "1,5", "2") + "</channel></rss>");
        Emu.waitFor(() -> Emu.current() == map && map.elements.size() == 1);
    }

    @Test
    public void placesListGoesToThePagePosition() throws Exception {
        Emu.answer("places.example/generated/google/newest_v3.rss", 200, "<rss><channel><title>x</title>"
            + "<item><title>One</title><description>first</description><link>http://pages.test/1.html</link></item>"
            + "<item><title>Two</title><description>second</description><link>http://pages.test/2.html</link></item>"
            + "</channel></rss>");
        // The page gives its position as "lat;lon" in a `geo.position` meta tag.
        Emu.answer("pages.test/2.html", 200, "<html><head>\n<meta name=\"geo.position\" content=\"-33.8568;151.2153\">\n</head></html>\n");
        // Back returns to the map
        m.commandAction(m.placesCommand, map);
        Emu.soft(Emu.shown(PlaceListScreen.class), m.backCommand);
        Emu.waitFor(() -> Emu.current() == map);
        m.commandAction(m.placesCommand, map);
        PlaceListScreen list = Emu.shown(PlaceListScreen.class);
        // The list fills in once the feed arrives.
        Emu.waitFor(() -> list.size() == 2);
        assertEquals("Two", list.getString(1));
        list.setSelectedIndex(1, true);
        list.commandAction(List.SELECT_COMMAND, list);
        Form item = Emu.shown(Form.class);
        assertEquals("Two", item.getTitle());
        // Going to the item fetches its page and moves the map to the page's position; latitude
        // -33.8568 is checked as its distance from zero after adding 33.8568.
        list.commandAction(list.gotoCommand, item);
        Emu.waitFor(() -> Math.abs(map.getLatitude() + 33.8568f) < 0.001f);
        assertEquals(151.2153f, map.getLongitude(), 0.001f);
        Emu.waitFor(() -> Emu.current() == map);
    }
}
