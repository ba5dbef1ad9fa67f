/*
 * Shows the titles of a feed's items as an implicit list, opens a chosen item in a detail form,
 * and from there fetches the item's link to move the map to the position found in that page. The
 * constructor creates the feed loader and starts a thread whose first pass fetches the feed and
 * fills the list. After that pass the thread only sleeps. The detail form and the selected item
 * are shared between commandAction and showItem. As the fetcher's DataHandler, handleLine looks
 * for a position in the page and handleError writes into the jump alert.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public final class PlaceListScreen extends List
implements Runnable, CommandListener, DataHandler
{
	public Form itemForm = null;
	/**
	 * Makes run() fetch the feed only once; it is cleared after the first attempt whether the
	 * fetch succeeded or threw.
	 */
	public boolean firstRun = true;
	
	// the handle on the display object used to switch screens
	public Display display;

	public Thread loaderThread;
	public MapProjection mapView;

	public FeedLoader feedLoader;
	public FeedItem selectedItem=null;
	
	public Command backCommand = new Command("Back",Command.STOP,3);
	public Command gotoCommand = new Command("Goto",Command.STOP,1);
	
	/**
	 * Stays null until the first Goto, so an error reported before then is not shown.
	 */
	public Alert jumpAlert=null;
	
	public PlaceListScreen(Display display, MapProjection mapView)
	{
		super("Loading.....",List.IMPLICIT);
		
		this.display = display;
		this.mapView =  mapView;
		
		// Runs before the thread starts, so feedLoader is set when run() calls fetch().
		loadFeed();
		loaderThread = new Thread(this);
		loaderThread.start();
	
		setCommandListener(this);
	}
	
	
	public final void handleError(int error)
	{
		if (jumpAlert!=null)
		{
			jumpAlert.setString("ERROR..."+error);
		}
	}
	
	public final boolean handleStream(InputStream is)
	{
		return true;
	}

	public final void commandAction(Command c, Displayable d)
	{
		System.out.println(c+" "+d);
		if (d==this)
		{
			// Any command other than the implicit selection returns to the map.
			if (c != SELECT_COMMAND)
			{
				display.setCurrent(mapView);
			} else
			{
				if (size() > 0)
				{
					// The list index matches the index in route.points because populateList
					// appends titles in that order; the size check keeps an empty list from giving
					// index -1.
					selectedItem = (FeedItem) feedLoader.route.points.elementAt(getSelectedIndex());
					showItem(selectedItem);
					display.setCurrent(itemForm);
				}
			}
		} else if (d == itemForm)
		{
			if (c == gotoCommand)
			{
				// The fetch runs in its own thread while the alert is shown; handleLine switches
				// to the map if it finds a position.
				fetchItem(selectedItem);
				jumpAlert = new Alert("Jumping ....",selectedItem.title,null,AlertType.INFO);
				display.setCurrent(jumpAlert);
			} else
			{
				display.setCurrent(this);
			}
		}
	}
	
	private void showItem(FeedItem fi)
	{
		if (itemForm == null) // create it
		{
			System.out.println("Create new item form");
			itemForm = new Form(fi.title);
			itemForm.addCommand(gotoCommand);
			itemForm.addCommand(backCommand);
			itemForm.setCommandListener(this);
		} else
		{
			itemForm.setTitle(fi.title);
		}
		// The form is reused, so the previous item's fields are removed before the new ones are
		// appended.
		while (itemForm.size() > 0)
		{
			System.out.println("Delete item");
			itemForm.delete(0);
		}
		System.out.println("Title:"+fi.title);
		itemForm.append(new StringItem("Title:",fi.title));
		itemForm.append(new StringItem("Description:",fi.description));
		itemForm.append(new StringItem("Link:",fi.link));
	}
	
	private void populateList()
	{
		while (size() > 0)
		{
			delete(0);
		}
		
		for (int  i = 0;i < feedLoader.route.points.size();i++)
		{
			append(((FeedItem) feedLoader.route.points.elementAt(i)).title, null);
		}
		
	}
	
	private void fetchItem(FeedItem fi)
	{
		UrlFetcher uf= new UrlFetcher(fi.link);
		uf.listener=this;
		uf.start();
	}
	
	public final void handleNotice(UrlFetcher uf)
	{
		setTitle("Places to go...");
	}
	
	public final boolean handleLine(String line)
	{
		if (line.indexOf("geo.position")!=-1)
		{
			int start = line.indexOf("content=\"");
			// For content="48.85;2.35" the text before ';' is read as latitude and the text up to
			// the closing quote as longitude; goTo takes longitude first, and returning false
			// stops the fetcher reading further lines.
			start+=9; // advance index by length of content="
			int end;
			end = line.indexOf(';',start);
			String lat = line.substring(start,end);
			end++; // advance index by length of ';'
			String lon = line.substring(end,line.indexOf('"',end));
			
			System.out.println("lat:"+lat+" lon:"+lon);
			this.mapView.goTo(Float.parseFloat(lon),Float.parseFloat(lat),3,true);
			display.setCurrent(mapView);
			return false;
		}
		return true;
	}
	
	/**
	 * Create the feed loader and fill the list if it already has items.
	 */
	private void loadFeed()
	{
		Route r = new Route("GoogleEarth","http://places.example/generated/google/newest_v3.rss");
		feedLoader = new FeedLoader(r);
		// A fresh loader normally has no points yet, so the list is filled later by run().
		if (feedLoader.route.points.size() == 0)
			return;
		populateList();
	}
	
	public final void run()
	{
		try
		{
			for (;;)
			{
				if (firstRun)
				{
					try
					{
						feedLoader.fetch();
						populateList();
					} catch (Exception e)
					{
						System.out.println("Error: "+e.getMessage());
					}
					firstRun=false;
					
				}
				
				// Don't burn cpu
				long l = System.currentTimeMillis();
				long spent;
				
				// Give some time
				if ((spent = System.currentTimeMillis() - l) < 100)
				{
					// The time is taken just before the check, so spent is near zero and each pass
					// sleeps about 75 ms.
					Thread.sleep(75 - spent);
				}
			}
		} catch (InterruptedException e)
		{
			// An interrupt ends the thread.
			return;
		}
	}
}
