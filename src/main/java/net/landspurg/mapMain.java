/*
 * Starts the map viewer and routes every menu command. On first start it reads the stored
 * settings, sets up the tile cache from them, builds the map canvas and adds the menu to it. This
 * object is then the command listener for the map and for each text box and list it creates, so
 * one `commandAction` handles both menu picks and OK or select on those screens. It keeps
 * `landmarks` in step with the map's overlays, and both GPS sources feed their fixes back through
 * `updateLocation`.
 */
package net.landspurg;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.BufferImage;
import unnamed.DeviceListScreen;
import unnamed.FeedLoader2;
import unnamed.GpsSample;
import unnamed.ImageLoader;
import unnamed.Landmark;
import unnamed.LocationTracker;
import unnamed.MapProjection;
import unnamed.PlaceListScreen;
import unnamed.RecommendForm;
import unnamed.ReturnForm;
import unnamed.ServerDialog;
import unnamed.SettingsStore;
import unnamed.UrlImageItem;

/**
 * The MIDlet: creates the map and hands each command on to the class that does the work.
 */
public final class mapMain extends MIDlet implements CommandListener
{
	/**
	 * Stays null until `startApp` has run, so it also marks the application as started.
	 */
	public MapProjection mainScreen = null;
	/**
	 * Holds `Landmark` objects in the order they were added; the landmark list is rebuilt from it,
	 * so a list index is also an index here.
	 */
	public Vector landmarks = new Vector();
	public SettingsStore settings;
	public Display display;

	/**
	 * Created on the first GPS command; later GPS commands toggle its connection instead of making
	 * a new one.
	 */
	private DeviceListScreen gpsScreen = null;
	private LocationTracker tracker = null;
	/**
	 * A new box is made on each command, and `commandAction` compares the source screen by
	 * identity to tell which box's OK was pressed.
	 */
	private TextBox gotoBox, feedBox;
	private List landmarkList;

	/**
	 * `commandAction` compares commands by identity, so these instances must be the ones added to
	 * the screens; the priorities set the menu order.
	 */
	public Command gotoCommand = new Command("Goto", Command.SCREEN, 1);
	public Command feedCommand = new Command("Load feed", Command.SCREEN, 2);
	public Command placesCommand = new Command("Places", Command.SCREEN, 3);
	public Command landmarksCommand = new Command("Landmarks", Command.SCREEN, 4);
	public Command gpsCommand = new Command("GPS", Command.SCREEN, 5);
	public Command locationCommand = new Command("Phone GPS", Command.SCREEN, 6);
	public Command logCommand = new Command("Log", Command.SCREEN, 7);
	public Command aboutCommand = new Command("About", Command.SCREEN, 8);
	public Command recommendCommand = new Command("Recommend", Command.SCREEN, 9);
	public Command exitCommand = new Command("Exit", Command.EXIT, 10);
	public Command okCommand = new Command("OK", Command.OK, 1);
	public Command backCommand = new Command("Back", Command.BACK, 2);

	/**
	 * On a resume after `pauseApp`, `mainScreen` is already set, so the early return keeps the map
	 * and its tile buffer as they are.
	 */
	protected void startApp() throws MIDletStateChangeException
	{
		if (mainScreen != null)
			return;
		display = Display.getDisplay(this);
		// Called before the menu is built, because the Phone GPS command is added only when
		// `ImageLoader.locationAvailable` is set.
		ImageLoader.detectFeatures();
		try
		{
			settings = SettingsStore.getInstance(this);
		} catch (Exception e)
		{
			// A failure to open the settings stops the start, since every step below reads them.
			throw new MIDletStateChangeException(e.toString());
		}
		mainScreen = new MapProjection();
		mainScreen.host = this;
		// The cache flags and tile density are set before `allocateTileBuffer` and `startMap`, so
		// the first tiles already follow them; the buffer holds 20 tiles unless the settings say
		// otherwise.
		BufferImage.persistEnabled = settings.getBoolean("persist", false);
		BufferImage.fileCacheEnabled = settings.getBoolean("fileCache", false);
		MapProjection.setHighDensityTiles(settings.getBoolean("highDensity", false));
		mainScreen.allocateTileBuffer(settings.getInt("cacheSize", 20));
		mainScreen.startMap();

		mainScreen.addCommand(gotoCommand);
		mainScreen.addCommand(feedCommand);
		mainScreen.addCommand(placesCommand);
		mainScreen.addCommand(landmarksCommand);
		mainScreen.addCommand(gpsCommand);
		if (ImageLoader.locationAvailable)
			mainScreen.addCommand(locationCommand);
		mainScreen.addCommand(logCommand);
		mainScreen.addCommand(aboutCommand);
		mainScreen.addCommand(recommendCommand);
		mainScreen.addCommand(exitCommand);
		mainScreen.setCommandListener(this);
		display.setCurrent(mainScreen);
	}

	protected void pauseApp()
	{
	}

	/**
	 * The exit command also calls this, because `notifyDestroyed` does not call `destroyApp`
	 * itself.
	 */
	protected void destroyApp(boolean unconditional)
	{
		settings.save(false);
		MapProjection.stopTileLoading();
	}

	/**
	 * Menu commands are matched first. After them come OK, paired with the box it came from, and a
	 * selection in the landmark list. Anything else, such as Back, shows the map again.
	 */
	public void commandAction(Command c, Displayable d)
	{
		if (c == gotoCommand)
		{
			gotoBox = new TextBox("lon lat zoom sat", "2.35 48.85 5 false", 60, TextField.ANY);
			show(gotoBox);
		} else if (c == feedCommand)
		{
			feedBox = new TextBox("Feed URL", "http://", 256, TextField.URL);
			show(feedBox);
		} else if (c == placesCommand)
		{
			PlaceListScreen places = new PlaceListScreen(display, mainScreen);
			places.addCommand(backCommand);
			display.setCurrent(places);
		} else if (c == landmarksCommand)
		{
			landmarkList = new List("Landmarks", List.IMPLICIT);
			for (int i = 0; i < landmarks.size(); i++)
				landmarkList.append(((Landmark)landmarks.elementAt(i)).title, null);
			landmarkList.addCommand(backCommand);
			landmarkList.setCommandListener(this);
			display.setCurrent(landmarkList);
		} else if (c == gpsCommand)
		{
			// The first press creates the device screen with the stored GPS address. After that, a
			// press disconnects a connected receiver and clears the map's GPS mark, or reconnects
			// one that is down.
			if (gpsScreen == null)
				gpsScreen = new DeviceListScreen(this, mainScreen, this, settings.getString("gpsUrl", null));
			else if (gpsScreen.isConnected())
			{
				gpsScreen.disconnectGps();
				mainScreen.gpsActive = false;
			} else
				gpsScreen.reconnect();
		} else if (c == locationCommand)
		{
			// Same toggle as for the Bluetooth receiver, using the phone's location API: create,
			// then stop or restart.
			if (tracker == null)
			{
				tracker = new LocationTracker(display, mainScreen);
				tracker.setMap(this);
				tracker.alert = ImageLoader.infoAlert;
			} else if (tracker.running)
			{
				tracker.stop();
				mainScreen.gpsActive = false;
			} else
				tracker.restart();
		} else if (c == logCommand)
		{
			display.setCurrent(ImageLoader.infoAlert);
		} else if (c == aboutCommand)
		{
			display.setCurrent(new ServerDialog(display, settings, this,
					"Map viewer " + settings.getString("Ver", "") + "\nContacting the server..."));
		} else if (c == recommendCommand)
		{
			new RecommendForm(display, settings.getString("nick", null), settings.getInt("Id", -1));
		} else if (c == exitCommand)
		{
			destroyApp(true);
			notifyDestroyed();
		} else if (d == gotoBox && c == okCommand)
		{
			mainScreen.gotoFromText(gotoBox.getString());
			display.setCurrent(mainScreen);
		} else if (d == feedBox && c == okCommand)
		{
			new FeedLoader2(display, mainScreen, feedBox.getString(), "Loading " + feedBox.getString());
		} else if (d == landmarkList && c == List.SELECT_COMMAND && landmarkList.getSelectedIndex() >= 0)
		{
			// The guard on the selected index skips an empty list, where it is -1.
			Landmark l = (Landmark)landmarks.elementAt(landmarkList.getSelectedIndex());
			mainScreen.gotoElement(l);
			// selected, so Fire shows its details
			mainScreen.selected = l;
			display.setCurrent(mainScreen);
		} else
			display.setCurrent(mainScreen);
	}

	/**
	 * Both text boxes share the OK and Back commands and this listener.
	 */
	private void show(TextBox box)
	{
		box.addCommand(okCommand);
		box.addCommand(backCommand);
		box.setCommandListener(this);
		display.setCurrent(box);
	}

	/**
	 * Adds the landmark, or replaces the one of the same title; it is painted on the map too.
	 */
	public void addLandmark(Landmark l)
	{
		// Removing by title first means a title appears only once; a replacement moves to the end
		// of the list and of the overlays.
		removeLandmark(l.title);
		l.listener = mainScreen;
		landmarks.addElement(l);
		mainScreen.overlays.addElement(l);
		mainScreen.repaint();
	}

	public void removeLandmark(String title)
	{
		// Walks backwards so `removeElementAt` does not skip the element that slides into the
		// freed index; every landmark with this title is removed.
		for (int i = landmarks.size() - 1; i >= 0; i--)
		{
			Landmark l = (Landmark)landmarks.elementAt(i);
			if (l.title.equals(title))
			{
				landmarks.removeElementAt(i);
				mainScreen.overlays.removeElement(l);
			}
		}
		mainScreen.repaint();
	}

	/**
	 * Shows the details of a selected place. Answers false, so the map keeps its imagery.
	 */
	public boolean confirm(Landmark l)
	{
		// With no selection nothing is shown.
		if (l == null)
			return false;
		// The form listens to its own commands and is given the display and the map as the screen
		// it came from.
		ReturnForm form = new ReturnForm(l.title);
		form.display = display;
		form.previous = mainScreen;
		form.append(new StringItem("Title:", l.title));
		form.append(new StringItem("Description:", l.description));
		form.append(new StringItem("Address:", l.address));
		form.append(new StringItem("Phone:", l.phone));
		if (l.photoUrl != null)
			form.append(new UrlImageItem(l.photoUrl));
		form.addCommand(backCommand);
		form.setCommandListener(form);
		display.setCurrent(form);
		return false;
	}

	/**
	 * Marks GPS as active on every fix, valid or not, and wraps the values in a `GpsSample`, which
	 * also works out their map coordinates.
	 */
	public void updateLocation(double lon, double lat, float alt, float course, float speed, long time, boolean valid)
	{
		mainScreen.gpsActive = true;
		mainScreen.onLocationUpdate(new GpsSample(lon, lat, alt, course, speed, time, valid));
	}
}
