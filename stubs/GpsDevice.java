/*
 * Bluetooth GPS device stand-in: joins BlueCove's emulated Bluetooth air, is discoverable,
 * offers a serial-port service (UUID 0x1101) and streams $GPGGA and $GPRMC sentences, with
 * checksums, for each fix of a track file (lines "lat lon alt course speed"), one a second,
 * looping, to each client that connects.
 * Run: java -cp BLUECOVE_JARS -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost
 *      -Dbluecove.emu.rmiRegistryPort=N stubs/GpsDevice.java [TRACK_FILE]
 */
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class GpsDevice {
    public static void main(String[] args) throws Exception {
        List<String[]> fixes = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(args.length > 0 ? args[0] : "stubs/track.txt"))) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) fixes.add(line.trim().split("\\s+"));
        }
        LocalDevice device = LocalDevice.getLocalDevice();
        device.setDiscoverable(DiscoveryAgent.GIAC);
        StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open(
            "btspp://localhost:0000110100001000800000805F9B34FB;name=GPS stand-in");
        System.out.println("GPS device " + device.getBluetoothAddress() + " waiting");
        while (true) {
            StreamConnection con = notifier.acceptAndOpen();
            new Thread(() -> stream(con, fixes)).start();
        }
    }

    static void stream(StreamConnection con, List<String[]> fixes) {
        SimpleDateFormat time = new SimpleDateFormat("HHmmss.SS", Locale.US);
        SimpleDateFormat date = new SimpleDateFormat("ddMMyy", Locale.US);
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        try (OutputStream out = con.openOutputStream()) {
            for (int i = 0; ; i++) {
                String[] f = fixes.get(i % fixes.size());
                Date now = new Date();
                double lat = Double.parseDouble(f[0]), lon = Double.parseDouble(f[1]);
                String pos = ddmm(Math.abs(lat), 2) + (lat < 0 ? ",S," : ",N,") + ddmm(Math.abs(lon), 3) + (lon < 0 ? ",W" : ",E");
                String knots = String.format(Locale.US, "%.1f", Double.parseDouble(f[4]) / 0.514444);
                // Fix quality 1, eight satellites, dilution 0.9 and geoid separation 46.9 m are
                // fixed here, and RMC status is always A, where a receiver reports measured values
                // and sends V without a fix; times come from the clock, not the track.
                out.write(sentence("GPGGA," + time.format(now) + "," + pos + ",1,08,0.9," + f[2] + ",M,46.9,M,,"));
                out.write(sentence("GPRMC," + time.format(now) + ",A," + pos + "," + knots + "," + f[3] + "," + date.format(now) + ",,"));
                out.flush();
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            System.out.println("GPS client gone: " + e);
        }
    }

    static String ddmm(double v, int digits) {
        int deg = (int) v;
        return String.format(Locale.US, "%0" + digits + "d%07.4f", deg, (v - deg) * 60);
    }

    static byte[] sentence(String body) {
        int sum = 0;
        for (char c : body.toCharArray()) sum ^= c;
        return String.format("$%s*%02X\r\n", body, sum).getBytes();
    }
}
