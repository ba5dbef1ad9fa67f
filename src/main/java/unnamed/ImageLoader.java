package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

public final class ImageLoader
{	
	public static boolean streamFailed;
	public static boolean verbose;
	public static boolean gameCanvasAvailable;
	public static Alert infoAlert;

	// features
	public static boolean locationAvailable;
	public static boolean bluetoothAvailable;
	public static boolean fileApiAvailable;
	
	/**
	 * Check if the specified className is present, return a boolean to
	 * indicate this.
	 */
	private static boolean classExists(String className)
	{
		boolean res = false;
		System.out.println("Checking:" + className);
		// Throwable is caught so that linkage errors, not only ClassNotFoundException, count as
		// the class being absent.
		try
		{
			Class.forName(className);
			res=true;
		} catch (Throwable e)
		{
			/* */
		}
		System.out.println("res:"+res);
		return res;
	}
	
	/**
	 * Detect feature availability by checking for the availibility of
	 * certain classes.
	 * 
	 * @return true if GameCanvas is available, false otherwise
	 */
	public static boolean detectFeatures()
	{
		boolean clzOk = classExists("javax.microedition.location.LocationProvider");
		System.out.println("JSR179 availibility:" + clzOk);
		locationAvailable = clzOk;
		
		clzOk = classExists("javax.bluetooth.LocalDevice");
		bluetoothAvailable = clzOk;
		
		clzOk = classExists("javax.obex.ServerRequestHandler");
		
		clzOk = classExists("javax.microedition.io.file.FileConnection");
		fileApiAvailable = clzOk;
		System.out.println("JSR075 availibility:" + clzOk);
		

		clzOk = classExists("javax.microedition.lcdui.game.GameCanvas");
		gameCanvasAvailable = clzOk;
		return clzOk;
	}
	
	public static boolean isRimPlatform()
	{
		String platform = System.getProperty("microedition.platform");
		// A missing platform property counts as not RIM.
		if (platform!=null && platform.startsWith("RIM"))
			return true;
		else
			return false;
	}
	
	static
	{
		streamFailed=false;
		verbose=false;
		// Assumed true until detectFeatures() has run.
		gameCanvasAvailable=true;
		infoAlert=new Alert("Info","",null,AlertType.INFO);
	}
	
	
	public static void appendInfo(String toAppend)
	{
		infoAlert.setTimeout(Alert.FOREVER);
		// Text accumulates with no separator added, and the alert stays up until the user
		// dismisses it.
		infoAlert.setString(infoAlert.getString()+toAppend);
	}
	
	/**
	 * Returns null on any failure. Once createImage(InputStream) has thrown, streamFailed stays
	 * set for the rest of the run and every later call reads the whole stream into a byte array
	 * first. The call that hits the failure returns null and does not retry.
	 */
	public static Image loadImage(InputStream is)
	{
		Image img=null;
		byte array[]=null;
		if (streamFailed)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try
			{
				int c;
				while ((c = is.read()) != -1)
				{
					baos.write(c);
			
				}
				array = baos.toByteArray();
				img = Image.createImage(array,0,array.length);
			} catch (Exception e)
			{
				e.printStackTrace();
				System.out.println("CA MERDE... length:"+(array==null?0:array.length));
			}
		} else
		{
			try
			{
				img = Image.createImage(is);
			} catch (IOException e)
			{
				// Static and set only here after its initialisation, so the switch to buffered
				// decoding affects every later call.
				streamFailed=true;
				System.out.println("GOT AN EXCEPTION DURING createImage with Stream, falling back to old mode");
			}
		}
		return img;
	}

	/**
	 * Some platform do not support progress indication with 
	 * Alert.setIndicator() (RIM for instance).
	 * This method will set the indicator only if the platform
	 * supports it.
	 * 
	 * @param a the Alert for which to set the Indicator
	 * @param g the Gauge that needs to be set
	 */
	public static void setAlertIndicator(Alert a, Gauge g)
	{
		if (!isRimPlatform())
			try
			{
				a.setIndicator(g);
			} catch (IllegalArgumentException e)
			{
				// the platform refuses indicators
			}
	}

	/**
	 * Advance an incremental gauge by setting its value to
	 * Gauge.INCREMENTAL_UPDATING.
	 */
	public static void advanceGauge(Gauge g)
	{
		// On an indefinite gauge this value advances the animation by one step, so it takes effect
		// only with Gauge.INDEFINITE.
		g.setValue(Gauge.INCREMENTAL_UPDATING);
	}
}
