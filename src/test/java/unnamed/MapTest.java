/*
 * Checks the map screen's start, keys, pointer drag, imagery sources and goto command through the
 * Emu driver, on the map and m shared through OnTheMap. setUp puts every test back at 2.35, 48.85
 * on zoom 10 with Google tiles and no selection or overlays. The pan amounts and tile indexes
 * below depend on that starting view.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;


public class MapTest extends OnTheMap {
    @Before
    public void setUp() throws Exception {
        map.clearOverlays();
        map.selected = null;
        map.goTo(2.35f, 48.85f, 10, false);
        MapProjection.setUsingGoogle(true);
    }

    @Test
    public void startShowsTheMapAndAsksForItsTiles() throws Exception {
        Emu.waitFor(() -> Emu.current() == map);
        // the start view (zoom 16, 256 px tiles) comes from the map tile server
        Emu.waitFor(() -> Emu.requested("http://mt.google.com/mt?v=w2.11&x=0&y=0&zoom=16"));
        // Both the 0,0 and the 1,1 tile of zoom 16 must be requested, so the start view spans more
        // than one tile each way.
        Emu.waitFor(() -> Emu.requested("http://mt.google.com/mt?v=w2.11&x=1&y=1&zoom=16"));
        java.util.Vector shown = Emu.commands(map);
        for (javax.microedition.lcdui.Command c : new javax.microedition.lcdui.Command[] {m.gotoCommand, m.feedCommand,
            m.placesCommand, m.landmarksCommand, m.gpsCommand, m.locationCommand, m.logCommand, m.aboutCommand,
            m.recommendCommand, m.exitCommand}) {
            assertTrue(c.getLabel(), shown.contains(c));
        }
    }

    @Test
    public void logShowsTheInfoLogInsteadOfTheMapUntilOk() throws Exception {
        ImageLoader.appendInfo("log line\n");
        Emu.menu(m.logCommand);
        Emu.onEvents(() -> { });
        assertTrue(Emu.current() == ImageLoader.infoAlert && !map.isShown());
        assertTrue(ImageLoader.infoAlert.getString().contains("log line"));
        Emu.soft(ImageLoader.infoAlert, javax.microedition.lcdui.Alert.DISMISS_COMMAND);
        Emu.waitFor(() -> Emu.current() == map && map.isShown());
    }

    @Test
    public void keysPanAndZoom() throws Exception {
        int x = map.centerX;
        Emu.key(Canvas.RIGHT);
        // A right key moves 20 screen pixels, and map units are pixels times 2^zoom, so at zoom 10
        // centerX grows by 20 × 1024 = 20480.
        assertEquals(x + 20 * (1 << 10), map.centerX);
        // '1' raises the zoom number from 10 to 11; by the 2^zoom scale above, a larger number
        // shows more ground per pixel.
        Emu.press('1');
        assertEquals(11, map.zoom);
        // zoom in is a preview until Fire
        Emu.press('3');
        Emu.press('3');
        assertEquals(11, map.zoom);
        assertTrue(map.zoomPreview);
        Emu.key(Canvas.FIRE);
        assertEquals(9, map.zoom);
        assertFalse(map.zoomPreview);
        // dragging moves the map with the pointer
        x = map.centerX;
        Emu.onEvents(() -> map.pointerPressed(100, 100));
        Emu.onEvents(() -> map.pointerDragged(90, 100));
        // Dragging 10 px left moves the centre 10 px right, which at zoom 9 is 10 × 512 = 5120
        // units.
        assertEquals(x + 10 * (1 << 9), map.centerX);
        // the zoom stays within 0..17
        map.goTo(0, 0, 17, false);
        Emu.press('u');
        assertEquals(17, map.zoom);
    }

    @Test
    public void imageryLayersAskTheirServers() throws Exception {
        Emu.press(' ');
        assertTrue(map.satelliteMode);
        Emu.paint();
        // Space switches to satellite, whose tiles come from kh.google.com; '0' then moves to
        // VirtualEarth, where satellite gives hybrid h tiles and a second space gives road r
        // tiles.
        Emu.waitFor(() -> Emu.requested("kh.google.com/kh?v=5&t=t"));
        Emu.press('0');
        assertFalse(MapProjection.isUsingGoogle());
        Emu.paint();
        Emu.waitFor(() -> Emu.requested(".ortho.tiles.virtualearth.net/tiles/h"));
        Emu.press(' ');
        Emu.paint();
        Emu.waitFor(() -> Emu.requested(".ortho.tiles.virtualearth.net/tiles/r"));
        // high density: 128 px crops of the 256 px tiles through the tile proxy
        MapProjection.setHighDensityTiles(true);
        try {
            map.goTo(2.35f, 48.85f, 12, false);
            // This second '0' switches back to Google, so the proxy URL wraps an mt.google.com
            // tile; its '&' is sent as %26 so it stays inside the url parameter rather than
            // splitting the query.
            Emu.press('0');
            Emu.paint();
            Emu.waitFor(() -> Emu.requested("tileproxy.example/convert.php?in=png&out=png&offx="));
            Emu.waitFor(() -> Emu.requested("sizex=128&sizey=128&url=http://mt.google.com/mt?v=w2.11%26x="));
        } finally {
            // Resetting in finally keeps high density from leaking into later tests even when a
            // wait fails.
            MapProjection.setHighDensityTiles(false);
        }
    }

    @Test
    public void extendedMenuKeys() throws Exception {
        Emu.press('*');
        Emu.press('1');
        assertTrue(map.showLatLon);
        Emu.press('a');
        Emu.press('2');
        assertFalse(map.showScaleBar);
        Emu.press('#');
        assertTrue(map.showScaleBar);
        boolean track = map.autoTrack;
        Emu.press('m');
        Emu.press('3');
        assertEquals(!track, map.autoTrack);
        Emu.press('*');
        Emu.press('5');
        assertTrue(BufferImage.fetchDisabled);
        // without network nothing is asked for
        map.goTo(-70.5f, -33.4f, 13, false);
        Emu.paint();
        // The pause gives any fetch time to happen before checking that none did.
        Thread.sleep(1500);
        // Map units divided by 2^13 give pixels at zoom 13, and dividing by 256 gives the tile
        // index, matching the x and y of the request that must not appear.
        int x = MapProjection.lonToX(-70.5f) / (1 << 13) / 256;
        int y = MapProjection.latToY(-33.4f) / (1 << 13) / 256;
        assertFalse(Emu.requested("&x=" + x + "&y=" + y + "&zoom=13"));
        Emu.press('*');
        Emu.press('5');
        assertFalse(BufferImage.fetchDisabled);
        // Pressing '*' then '1' again and restoring autoTrack undo this test's toggles for the
        // tests that follow.
        Emu.press('*');
        Emu.press('1');
        map.autoTrack = track;
    }

    @Test
    public void gotoMovesTheMap() throws Exception {
        m.commandAction(m.gotoCommand, map);
        TextBox box = Emu.shown(TextBox.class);
        // The goto text is longitude, latitude, zoom and satellite flag, in the order the checks
        // below read them.
        box.setString("-122.4783 37.8199 6 true");
        m.commandAction(m.okCommand, box);
        assertEquals(-122.4783f, map.getLongitude(), 0.001f);
        assertEquals(37.8199f, map.getLatitude(), 0.001f);
        assertEquals(6, map.zoom);
        assertTrue(map.satelliteMode);
        Emu.waitFor(() -> Emu.current() == map);
    }
}
