/*
 * Reads NMEA sentences from a serial stream connection on a background thread that starts as soon
 * as the object is built. Bytes are gathered into lines at each newline, and each line is trimmed
 * and parsed. A `$GPGGA` sentence only stores the altitude, which the next `$GPRMC` sentence uses
 * when it builds a fix for `map.updateLocation`. Clearing `running` ends the loop, and the stream
 * and connection are closed in every case.
 */
package unnamed;

import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import net.landspurg.mapMain;

/**
 * Reads NMEA sentences from a Bluetooth serial link and hands each fix to the map.
 */
public final class GpsConnection implements Runnable
{
	public String url;
	public DeviceListScreen screen;
	public mapMain map = null;
	/**
	 * Checked before each read, so after it is cleared the loop ends once the next byte arrives or
	 * the stream ends.
	 */
	public boolean running = true;

	/**
	 * Carried from the last `$GPGGA` to the following `$GPRMC` fixes; 0 until one arrives.
	 */
	private float altitude = 0;

	public GpsConnection(String url, DeviceListScreen screen)
	{
		this.url = url;
		this.screen = screen;
		// The thread starts before the caller can set `map`, so `$GPRMC` fixes read while it is
		// null are skipped.
		new Thread(this).start();
	}

	public final void run()
	{
		StreamConnection con = null;
		InputStream is = null;
		try
		{
			con = (StreamConnection)Connector.open(url);
			is = con.openInputStream();
			StringBuffer line = new StringBuffer();
			int c;
			while (running && (c = is.read()) != -1)
			{
				if (c != '\n')
				{
					line.append((char)c);
					continue;
				}
				try
				{
					// A sentence that fails to parse is only logged, and the buffer is emptied
					// below either way, so one bad line does not stop the reading.
					parse(line.toString().trim());
				} catch (Exception e)
				{
					System.out.println("Bad NMEA:" + line);
				}
				line.setLength(0);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			// Errors after a deliberate stop are not shown.
			if (running)
				screen.showError(e);
		} finally
		{
			try
			{
				if (is != null)
					is.close();
				if (con != null)
					con.close();
			} catch (Exception e)
			{
			}
		}
	}

	/**
	 * $GPGGA gives the altitude, $GPRMC the fix. Sentences with a wrong checksum are dropped.
	 */
	private void parse(String s)
	{
		int star = s.indexOf('*');
		if (!s.startsWith("$") || star == -1)
			return;
		int sum = 0;
		// The checksum is the XOR of every character between `$` and `*`; it must equal the hex
		// number after `*`, for example `*4A` is 74.
		for (int i = 1; i < star; i++)
			sum ^= s.charAt(i);
		if (Integer.parseInt(s.substring(star + 1), 16) != sum)
			return;
		Vector f = new Vector();
		int pos = 0, comma;
		// Fields are split only up to the `*`; the last field, which ends at the `*`, is added
		// after the loop.
		while ((comma = s.indexOf(',', pos)) != -1 && comma < star)
		{
			f.addElement(s.substring(pos, comma));
			pos = comma + 1;
		}
		f.addElement(s.substring(pos, star));
		if (f.elementAt(0).equals("$GPGGA"))
		{
			altitude = Float.parseFloat((String)f.elementAt(9));
			return;
		}
		if (!f.elementAt(0).equals("$GPRMC") || map == null)
			return;
		// Latitude has two degree digits and longitude three; `S` and `W` make the value negative.
		double lat = degrees((String)f.elementAt(3), 2);
		if (f.elementAt(4).equals("S"))
			lat = -lat;
		double lon = degrees((String)f.elementAt(5), 3);
		if (f.elementAt(6).equals("W"))
			lon = -lon;
		String t = (String)f.elementAt(1);
		String d = (String)f.elementAt(9);
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// The date field is ddmmyy, read as a year from 2000; the time is hhmmss in UTC with the
		// seconds' fraction dropped.
		cal.set(Calendar.YEAR, 2000 + Integer.parseInt(d.substring(4, 6)));
		cal.set(Calendar.MONTH, Integer.parseInt(d.substring(2, 4)) - 1);
		cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(d.substring(0, 2)));
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(t.substring(0, 2)));
		cal.set(Calendar.MINUTE, Integer.parseInt(t.substring(2, 4)));
		cal.set(Calendar.SECOND, Integer.parseInt(t.substring(4, 6)));
		cal.set(Calendar.MILLISECOND, 0);
		// speed in knots, handed on in m/s
		float speed = Float.parseFloat((String)f.elementAt(7)) * 0.5144444f;
		String course = (String)f.elementAt(8);
		// An empty course field gives a heading of 0, and status `A` marks the fix as valid.
		map.updateLocation(lon, lat, altitude, course.length() == 0 ? 0 : Float.parseFloat(course), speed,
				cal.getTime().getTime(), f.elementAt(2).equals("A"));
	}

	/**
	 * ddmm.mmmm (or dddmm.mmmm) to degrees.
	 */
	private static double degrees(String v, int degreeDigits)
	{
		// For example, "4807.038" with two degree digits gives 48 + 7.038 / 60 = 48.1173.
		return Integer.parseInt(v.substring(0, degreeDigits)) + Double.parseDouble(v.substring(degreeDigits)) / 60;
	}
}
