/*
 * Downloads an RSS feed and appends one `FeedItem` per `item` element to `route.points`. `fetch`
 * makes itself the listener of a `UrlFetcher` and runs it on the calling thread. The fetcher hands
 * the response stream to `handleStream`, which does the whole parse with the kXML pull parser.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Downloads the RSS feed at route.url and fills route.points with its FeedItems.
 */
public final class FeedLoader implements DataHandler
{
	public Route route;

	public FeedLoader(Route route)
	{
		this.route = route;
	}

	/**
	 * Downloads and parses on the caller's thread.
	 */
	public final void fetch()
	{
		UrlFetcher fetcher = new UrlFetcher(route.url);
		fetcher.listener = this;
		fetcher.run();
	}

	public final boolean handleStream(InputStream is)
	{
		// Null outside an `item` element, so the channel's own title, description and link are not
		// read into any item.
		FeedItem item = null;
		try
		{
			KXmlParser parser = new KXmlParser();
			parser.setInput(new InputStreamReader(is));
			int type;
			while ((type = parser.next()) != XmlPullParser.END_DOCUMENT)
			{
				// Each `item` start tag begins a new `FeedItem`, and the matching end tag appends
				// it, so items keep their order in the feed.
				if (type == XmlPullParser.START_TAG && parser.getName().equals("item"))
					item = new FeedItem();
				else if (type == XmlPullParser.END_TAG && parser.getName().equals("item"))
				{
					route.points.addElement(item);
					item = null;
				}
				else if (type == XmlPullParser.START_TAG && item != null)
				{
					if (parser.getName().equals("title"))
						item.title = parser.nextText();
					else if (parser.getName().equals("description"))
						item.description = parser.nextText();
					else if (parser.getName().equals("link"))
						item.link = parser.nextText();
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// the stream is read here, UrlFetcher reads no lines
		return false;
	}

	public final boolean handleLine(String line)
	{
		return true;
	}

	public final void handleNotice(UrlFetcher caller)
	{
	}

	public final void handleError(int error)
	{
	}
}
