package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 *
 * Fetch data from an HTTP Url
 */
public final class UrlFetcher implements Runnable
{
	/** the url used for fetching the data **/
	public String url;
	/** the StringBuffer with the data fetched **/
	public StringBuffer content;
	/** the notice handler that needs to be invoked **/
	public DataHandler listener;
	
	/** 
	 * Create a fetcher for the given url.
	 * 
	 * @param url the url to fetch
	 */
	public UrlFetcher(String url)
	{
		content=new StringBuffer();
		this.url = url;
		listener=null;// must be set explicitely
	}
	
	/**
	 * Start fetching the url in a new thread.
	 */
	public final void start()
	{
		Thread t2 = new Thread(this);
		t2.start();
	}
	
	
	/**
	 * Fetch the url, following redirects, and pass each line to the
	 * listener.
	 */
	public final void run()
	{
		// A listener gets either handleError or handleNotice, never both. It gets neither when
		// handleLine returns false.
		int count = 0;
		
		HttpConnection con = null;
		InputStream is = null;
		
		String newUrl=this.url;
		try
		{
			int rc=-1;
			// At most 10 requests. A response still redirecting after that keeps its 3xx code and
			// is reported as an error.
			while (count++<10)
			{
				System.out.println("URL:"+newUrl);
				con = (HttpConnection)Connector.open(newUrl);
				con.setRequestMethod("GET");
				rc = con.getResponseCode();
				if ( rc != HttpConnection.HTTP_TEMP_REDIRECT &&
						rc != HttpConnection.HTTP_MOVED_TEMP &&
						rc != HttpConnection.HTTP_MOVED_PERM)
					break;
				newUrl = con.getHeaderField("Location");
				if  (newUrl.indexOf("://")==-1)
					newUrl="http://"+con.getHost()+newUrl;
				con.close();
				System.out.println("Status:"+rc+" Redirecting to "+newUrl);
			}
			if (rc != HttpConnection.HTTP_OK)
			{
				content.append("Error:"+rc);
				if (listener!=null)
				{
					listener.handleError(rc);
					// the listener got the error, no notice follows
					return;
				} else
				{
					// Without a listener the exception is only printed in the catch below, and no
					// notice is sent.
					throw
							new IOException("Response status not OK ["+rc+"]");
				}
			} else
			{
				is = con.openInputStream();
				
				// When handleStream returns false, lines are not read here, but handleNotice still
				// follows.
				if (listener==null ||listener.handleStream(is))
				{
					int v;
					
					StringBuffer line=new StringBuffer();
					
					// fetch selection
					while ((v = is.read())!=-1)
					{
						// Each byte becomes one char, so multi-byte UTF-8 text is not decoded. The
						// line given to the listener includes its '\n'.
						line.append((char)v);
						System.out.print((char)v);
						if ((char)v=='\n')
						{
							boolean valid=true;
							if (listener!=null)
								valid=listener.handleLine(line.toString());
							// the listener stopped the fetch, no notice follows
							if (!valid)
								return;
							line.setLength(0);
						}
						content.append((char)v);
					}
					System.out.println("\nLu:"+line.toString());
					// the last line may end without a newline
					if (listener!=null && line.length()>0)
						listener.handleLine(line.toString());
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			if (listener!=null)
			{
				// a failed fetch is reported as an error, no notice follows
				listener.handleError(-1);
				return;
			}
		} finally
		{
			try
			{
				if (is!=null)
					is.close();
				if (con!=null)
					con.close();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		if (listener!=null)
			listener.handleNotice(this);
	}
}
