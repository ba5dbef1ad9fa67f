/*
 * Fetches a URL on a UrlFetcher and turns the XML it returns into map content. RSS items, KML
 * Placemarks and GPX waypoints become Landmarks, and a KML LineString or the longest GPX track
 * segment becomes the map's overlayPath. The constructor shows a loading alert that stays up and
 * starts the fetch; the fetcher then calls handleStream with the body or handleError with a code.
 * handleStream walks the parser events once, using the in... flags to remember which element it is
 * inside. On reaching the end of the document it shows the map zoomed to fit.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Loads a feed (GeoRSS, KML or GPX) and puts its places and paths on the map.
 */
public final class FeedLoader2 implements DataHandler {
	public Display display;
	public MapProjection mapCanvas;
	/**
	 * Kept so each finished item can put a progress message in it.
	 */
	public Alert loadingAlert;
	public String url;

	/**
	 * The loading alert stays up until the feed or an error replaces it. The fetch reports back
	 * through handleStream or handleError.
	 */
	public FeedLoader2(Display display, MapProjection lmapCanvas, String url,
			String text) {
		this.display = display;
		this.mapCanvas = lmapCanvas;
		this.url = url;
		loadingAlert = new Alert("Loading", text, null, AlertType.INFO);
		display.setCurrent(loadingAlert);
		loadingAlert.setTimeout(Alert.FOREVER);

		if (ImageLoader.verbose)
			System.out.println("url:" + url);

		// The fetch runs with this object as listener, so every result arrives later through the
		// DataHandler methods, not from this constructor.
		UrlFetcher fetch = new UrlFetcher(url);
		fetch.listener = this;
		fetch.start();
	}

	/**
	 * Notices are ignored.
	 */
	public final void handleNotice(UrlFetcher fetch) {
	}

	/**
	 * The alert has no timeout, and the map is shown once it is dismissed.
	 */
	public final void handleError(int error) {
		String msg = "Error " + error
				+ " while accessing the URL " + url
				+ "\n check the URL..";


		Alert al = new Alert("Error", msg, null, AlertType.ERROR);
		al.setTimeout(Alert.FOREVER);
		display.setCurrent(al, mapCanvas);
	}

	/**
	 * Returns false and ignores the line; this loader parses only through handleStream.
	 */
	public final boolean handleLine(String text) {
		return false;
	}

	/**
	 * Parses the feed and adds its places and paths to the map.
	 * @param st
	 * @return always false
	 */
	public final boolean handleStream(InputStream st) {
		// Counts items and Placemarks turned into Landmarks; the catch uses it to choose between a
		// no-result alert and the map.
		int count = 0;

		try {
			KXmlParser parser = new KXmlParser();
			parser.setInput(new InputStreamReader(st));
			// These flags record which element the parser is in: inLoc covers an RSS item or a KML
			// Placemark, and inWaypoint covers a GPX wpt.
			boolean inName = false;
			boolean inDesc = false;
			boolean inLoc = false;
			boolean inLineString = false;
			boolean inWaypoint = false;

			// Latitude and longitude are not reset after each item, so an item without its own
			// position reuses the previous one's values.
			String latitude = "";
			String longitude = "";
			String name = "";
			String description = "";
			String iconUrl = null;
			String photoUrl = null;
			String phoneNumber = null;
			Landmark waypoint = null;
			int[] path = null;
			int pathPtr = 0;
			
			// remove all current landmarks
			mapCanvas.clearOverlays();

			// Each continue restarts this loop for the next event; the loop ends only at
			// END_DOCUMENT or on an exception, such as a bad number in parseFloat.
			for (;;) {
				int type = parser.next();
				switch (type) {
				case XmlPullParser.START_TAG:
					// The start-tag tests run in order, so the LineString test below takes
					// coordinates inside a line before the inLoc test can read them as a single
					// point.
					if (parser.getName().equals("item")) {
						inLoc = true;
						continue;
					}
					if (parser.getName().equals("Placemark")) {
						inLoc = true;
						continue;
					}
					if (parser.getName().equals("LineString")) {
						inLineString = true;
						continue;
					}
					if (parser.getName().equals("coordinates") && inLineString) {
						// Moves to the text event that holds the whole coordinate list.
						parser.next();
						String coordinates = parser.getText();
						System.out.println("Coord:" + coordinates);
						// on fait le calcul pour dimensionner le nombre d'elements
						int nbr = 0;
						int x1 = 0;
						// nbr counts the points, each running from a comma to the next space, with
						// or without altitude. Example "1,2,0 3,4" gives 2, so 5 slots for the 4
						// ints written and the end marker.
						while (x1 != -1) {
							x1 = coordinates.indexOf(',', x1);
							if (x1 != -1)
								x1 = coordinates.indexOf(' ', x1);
							nbr++;
						}
						x1 = 0;
						System.out.println("Count:" + nbr);
						int[] listCoord = new int[2 * nbr + 1];
						int in = 0;
						int x2 = 0;
						// Each pass reads lon up to a comma and lat up to the next comma, space or
						// end, stores x then y, and jumps to the next space.
						while (x1 != -1 && (x2 = coordinates.indexOf(',', x1)) != -1) {
							listCoord[in++] = MapProjection.lonToX(Float
									.parseFloat(coordinates.substring(x1, x2)));
							x1 = coordinates.indexOf(',', x2 + 1);
							int space = coordinates.indexOf(' ', x2 + 1);
							if (x1 == -1 || (space != -1 && space < x1))
								x1 = (space == -1) ? coordinates.length() : space;
							listCoord[in++] = MapProjection.latToY(Float
									.parseFloat(coordinates.substring(x2 + 1, x1)));
							x1 = coordinates.indexOf(' ', x2 + 1);
							System.out.println("" + listCoord[in - 2] + " "
									+ listCoord[in - 1]);
						}
						// the slot after the last pair ends the path
						listCoord[in] = -1;
						// affecte le résultat
						mapCanvas.overlayPath = listCoord;

						// Steps over the closing coordinates tag so it never reaches the END_TAG
						// case.
						parser.next();
						continue;
					}
					
					// Route track detail

					if (parser.getName().equals("trkseg")) {
						// A new segment starts with an empty buffer; an earlier segment not kept
						// at its end tag is dropped.
						path = null;
						pathPtr = 0;
						continue;
					}

					if (parser.getName().equals("trkpt")) {
						// A missing lat or lon attribute counts as 0.
						String alat = "0";
						String alon = "0";

						for (int n = 0; n < parser.getAttributeCount(); n++) {
							String attrName = parser.getAttributeName(n);
							String v = parser.getAttributeValue(n);

							if (attrName.equals("lat")) {
								alat = v;
							}

							if (attrName.equals("lon")) {
								alon = v;
							}
						}

						// The buffer is made on the first point and grows by 256 ints when full;
						// pathPtr counts ints, two per point.
						if (path == null) {
							path = new int[256];
						}

						if (pathPtr >= path.length) {
							int[] x = new int[path.length + 256];
							System.arraycopy(path, 0, x, 0, path.length);
							path = x;
						}

						// Track points are stored x first, then y.
						path[pathPtr++] = MapProjection.lonToX(Float.parseFloat(alon));
						path[pathPtr++] = MapProjection.latToY(Float.parseFloat(alat));
						continue;
					}

					// The Landmark is added at once, and the child tags read below fill in its
					// title and description.
					if (parser.getName().equals("wpt")) {
						inWaypoint = true;

						String lat2 = "0";
						String lon2 = "0";

						for (int n = 0; n < parser.getAttributeCount(); n++) {
							String attrName = parser.getAttributeName(n);
							String v = parser.getAttributeValue(n);

							if (attrName.equals("lat")) {
								lat2 = v;
							}

							if (attrName.equals("lon")) {
								lon2 = v;
							}
						}

						waypoint = new Landmark(Float.parseFloat(lon2), Float.parseFloat(lat2));
						mapCanvas.elements.addElement(waypoint);
						continue;
					}

					// Each child of a wpt is read as start tag, text and end tag: the two next
					// calls move to the text and then past the closing tag. name becomes the
					// title; cmt and desc both write the description, so the later one wins; sym
					// and other tags are skipped.
					if (inWaypoint) {
						String tag = parser.getName();
						parser.next();

						String v = parser.getText();

						parser.next();

						if (tag.equals("name")) {
							waypoint.title = v;
							continue;
						}
						
						if (tag.equals("cmt")) {
							waypoint.description = v;
							continue;
						}
						
						if (tag.equals("desc")) {
							waypoint.description = v;
							continue;
						}
						
						if (tag.equals("sym")) {
							continue;
						}

						continue;
					}

					// Children of an item or Placemark go through the same text-then-end-tag
					// steps, and each value is kept until the closing item or Placemark tag.
					if (inLoc) {
						/** add here specialisation for geoRSS **/
						if (parser.getName().equals("geo:lat") || parser.getName().equals("latitude")) {
							parser.next();
							latitude = parser.getText();
							parser.next();

							System.out.println("Read: lat:" + latitude);
						}

						else if (parser.getName().equals("geo:long") || parser.getName().equals("longitude")) {
							parser.next();
							longitude = parser.getText();
							parser.next();

							System.out.println("Read: lon:" + longitude);
						}

						// a KML Point gives "lon,lat[,alt]"
						else if (parser.getName().equals("coordinates")) {
							parser.next();
							String point = parser.getText().trim();
							// For "2.35,48.85,0", comma is 4 and end is 10, so longitude is "2.35"
							// and latitude "48.85"; without an altitude, end is -1 and latitude
							// runs to the end of the text.
							int comma = point.indexOf(',');
							int end = point.indexOf(',', comma + 1);
							longitude = point.substring(0, comma);
							latitude = point.substring(comma + 1, end == -1 ? point.length() : end);
							parser.next();
						}

						else if (parser.getName().equals("name")) {
							parser.next();
							name = parser.getText();
							parser.next();

							System.out.println("Read: name:" + name);
						}

						else if (parser.getName().equals("icon")) {
							parser.next();
							iconUrl = parser.getText().trim();
							parser.next();

							System.out.println("Read: icon " + iconUrl);
						}
						
						else if (parser.getName().equals("tel")) {
							parser.next();
							phoneNumber = parser.getText().trim();
							parser.next();
						}
						
						else if (parser.getName().equals("photoURL")) {
							parser.next();
							photoUrl = parser.getText();
							parser.next();
						}

						// title and description are not read here; their flags make the TEXT case
						// collect the text, and the matching end tags clear the flags.
						if (parser.getName().equals("title")) {
							inName = true;
							name = new String();
						}

						if (parser.getName().equals("description")) {
							inDesc = true;
							description = new String();
						}
					}
					continue;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals("item")
							|| parser.getName().equals("Placemark")) {
						inLoc = false;

						System.out.println("Location: " + longitude + " lat:"
								+ latitude + " name:" + name);

						// A missing or unparsable latitude or longitude makes parseFloat throw,
						// which ends the whole parse in the catch below.
						Landmark loc = new Landmark(Float.parseFloat(longitude),Float.parseFloat(latitude));
						loc.title = name;
						loc.phone=phoneNumber;
						loc.imageUrl=iconUrl;
						loc.description=description;
						loc.photoUrl=photoUrl;
						mapCanvas.elements.addElement(loc);
						// The optional fields are cleared so the next item does not inherit them;
						// because name becomes null, an item without a title gets a null title.
						phoneNumber = null;
						iconUrl = null;
						photoUrl = null;
						name = null;

						loadingAlert.setString("Read " + description);
						description = "";

						count++;
						continue;
					}

					if (parser.getName().equals("wpt")) {
						inWaypoint = false;
						continue;
					}
					
					if (parser.getName().equals("trkseg")) {
						// Keeps the segment only when there is no path yet or the current one is
						// shorter, copying exactly pathPtr ints. Example: a 120-int segment
						// followed by an 80-int one leaves the first in place. Unlike the
						// LineString path, this copy has no -1 end marker.
						if (path != null && ((mapCanvas.overlayPath == null)
								|| (mapCanvas.overlayPath.length < pathPtr))) {
							mapCanvas.overlayPath = new int[pathPtr];
							System.arraycopy(path, 0, mapCanvas.overlayPath, 0, pathPtr);
							path = null;
						}
						continue;
					}
					if (parser.getName().equals("LineString")) {
						inLineString = false;
						continue;
					}
					if (parser.getName().equals("title")) {
						inName = false;
						continue;
					}

					if (parser.getName().equals("description")) {
						inDesc = false;
					}
					continue;
				case XmlPullParser.TEXT:
					// Title text is appended, so a title split over several text events is joined;
					// description keeps only the latest text event.
					if (inName) {
						name = name + parser.getText();
						System.out.println("Name:"+name);
						continue;
					}

					if (inDesc) {
						description = parser.getText();
						System.out.println("Description:"+description);
					}
					continue;
				case XmlPullParser.END_DOCUMENT:
					// Shows the map with all the new content, zoomed to fit it.
					display.setCurrent(mapCanvas);
					mapCanvas.zoomToFit();
					mapCanvas.repaint();
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// With nothing read, the user sees a no-result alert before the map; otherwise the
			// places read before the error are kept.
			if (count == 0) {
				Alert info = new Alert("Fetching...", "No result found...",
						null, AlertType.ERROR);
				display.setCurrent(info, mapCanvas);
			} else
				// the places read before the error are shown
				display.setCurrent(mapCanvas);
			return false;
		}
	}
}
