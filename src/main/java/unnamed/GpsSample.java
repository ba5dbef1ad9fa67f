package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One GPS fix, with its position in map coordinates.
 */
public final class GpsSample
{
	public boolean valid;
	public int mapX;
	public int mapY;
	public long time;
	public double longitude;
	public double latitude;
	public float altitude;
	public float speed;
	public float heading;

	public GpsSample(double longitude, double latitude, float altitude, float heading, float speed, long time, boolean valid)
	{
		this.longitude = longitude;
		this.latitude = latitude;
		this.altitude = altitude;
		this.heading = heading;
		this.speed = speed;
		this.time = time;
		this.valid = valid;
		// Map coordinates are computed once, from float values.
		mapX = MapProjection.lonToX((float)longitude);
		mapY = MapProjection.latToY((float)latitude);
	}

	/**
	 * Draws the position relative to the screen centre, with a line towards the heading. An
	 * invalid fix is drawn grey.
	 */
	public final void draw(Graphics g, int centerX, int centerY, int width, int height, int zoom)
	{
		// One pixel is 1 << zoom map units. At zoom 2, a point 400 units right of the centre is
		// drawn 100 px right of the screen middle.
		int x = width / 2 + (mapX - centerX) / (1 << zoom);
		int y = height / 2 + (mapY - centerY) / (1 << zoom);
		g.setColor(valid ? 0x0000FF : 0x808080);
		g.fillArc(x - 6, y - 6, 12, 12, 0, 360);
		g.setColor(0);
		g.drawArc(x - 6, y - 6, 12, 12, 0, 360);
		double a = Math.toRadians(heading);
		// Heading is in degrees clockwise from north. Screen y grows downward, so the line's y
		// uses minus cos. The line is 16 px long.
		g.drawLine(x, y, x + (int)(16 * Math.sin(a)), y - (int)(16 * Math.cos(a)));
	}
}
