package unnamed;

import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * File access for the tile cache, through JSR-75.
 */
public final class FileIo
{
	/**
	 * Returns the URL of an existing directory: url itself, or the same folder under the first
	 * root when the device has no root of that name.
	 */
	public static String ensureDirectory(String url)
	{
		try
		{
			String path = url.substring("file:///".length());
			int slash = path.indexOf('/');
			String root = path.substring(0, slash + 1);
			String first = null;
			boolean known = false;
			Enumeration roots = FileSystemRegistry.listRoots();
			while (roots.hasMoreElements())
			{
				String r = (String)roots.nextElement();
				if (first == null)
					first = r;
				if (r.equals(root))
					known = true;
			}
			// With no roots listed, the url is kept as given.
			if (!known && first != null)
				url = "file:///" + first + path.substring(slash + 1);
			FileConnection fc = (FileConnection)Connector.open(url);
			if (!fc.exists())
				fc.mkdir();
			fc.close();
		} catch (Exception e)
		{
			// Errors are only printed; the possibly rewritten url is still returned.
			System.out.println("ERROR: cache directory " + url + " " + e);
		}
		return url;
	}

	/**
	 * Returns null when the file does not exist.
	 */
	public static InputStream openInputStream(String url) throws IOException
	{
		FileConnection fc = (FileConnection)Connector.open(url, Connector.READ);
		InputStream is = null;
		// A stream opened before close stays usable after the connection is closed.
		if (fc.exists())
			is = fc.openInputStream();
		fc.close();
		return is;
	}

	public static OutputStream openOutputStream(String url) throws IOException
	{
		FileConnection fc = (FileConnection)Connector.open(url);
		// An existing file is truncated so shorter new content leaves no old tail.
		if (!fc.exists())
			fc.create();
		else
			fc.truncate(0);
		OutputStream os = fc.openOutputStream();
		fc.close();
		return os;
	}
}
