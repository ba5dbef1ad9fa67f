/*
 * Provides an image item that starts a thread in its constructor to fetch url over HTTP GET. It
 * follows redirects, decodes the body through ImageLoader and installs the result with setImage.
 * Until then the item shows its alt text. The thread rewrites the shared url field on each
 * redirect and fills image on success.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

public final class UrlImageItem extends ImageItem implements Runnable {
    public String url;
    public Image image;

    public UrlImageItem(String url) {
        // "Loading..." is the alt text shown while no image is set.
        super("Ima", null, ImageItem.LAYOUT_CENTER, "Loading...");
        this.url = url;
        System.out.println("Image displayer:" +url);
        //-- load image concurrently
        Thread t = new Thread(this);
        t.start();
    }

    public void run() {
        HttpConnection c = null;
        InputStream is = null;
        try {
            int rc = -1;
            System.out.println("Loading1..");
            //--- follow at most 10 redirects
            for (int i=0; i++<10; ) {
                c = (HttpConnection)Connector.open(url);
                c.setRequestMethod(HttpConnection.GET);
                rc = c.getResponseCode();
                if (rc == HttpConnection.HTTP_TEMP_REDIRECT
                        || rc == HttpConnection.HTTP_MOVED_TEMP
                        || rc == HttpConnection.HTTP_MOVED_PERM) {

                    String loc = c.getHeaderField("Location");
                    c.close();
                    // The url field ends up holding the last address that was requested.
                    url = loc;
                    System.out.println("Status:" +rc +" Redirecting to " +url);
                } else {
                    break;
                }
            }
            // Any non-200 final status leaves the placeholder in place, and finally still closes
            // the connection.
            if ( rc != HttpConnection.HTTP_OK ) {
                return;
            }
            //--- now get actual file contents
            is = c.openInputStream();
            System.out.println("Loading..");
            image = ImageLoader.loadImage(is);
            System.out.println("Loaded..");
            setImage(image);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed before its connection.
                if (is != null) is.close();
                if (c != null) c.close();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

    }

}
