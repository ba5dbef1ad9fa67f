/*
 * Lets the user pick a Bluetooth GPS receiver and opens a GpsConnection to it, or connects
 * straight away when a service URL is passed in. Without a URL, startDiscovery clears the list and
 * starts a thread in run. That thread starts a device inquiry and then waits on this object's
 * monitor. deviceDiscovered fills the list and the devices Vector in the same order, so a list
 * index is also a Vector index. Choosing an entry in commandAction stores selectedDevice and
 * notifies the waiting thread, which then searches that device for services; servicesDiscovered
 * lists them and keeps the last URL, and serviceSearchCompleted connects with it.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import net.landspurg.mapMain;

/**
 * Implements DiscoveryListener so the Bluetooth stack calls back into the four listener methods,
 * and CommandListener for both this list and the error alert.
 */
public final class DeviceListScreen extends List implements Runnable, DiscoveryListener, CommandListener {
	public MapProjection returnScreen;
	public Display display;
	public Alert errorAlert;
	private GpsConnection gpsConnection;
	/**
	 * The one service class UUID that searchServices asks the selected device for; only records
	 * matching it reach servicesDiscovered.
	 */
	private UUID[] searchUuids=new UUID[] {new UUID(0x1101)};
	public RemoteDevice selectedDevice = null;
	public DiscoveryAgent discoveryAgent;
	public Vector devices = new Vector();
	/**
	 * True from the start of an inquiry until a device is picked; commandAction reads it to tell
	 * whether the list shows devices or services.
	 */
	public boolean searching=false;
	public mapMain map;
	
	/** Url de la cnx bluetooth*/
	public String serviceUrl=null;
	
	/**
	 * With a non-null serviceUrl the list is never shown and the connection starts at once;
	 * otherwise the list becomes current and discovery starts on a new thread.
	 */
	public DeviceListScreen(MIDlet midlet, MapProjection returnScreen, mapMain map, String serviceUrl) {
		super("Current", List.IMPLICIT);
		this.map = map;
		this.returnScreen = returnScreen;
		this.display = Display.getDisplay(midlet);
		addCommand(new Command("Cancel", Command.EXIT, 1));
		setCommandListener(this);
		this.serviceUrl=serviceUrl;
		if (this.serviceUrl!=null) {
			System.out.println("doing discovery");
			ImageLoader.appendInfo("Doing discovery\n");
			searching = false;
			connectToGps();
		} else {
			display.setCurrent(this);
			startDiscovery();
		}

	}

	/**
	 * The list and the Vector are cleared together so their indices stay aligned when discovery is
	 * run again from the error alert.
	 */
	private void startDiscovery() {
		deleteAll();
		devices.removeAllElements();
		setTitle("Discovering...");
		// run blocks in wait until a device is picked, so it runs on its own thread rather than
		// the caller's.
		Thread t = new Thread(this);
		t.start();
	}

	/**
	 * Drops any current connection and asks whether to rediscover; the alert has no timeout, and
	 * its Yes and Cancel commands come back to commandAction, which recognises it through the
	 * errorAlert field.
	 */
	public final void showError(Exception e) {
		disconnectGps();
		errorAlert = new Alert("ERROR...", 
				"Error while trying to connect.\n\nDo you want to do a discovery search?\n\nError:"+e.toString(), null, AlertType.ERROR);
		display.setCurrent(errorAlert);
		errorAlert.addCommand(new Command("Yes", Command.OK, 1));
		errorAlert.addCommand(new Command("Cancel", Command.CANCEL, 1));
		errorAlert.setTimeout(Alert.FOREVER);
		errorAlert.setCommandListener(this);
	}
	
	public final void run() {
		try{
			System.out.println("get local dev");
			ImageLoader.appendInfo("get local dev\n");
			LocalDevice localDevice = LocalDevice.getLocalDevice();
          
			System.out.println("get ok");
			ImageLoader.appendInfo("local dev ok\n");
            discoveryAgent = localDevice.getDiscoveryAgent();
			System.out.println("get da");
			ImageLoader.appendInfo("get da\n");
			searching = true; // démarre la recherche des devices
			// Returns at once; devices arrive later through deviceDiscovered, and the end of the
			// inquiry through inquiryCompleted.
			discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
   
			System.out.println("start inquiry ok");
			// attend qu'un device soit choisi dans la liste
			synchronized(this) {
				try {
					this.wait();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			searching = false;
			// Results for the device chosen from the list come back through servicesDiscovered and
			// serviceSearchCompleted.
			discoveryAgent.searchServices(null, searchUuids, selectedDevice, this);
		}
		catch(BluetoothStateException e) {
			Alert errAlert = new Alert("ERROR", "Failed to start bluetooth discovery\n"+e, null, AlertType.ERROR);
			display.setCurrent(errAlert);
			e.printStackTrace();
		}
	}


	public final void deviceDiscovered(RemoteDevice device, DeviceClass classe) {

		System.out.println("New device...."+device);
		ImageLoader.appendInfo("new device \n");
		// The device is added before the name lookup, so the Vector gains an element even when the
		// list entry falls back to the address, keeping indices in step.
		devices.addElement(device);
        try {
			ImageLoader.appendInfo(device.getFriendlyName(false)+"\n");
			append("Device:"+device.getFriendlyName(false) +" "+classe.getMajorDeviceClass(), null);
		}catch(IOException e) {
			// When the friendly name can't be read, the Bluetooth address becomes the list entry.
			append(device.getBluetoothAddress(), null);
			ImageLoader.appendInfo(device.getBluetoothAddress()+"\n");
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Each record's URL is listed and written to serviceUrl, so with several records connectToGps
	 * uses the last one.
	 */
	public final void servicesDiscovered(int transID, ServiceRecord[] services) {

		System.out.println("New service....");
		ImageLoader.appendInfo("service discovered\n");
		for(int i=0;i<services.length;i++) {
			ServiceRecord rec = services[i];
			System.out.println("le service:"+rec.getConnectionURL(0,false));
			append("Service:"+rec.getConnectionURL(0,false), null);
			serviceUrl = rec.getConnectionURL(0,false);
			ImageLoader.appendInfo(rec.getConnectionURL(0,false));
		}

	}
	
	public final void serviceSearchCompleted(int transID, int respCode) {
		System.out.println("Service search completed...");
		ImageLoader.appendInfo("services search completed\n");
		setTitle("Services founds");
		// Runs even when no service was found; connectToGps then shows its error alert, which
		// returns to this list, instead of returnScreen.
		connectToGps();
		if (serviceUrl != null)
			display.setCurrent(this.returnScreen);
	}
	
	public final void inquiryCompleted(int discType) {
		System.out.println("Inquiry completed...");
		ImageLoader.appendInfo("discovery compmleted\n");
		if(devices.size()>0)
			setTitle("Devices founds");
		else setTitle("No devices founds");
	}
	
	/**
	 * Connexion to GPS antenna
	 */
	private void connectToGps() {
		// A non-null serviceUrl is the only check made; the new GpsConnection receives this
		// screen, and the map is passed on through its map field.
		if(serviceUrl!= null) {
			display.setCurrent(new Alert("Starting", "Starting with last found GPS device",null, AlertType.INFO));
			this.gpsConnection = new GpsConnection(serviceUrl, this);
			this.gpsConnection.map = map;
		} else {
			display.setCurrent(new Alert("Error", "NO Bluettoth GPS found",null, AlertType.INFO));
		}
	}
	
	/**
	 * Vérifie si la connexion avec la antenne GPS est établie
	 * @return true if connected
	 */
	public final boolean isConnected() {
		// Connected here means only that a GpsConnection object is held, not that its link is
		// open.
		if(gpsConnection != null)
			return true;
		
		return false;
	}
	
	public final void disconnectGps() {
		if(isConnected()) {
			// Clears running on the connection and forgets it, so isConnected turns false and
			// reconnect will build a new one.
			gpsConnection.running = false;
			gpsConnection = null;
			display.setCurrent(new Alert("Stopping", "Stopping connection with GPS receiver",null, AlertType.INFO));
		}
	}
	
	public final void reconnect() {
		if (!isConnected())
		connectToGps();
	}
	
	/**
	 * The errorAlert test comes first because that alert's Cancel command has type CANCEL and
	 * would otherwise fall through to the last branch, which connects.
	 */
	public final void commandAction(Command cmd, Displayable d) {
		if (d == this.errorAlert) {
			if (cmd.getCommandType() == Command.OK) {
				display.setCurrent(this);
				startDiscovery();
			}
			else
				display.setCurrent(returnScreen);
		} else if (cmd == List.SELECT_COMMAND) {
			if (!searching) {
				// the list holds services: picking one connects, no device is picked
				connectToGps();
				return;
			}
			// The index is valid for devices because deviceDiscovered appends to both in the same
			// order; sel is -1 when nothing is selected.
			int sel = getSelectedIndex();
			System.out.println("Select command:"+sel);
			if (sel >= 0) {
				// The list is emptied so servicesDiscovered can fill it with service URLs.
				deleteAll();
				selectedDevice = (RemoteDevice)devices.elementAt(sel);

				// The inquiry is cancelled before notify; the waiting thread then starts the
				// service search.
				discoveryAgent.cancelInquiry(this);
				try { 
					setTitle(selectedDevice.getFriendlyName(false));
				} catch(IOException e) {
					e.printStackTrace();
				}
				synchronized(this) {
					this.notify();
				}
			}
		} else if (cmd.getCommandType() == Command.EXIT ) {
			display.setCurrent(returnScreen);
		}
		else {
			connectToGps();
		}
	}
}
