/*
 * Tests the about command's registration exchange with the map server; each test queues the
 * server's answer through Emu.answer before opening the dialog. It also covers the landmark list,
 * the details form and the settings store. about returns the shown ServerDialog, and says waits
 * until its text starts with the given prefix. What the viewer sent is read back from
 * Emu.requests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;


public class ServerTest extends OnTheMap {
    private ServerDialog about(String answer, int status) throws Exception {
        Emu.answer("mapserver.example/register.php", status, answer);
        Emu.home();
        m.commandAction(m.aboutCommand, map);
        return Emu.shown(ServerDialog.class);
    }

    private static void says(ServerDialog d, String start) throws Exception {
        Emu.waitFor(() -> d.getString() != null && d.getString().startsWith(start));
    }

    @Test
    public void registrationRoundTrip() throws Exception {
        m.settings.putString("nick", "Tes Ter");
        m.settings.putString("username", "u");
        m.settings.putString("password", "p&w");
        m.addLandmark(new Landmark("Old", 1f, 2f, 3, false));
        m.addLandmark(new Landmark("Kept", 3f, 4f, 3, false));
        ServerDialog d = about("Id:42\nInfo:Registered\nCurVer:1.0\nAC_PR_S0:nick!Tess\nAC_PR_I1:cacheSize!30\n"
            + "AC_PR_B2:fileCache!true\nAC_ADR_ADD0:name:New!lon:2.35!lat:48.85!desc:d!adr:a!phone:null!zoom:3!sat:false\n"
            + "AC_ADR_RM0:name:Old!\nEnd\n", 200);
        says(d, "Registered");
        assertEquals(42, m.settings.getInt("Id", -1));
        assertEquals("Tess", m.settings.getString("nick", null));
        assertEquals(30, m.settings.getInt("cacheSize", 0));
        assertTrue(m.settings.getBoolean("fileCache", false));
        // fileCache is set back, and username and password are removed below, so the shared
        // settings don't carry this test's values into others.
        m.settings.putString("fileCache", "false");
        assertEquals(2, m.landmarks.size());
        assertEquals("Kept", ((Landmark) m.landmarks.elementAt(0)).title);
        Landmark added = (Landmark) m.landmarks.elementAt(1);
        assertEquals("New", added.title);
        assertEquals(MapProjection.lonToX(2.35f), added.mapX);
        assertTrue(map.overlays.contains(added));
        assertEquals(2, map.overlays.size());
        // what was sent: the nick name, the settings and the landmarks
        HttpExchange sent = null;
        // The loop keeps the last request whose path ends in register.php, which is the one this
        // registration made.
        for (HttpExchange ex : Emu.requests) {
            sent = ex.getRequestURI().getPath().endsWith("register.php") ? ex : sent;
        }
        m.settings.values.remove("username");
        m.settings.values.remove("password");
        // each value is encoded, so the password's '&' stays in it
        assertTrue(sent.getRequestURI().getRawQuery().contains("&username=u&password=p%26w&"));
        assertTrue(sent.getRequestURI().getRawQuery().endsWith("&nickName=Tes%20Ter"));
        // The SETTINGS_nick header carries Tes Ter, the nick before the answer changed it to Tess.
        // The ADR_Old header serializes Old with lon 1.0, lat 2.0, empty description and address,
        // zoom 3 and sat false.
        assertEquals("Tes Ter", sent.getRequestHeaders().getFirst("SETTINGS_nick"));
        assertEquals("name:Old!lon:1.0!lat:2.0!desc:!adr:!phone:null!zoom:3!sat:false",
            sent.getRequestHeaders().getFirst("ADR_Old"));
        // the next registration sends the Id
        about("Info:Again\nEnd\n", 200);
        // The first answer stored Id 42, so the second request carries id=42 instead of asking for
        // a new id.
        Emu.waitFor(() -> Emu.requested("register.php?id=42&"));
        // Dismissing the first dialog with a null command is expected to bring back the map.
        d.commandAction(null, d);
        Emu.waitFor(() -> Emu.current() == map);
    }

    @Test
    public void serverAnswersAreShown() throws Exception {
        says(about("Error:Wrong password\nInfo:no\nEnd\n", 200), "Wrong password");
        says(about("Warning:Slow down\nInfo:no\nEnd\n", 200), "Slow down");
        // A CurVer above the app's 1.0 gives the new-version notice, while 0.9 leaves the Info
        // text; a 500 status shows the IOException's message instead.
        says(about("Info:ok\nCurVer:2.5\nEnd\n", 200), "There is a new version available (2.5) your version is:1.0");
        says(about("Info:ok\nCurVer:0.9\nEnd\n", 200), "ok");
        says(about("down", 500), "java.io.IOException: Response status not OK [500]");
    }

    @Test
    public void landmarksListAndDetailsWithPhoto() throws Exception {
        Landmark l = new Landmark("Tower", 2.2945f, 48.8583f, 2, false);
        l.description = "Iron tower";
        l.photoUrl = "http://photos.test/tower.png";
        m.addLandmark(l);
        Emu.paint();
        m.commandAction(m.landmarksCommand, map);
        List list = Emu.shown(List.class);
        // The list rows follow the landmarks vector, so the landmark's index there is also its
        // row.
        int i = m.landmarks.indexOf(l);
        assertEquals("Tower", list.getString(i));
        list.setSelectedIndex(i, true);
        m.commandAction(List.SELECT_COMMAND, list);
        // Selecting the row centres the map on the landmark's x and takes its zoom of 2.
        assertEquals(l.mapX, map.centerX);
        assertEquals(2, map.zoom);
        Emu.waitFor(() -> Emu.current() == map);
        Emu.paint();
        assertSame(l, map.selected);
        boolean satellite = map.satelliteMode;
        Emu.key(Canvas.FIRE);
        ReturnForm details = Emu.shown(ReturnForm.class);
        assertEquals(satellite, map.satelliteMode);
        assertEquals("Tower", details.getTitle());
        // Item 4 of the details form is the photo, expected to load from photoUrl through a web
        // request.
        UrlImageItem photo = (UrlImageItem) details.get(4);
        Emu.waitFor(() -> photo.image != null);
        assertTrue(Emu.requested("http://photos.test/tower.png"));
        details.commandAction(null, details);
        Emu.waitFor(() -> Emu.current() == map);
        m.removeLandmark("Tower");
        assertFalse(map.overlays.contains(l));
    }

    @Test
    public void settingsOutliveARestart() throws Exception {
        m.settings.putString("username", "someone");
        m.settings.save(false);
        // Clearing the private static instance makes getInstance build a new store from what save
        // wrote. The old instance is put back straight away so the other tests keep sharing
        // m.settings.
        Field instance = SettingsStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SettingsStore again = SettingsStore.getInstance(m);
        instance.set(null, m.settings);
        assertEquals("someone", again.getString("username", null));
        // an absent key falls back to the app property, then to the default
        assertEquals("1.0", again.getString("Ver", null));
        assertEquals(7, again.getInt("nothing", 7));
        assertNotNull(again.getString("cacheSize", null));
        m.settings.values.remove("username");
    }
}
