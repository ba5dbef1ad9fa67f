package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;


public class GpsTest extends OnTheMap {
    @Before
    public void setUp() throws Exception {
        map.autoTrack = true;
        map.clearOverlays();
        map.lastFixTime = 0;
    }

    /**
     * Frames an NMEA sentence: the checksum is the XOR of every character between '$' and '*',
     * printed as two upper-case hex digits, and the line ends in CRLF; for body "AB" the sum is
     * 0x41 ^ 0x42 = 0x03, giving "$AB*03\r\n".
     */
    static byte[] nmea(String body) {
        int sum = 0;
        for (char c : body.toCharArray()) {
            sum ^= c;
        }
        return String.format("$%s*%02X\r\n", body, sum).getBytes();
    }

    private void fixAt(double lat, double lon) throws Exception {
        // Compares within 1e-4 degrees because minutes turn into repeating decimals (48 + 52/60 =
        // 48.8666…), so exact equality cannot be expected.
        Emu.waitFor(() -> map.lastFix != null && Math.abs(map.lastFix.latitude - lat) < 1e-4
            && Math.abs(map.lastFix.longitude - lon) < 1e-4);
    }

    @Test
    public void bluetoothGpsFollowsThePositionAndDisconnects() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 1 is enough for the single link
        // accepted at a time; the chosen port goes into gpsUrl so the GPS command connects here.
        ServerSocket device = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        m.settings.putString("gpsUrl", "socket://127.0.0.1:" + device.getLocalPort());
        m.commandAction(m.gpsCommand, map);
        Socket link = device.accept();
        OutputStream out = link.getOutputStream();
        // 4851.0000,N is 48 + 51/60 = 48.85 and 00221.0000,E is 2 + 21/60 = 2.35; the GGA sentence
        // carries the 35.5 m altitude and the RMC the speed and course.
        out.write(nmea("GPGGA,120000.00,4851.0000,N,00221.0000,E,1,08,0.9,35.5,M,46.9,M,,"));
        out.write(nmea("GPRMC,120000.00,A,4851.0000,N,00221.0000,E,10.0,90.0,121226,,"));
        fixAt(48.85, 2.35);
        assertTrue(map.gpsActive);
        assertTrue(map.lastFix.valid);
        assertEquals(35.5f, map.lastFix.altitude, 0.01f);
        // The RMC speed of 10.0 knots is expected as 10 × 0.5144 ≈ 5.144 m/s, and its 90.0 degree
        // course becomes the heading.
        assertEquals(5.144f, map.lastFix.speed, 0.01f);
        assertEquals(90f, map.lastFix.heading, 0.01f);
        // the trail keeps x then y, and auto-track centres the map
        assertEquals(MapProjection.lonToX(2.35f), map.trailPoints[0]);
        assertEquals(MapProjection.latToY(48.85f), map.trailPoints[1]);
        assertEquals(MapProjection.lonToX(2.35f), map.centerX);
        // Two seconds later and one minute further north and east: 4852 gives 48.8666667 and 00222
        // gives 2.3666667, adding a second trail point whose x sits at index 2.
        out.write(nmea("GPRMC,120002.00,A,4852.0000,N,00222.0000,E,10.0,90.0,121226,,"));
        fixAt(48.8666667, 2.3666667);
        assertEquals(2, map.trailLength);
        assertEquals(MapProjection.lonToX((float) map.lastFix.longitude), map.trailPoints[2]);
        Emu.paint();
        // GPS again disconnects
        m.commandAction(m.gpsCommand, map);
        assertFalse(map.gpsActive);
        link.close();
        // and again reconnects; a link that fails offers a new search
        m.commandAction(m.gpsCommand, map);
        Socket second = device.accept();
        // A linger time of zero makes close reset the connection instead of ending it normally, so
        // the viewer's link fails and the error alert is expected.
        second.setSoLinger(true, 0);
        second.close();
        Emu.waitFor(() -> Emu.current() instanceof Alert
            && ((Alert) Emu.current()).getString().startsWith("Error while trying to connect."));
        device.close();
    }

    @Test
    public void nmeaRules() throws Exception {
        ServerSocket device = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        // The connection is built directly here; accept below only returns once it has connected,
        // so the test relies on the constructor, or a thread it starts, opening the socket.
        GpsConnection gps = new GpsConnection("socket://127.0.0.1:" + device.getLocalPort(), null);
        gps.map = m;
        Socket link = device.accept();
        OutputStream out = link.getOutputStream();
        // a wrong checksum is dropped
        byte[] bad = nmea("GPRMC,120000.00,A,1000.0000,N,01000.0000,E,0.0,0.0,121226,,");
        // The sentence ends "*XY\r\n", so length - 3 is the second checksum digit; swapping it for
        // a different digit ('0' becomes '1', anything else '0') breaks the checksum while the
        // body stays intact.
        bad[bad.length - 3] = (byte) (bad[bad.length - 3] == '0' ? '1' : '0');
        out.write(bad);
        // southern and western hemispheres are negative
        out.write(nmea("GPRMC,120001.00,A,3351.4080,S,15112.9180,W,0.0,,121226,,"));
        fixAt(-33.8568, -151.2153);
        assertTrue(map.lastFix.valid);
        // status V is an invalid fix, kept for drawing but not in the trail
        int trail = map.trailLength;
        out.write(nmea("GPRMC,120005.00,V,3352.0000,S,15113.0000,W,0.0,,121226,,"));
        fixAt(-33.8666667, -151.2166667);
        assertFalse(map.lastFix.valid);
        assertEquals(trail, map.trailLength);
        // the clock of the fix is the sentence's UTC time and date
        assertEquals(1797076805000L, map.lastFix.time);
        gps.running = false;
        link.close();
        device.close();
    }

    @Test
    public void phoneGpsGivesTheTrackAndStops() throws Exception {
        // The track file gives two fixes as lines whose first three fields the assertions read as
        // latitude, longitude and altitude; location.track is set before the command starts the
        // provider.
        File track = File.createTempFile("track", ".txt");
        track.deleteOnExit();
        Files.write(track.toPath(), "-22.9519 -43.2105 700 10 1.5\n-22.9520 -43.2106 701 20 2.5\n".getBytes());
        System.setProperty("location.track", track.getPath());
        assertTrue(ImageLoader.locationAvailable);
        m.commandAction(m.locationCommand, map);
        fixAt(-22.9519, -43.2105);
        assertEquals(700f, map.lastFix.altitude, 0.01f);
        fixAt(-22.9520, -43.2106);
        // again stops, and again restarts
        m.commandAction(m.locationCommand, map);
        assertFalse(map.gpsActive);
        // After stopping, lastFix is cleared between two 1.5 s pauses and must still be null, so
        // no fix arrives once the command has stopped the provider.
        Thread.sleep(1500);
        map.lastFix = null;
        Thread.sleep(1500);
        assertEquals(null, map.lastFix);
        m.commandAction(m.locationCommand, map);
        Emu.waitFor(() -> map.lastFix != null);
        m.commandAction(m.locationCommand, map);
        Thread.sleep(1500);
    }

    @Test
    public void recordingIsSavedToGpsTrack() throws Exception {
        Emu.press('*');
        Emu.press('4');
        assertTrue(map.recording);
        long t = 1797163505000L;
        m.updateLocation(2.35, 48.85, 30, 45, 1.5f, t, true);
        m.updateLocation(2.36, 48.86, 31, 46, 1.6f, t + 2000, true);
        assertEquals(2, map.recordCount);
        Emu.press('*');
        Emu.press('4');
        assertFalse(map.recording);
        assertEquals(0, map.recordCount);
        // Opened with create false, so the store must already exist from the save;
        // getNextRecordID() - 1 is the id of the record added last, since RMS hands out ids in
        // increasing order.
        RecordStore rs = RecordStore.openRecordStore("GPSTrack", false);
        byte[] rec = rs.getRecord(rs.getNextRecordID() - 1);
        rs.closeRecordStore();
        // Each point takes 28 bytes, five 4-byte floats and one 8-byte long, so two points make
        // 56; only the first point is decoded below.
        assertEquals(2 * 28, rec.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
        assertEquals(2.35f, in.readFloat(), 1e-6f);
        assertEquals(48.85f, in.readFloat(), 1e-6f);
        // The record keeps the third, fifth and fourth arguments in that order, 30, then 1.5, then
        // 45, before the time.
        assertEquals(30f, in.readFloat(), 1e-6f);
        assertEquals(1.5f, in.readFloat(), 1e-6f);
        assertEquals(45f, in.readFloat(), 1e-6f);
        assertEquals(t, in.readLong());
    }
}
