/*
 * Sends a registration request to a map server from an info alert and shows the server's reply.
 * The constructor builds the query from stored settings and starts a thread for run(). That thread
 * sends device properties, every setting and each landmark of the map as request headers, then
 * reads a line-based "key:value" reply. Reply fields update the stored user id, choose the message
 * shown, may add a new-version notice, and apply "AC" actions that write settings or add or remove
 * landmarks on the map. The map reference is static and is shared with commandAction, which
 * returns to the map's main screen.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;

import net.landspurg.mapMain;

public final class ServerDialog extends Alert
implements Runnable,CommandListener
{
	public String serverUrl;


	/**
	 * Replaced by a new table at the start of run() and filled with one entry per "key:value"
	 * reply line.
	 */
	public Hashtable responseFields=null;
	
	public Gauge gauge=null;
	/**
	 * Holds every appendLog message, while the alert itself shows only the latest one; on failure
	 * it is shown after the exception text.
	 */
	public String log="";
	public Display display;

	/**
	 * Static, so the map given to the most recent constructor is the one every instance uses.
	 */
	public static mapMain map=null;
	public SettingsStore settings;
	
	public ServerDialog(Display display, SettingsStore settings, mapMain map, String message)
	{
		super("About...",message,null,AlertType.INFO);
		this.settings=settings;
		ServerDialog.map=map;
		setTimeout(Alert.FOREVER);
		addCommand(new Command("OK",Command.OK,1));
		setCommandListener(this);
		
		// An indefinite gauge; advanceGauge moves it once per reply line read.
		gauge=new Gauge(null,false,Gauge.INDEFINITE,Gauge.INCREMENTAL_IDLE);
		ImageLoader.setAlertIndicator(this,gauge);
		this.display=display;

		serverUrl="http://mapserver.example/register.php";
		
		// -1 means no id is stored yet; the dummy parameter lets every following parameter start
		// with '&'. An Id of 42 gives "?id=42".
		int id=getUserId();
		if (id!=-1)
		{
			serverUrl+="?id="+getUserId();
		} else
		{
			serverUrl+="?dummy=1";
		}
		String user=settings.getString("username",null);
		if (user!=null)
		{
			// encode turns a null password into the encoded text "null" through String.valueOf.
			serverUrl+="&username="+encode(user)+"&password="+encode(settings.getString("password",null));
		}
		String friends=settings.getString("friends",null);
		if (friends!=null)
		{
			serverUrl+="&friends="+encode(friends);
		}
		String nick=settings.getString("nick",null);
		if (nick!=null)
		{
			serverUrl+="&nickName="+encode(nick);
		}
		
		System.out.println("URL:"+urlForLog());
		
		// The request runs in its own thread so the constructor returns with the alert ready to
		// show.
		Thread t2 = new Thread(this);
		t2.start();
		
	
	}
	
	public final int getUserId()
	{
		return settings.getInt("Id",-1);
	}
	
	/**
	 * Percent-encodes a query value as UTF-8, so that '&', '=', spaces and the like stay in it.
	 */
	private static String encode(String value)
	{
		String hex="0123456789ABCDEF";
		StringBuffer sb=new StringBuffer();
		try
		{
			byte[] b=String.valueOf(value).getBytes("UTF-8");
			for (int i=0;i<b.length;i++)
			{
				// Masking with 0xFF makes bytes above 127 non-negative; c>>4 and c&15 pick the two
				// hex digits. "a b&é" becomes "a%20b%26%C3%A9".
				int c=b[i]&0xFF;
				if ((c>='a'&&c<='z')||(c>='A'&&c<='Z')||(c>='0'&&c<='9')||c=='-'||c=='_'||c=='.')
					sb.append((char)c);
				else
					sb.append('%').append(hex.charAt(c>>4)).append(hex.charAt(c&15));
			}
		} catch (IOException e)
		{
			// If UTF-8 encoding is refused, the value is returned unencoded.
			return value;
		}
		return sb.toString();
	}
	
	/**
	 * The server url without the password part, for logging.
	 */
	private String urlForLog()
	{
		int pwd=serverUrl.indexOf("&password=");
		// Cutting at "&password=" also drops every parameter after it, such as friends and nick.
		return pwd==-1?serverUrl:serverUrl.substring(0,pwd);
	}
	
	private void appendLog(String toAppend)
	{
		log+="\n"+toAppend;
		setString(toAppend);
	}
	
	
	/**
	 * Send a request to the Map Server (asynchronously,
	 * in another thread).
	 */
	public final void run()
	{
		responseFields = new Hashtable();// used to index reponded fields
		HttpConnection con = null;
		InputStream in = null;
		
		if (ImageLoader.verbose)
			appendLog("sending...");
		try
		{
			int rc=-1;
			// Each pass opens the current URL and sends all headers again; the loop repeats only
			// while the server answers with a redirect.
			while(true)
			{
				con = (HttpConnection)Connector.open(serverUrl);
				con.setRequestMethod("GET");
				con.setRequestProperty("J2ME_CONFIGURATION", System.getProperty("microedition.configuration"));
				con.setRequestProperty("J2ME_PROFILES", System.getProperty("microedition.profiles"));
				String platform=System.getProperty("microedition.platform");
				// A missing platform property is sent as the text "null".
				if (platform==null)
					platform="null";
				con.setRequestProperty("J2ME_PLATFORM", platform);
				con.setRequestProperty("J2ME_ENCODING", System.getProperty("microedition.encoding"));
				con.setRequestProperty("J2ME_LOCALE", System.getProperty("microedition.locale"));
				con.setRequestProperty("J2ME_WIDTH",Integer.toString(getWidth()));
				con.setRequestProperty("J2ME_HEIGHT",Integer.toString(getHeight()));
				con.setRequestProperty("J2ME_ISCOLOR",String.valueOf(display.isColor()));
				con.setRequestProperty("J2ME_NUMCOLS",String.valueOf(display.numColors()));
				con.setRequestProperty("J2ME_TOTAL_MEMORY",String.valueOf(Runtime.getRuntime().totalMemory()));
				con.setRequestProperty("J2ME_FREE_MEMORY",String.valueOf(Runtime.getRuntime().freeMemory()));
				con.setRequestProperty("MAP_VERSION",settings.getString("Ver",null));
				String cellId=System.getProperty("CellID");
				if (cellId !=null)
				{
					System.out.println("CellID:"+cellId);
					con.setRequestProperty("CELL_ID",cellId);
				}
				
				// Send settings
				String value;
				Hashtable settingValues=settings.values;
				Enumeration e2=settingValues.keys();
				while (e2.hasMoreElements())
				{
					String key=(String) e2.nextElement();
					value=(String)settingValues.get(key);
					// Newlines are replaced by spaces because a header value must stay on one
					// line.
					value=value.replace('\n',' ');
					con.setRequestProperty("SETTINGS_"+key,value);
					System.out.println("SET:"+key+" "+(key.equals("password")?"***":value));
				}
				// Send known adresses to the server
				e2=map.landmarks.elements();
				Landmark l;
				while (e2.hasMoreElements())
				{
					l=(Landmark) e2.nextElement();
					value=l.serialize();
					value=value.replace('\n',' ');
					// Each landmark's header name is built from its title.
					con.setRequestProperty("ADR_"+l.title,value);
				}
				
				if (ImageLoader.verbose)
					appendLog("before resp...(get)");

				// The request is sent here, so every header must be set before this call.
				rc = con.getResponseCode();
				if (ImageLoader.verbose)
					appendLog("after  resp..."+rc);

				
				if ( rc != HttpConnection.HTTP_TEMP_REDIRECT &&
						rc != HttpConnection.HTTP_MOVED_TEMP &&
						rc != HttpConnection.HTTP_MOVED_PERM)
					break;
				
				// The Location header becomes the URL for the next pass.
				serverUrl = con.getHeaderField("location");
				con.close();
				
				
				if (ImageLoader.verbose)
					System.out.println("Redirecting to "+serverUrl);

			}
			if (ImageLoader.verbose)
				appendLog("after start2...");
			// Server errors are logged and the connection is closed; the status check below then
			// throws, so the catch block shows the error with the log.
			if (rc == HttpConnection.HTTP_NOT_IMPLEMENTED || rc == HttpConnection.HTTP_VERSION || rc == HttpConnection.HTTP_INTERNAL_ERROR
					|| rc == HttpConnection.HTTP_GATEWAY_TIMEOUT || rc == HttpConnection.HTTP_BAD_GATEWAY)
			{
				appendLog("WARNING: Server error status ["+rc+"] ");
				System.err.println("returned for url ["+urlForLog()+"]");
				if (con!=null)
				{
					con.close();
				}
			}
			if (rc != HttpConnection.HTTP_OK)
			{
				appendLog("Error, status:..."+rc);
				throw new IOException("Response status not OK ["+rc+"] for url:"+urlForLog());
			} else
				if (ImageLoader.verbose)
					appendLog("after ok...");

			in = con.openInputStream();
			if (ImageLoader.verbose)
				appendLog("open input stream...");
			
			// getLength gives -1 when the server sends no length; the value is only logged.
			int listLength = (int)con.getLength();
			if (ImageLoader.verbose)
				appendLog("get length..."+listLength);

			int v;
			
			StringBuffer sb = new StringBuffer();
			StringBuffer line=new StringBuffer();
			
			// read whole lines up to the one starting with "End"
			while ((v = in.read())!=-1)
			{
				// Only complete lines reach sb; reading stops after the line starting with "End"
				// or at end of stream. "Id:42\nInfo:Hi\nEnd\n" keeps all three lines, and a last
				// line without a newline is dropped.
				line.append((char)v);
				if ((char)v!='\n')
					continue;
				sb.append(line);
				if (line.toString().startsWith("End"))
					break;
				line.setLength(0);
				ImageLoader.advanceGauge(gauge);
			}
			String response=sb.toString();
			if (ImageLoader.verbose)
				System.out.println("\nLu:"+response);
			appendLog(response);
			
			// parse the "key:value" lines of the response
			int pos=0;
			while (true)
			{
				try
				{
					while (true)
					{
						// For "Id:42\nEnd\n", pos 0 gives sep 2 and next 5, so "Id" maps to "42"
						// and pos moves to 6. The value runs from the first ':' to the newline, so
						// "Info:a:b" stores "a:b".
						int next=response.indexOf('\n',pos);
						int sep=response.indexOf(':',pos);
						if (sep==-1)
							break;
						if (ImageLoader.verbose)
							System.out.println("pos:"+pos+" sep:"+sep+" next:"+next);
						String key="";
						// A line starting with ':' gets an empty key.
						if (sep>pos)
							key=response.substring(pos,sep);
						if (key.equals("End"))
							break;
						System.out.println("la..."+next+" sep:"+sep+" length:"+response.length());
						// A value is stored only when a newline follows the separator.
						if (next>sep)
						{
							String keyValue=response.substring(sep+1,next);
							if (ImageLoader.verbose)
								System.out.println("Key:"+key+" value:"+keyValue);
							responseFields.put(key,keyValue);
						}
						pos=next+1;
					}
				} catch (Exception e)
				{
					e.printStackTrace();
					continue;
				}
				String id=(String)responseFields.get("Id");
				System.out.println("ID.... "+id);
				if (id!=null)
				{
					// A non-numeric Id throws and ends in the outer catch; otherwise the new id is
					// stored and saved.
					int newId=Integer.parseInt(id);
					settings.putInt("Id",newId);
					settings.save(false);
				}
				getUserId();
				String error=(String)responseFields.get("Error");
				String warning=(String)responseFields.get("Warning");
				// Error wins over Warning, and Warning over Info, for the message shown.
				if (error==null)
				{
					if (warning!=null)
						setString(warning);
					else
						setString((String)responseFields.get("Info"));
				} else
				{
					setString(error);
				}
				String curVer;
				String ver;
				// The stored Ver is read only when CurVer is present. CurVer "1.5" against Ver
				// "1.4" replaces the message with the update notice.
				if ((curVer=(String)responseFields.get("CurVer"))!=null
						&& Float.parseFloat(curVer)>Float.parseFloat(ver=settings.getString("Ver",null)))
				{
					setString("There is a new version available ("+curVer+") your version is:"+ver+"\nPlease update....");
				}
				// apply the actions sent by the server ("AC..." keys, values as name!argument)
				Enumeration actions=responseFields.keys();
				while (actions.hasMoreElements())
				{
					String key=(String)actions.nextElement();
					String action=(String)responseFields.get(key);
					int idx;
					// An action needs a key starting with "AC" and a value of the form
					// name!argument; key "AC_PR_I1" with value "zoom!3" stores the int 3 under
					// "zoom".
					if (key.startsWith("AC") && (idx=action.indexOf('!'))!=-1)
					{
						String name=action.substring(0,idx);
						String arg=action.substring(idx+1);
						System.out.println("Property: Action:"+key+" keys:"+name+" value:"+arg);
						if (key.startsWith("AC_PR_S"))
						{
							settings.putString(name,arg);
							continue;
						}
						if (key.startsWith("AC_PR_I"))
						{
							settings.putInt(name,Integer.parseInt(arg));
							continue;
						}
						if (key.startsWith("AC_PR_B"))
						{
							boolean flag=false;
							// Only the exact text "true" gives true.
							if (arg.equals("true"))
								flag=true;
							settings.putBoolean(name,flag);
							continue;
						}
						if (key.startsWith("AC_ADR"))
						{
							String adr=name.substring(action.indexOf(':')+1);
							System.out.println("satarts with AC_ADR");
							if (key.startsWith("AC_ADR_RM"))
							{
								System.out.println("Adress remove....:"+adr);
								map.removeLandmark(adr);
								continue;
							}
							if (key.startsWith("AC_ADR_ADD"))
							{
								System.out.println("Adress add or replace....:"+adr);
								// Only adr goes to removal and logging; adding parses the whole
								// action value.
								Landmark added=Landmark.parse(action);
								map.addLandmark(added);
							}
						}
					}
				}
				// On success the outer loop runs only once.
				break;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			// The alert shows the exception followed by every logged step.
			setString(e.toString()+"\nContexte:"+log);
		} finally
		{
			try
			{
				// Runs after success or failure; the connection may already be closed by the
				// server-error branch.
				if (in!=null)
				{
					in.close();
				}
				if (con!=null)
				{ 
					con.close();
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		if (ImageLoader.verbose)
			System.out.println("ater start6");

	
		// Removes the progress indicator once the request has ended, whether it succeeded or
		// failed.
		ImageLoader.setAlertIndicator(this,null);
	}
	
	public final void commandAction(Command com, Displayable d)
	{
		// Any command, here only OK, returns to the map's main screen.
		display.setCurrent(map.mainScreen);
	}
}
