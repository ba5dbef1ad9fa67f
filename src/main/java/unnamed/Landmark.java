/*
 * Keeps one map point with its text, projects its longitude and latitude to map pixels through
 * MapProjection, and draws either a small icon or a text bubble for it on a view centred at a
 * given map position. The zoomDelta argument of the paint and distance methods shrinks pixel
 * offsets by a power of two. An optional image is downloaded on a separate thread, and a static
 * counter shared by every Landmark holds back new downloads while more than two are counted as
 * running. The point round-trips through a '!'-separated string of key:value pairs.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Landmark implements Runnable
{
    /**
     * Bubble geometry in pixels: box size, the arrow height between the point and the box bottom,
     * and how far the box's left edge sits left of the point.
     */
    public int boxWidth = 90;
    public int boxHeight = 80;
    public int arrowHeight = 15;
    public int boxOffset = 30;
    
    /**
     * Pixel position at the projection's base scale, valid only after updateProjection has run on
     * the current longitude and latitude.
     */
    public int mapX;
    public int mapY;
    public float longitude;
    public float latitude;
    
    public String title = "";
    public String description = "";
    public String phone = null;
    public String address = "";
    public String imageUrl = null;
    public Image image = null;
    public String photoUrl = null;
    public MapProjection listener = null;
    public int zoom = 1;
    public String label = null;
    public boolean satellite = false;
    /**
     * Selects the vector icon: 0 is a rounded head on a triangle, 1 a circle on a stick, 3 a
     * diamond, and 2 draws nothing.
     */
    public int iconType = 0;
    public int color = 0xFF8080;
    
    public Landmark(final String title, final float longitude, final float latitude, final int zoom, final boolean satellite)
    {
        this.init(title, longitude, latitude, zoom, satellite);
    }
    
    public Landmark(final float longitude, final float latitude)
    {
        this.longitude = longitude;
        this.latitude = latitude;
        this.updateProjection();
    }
    
    private void init(final String title, final float longitude, final float latitude, final int zoom, final boolean satellite)
    {
        this.title = title;
        this.longitude = longitude;
        this.latitude = latitude;
        this.updateProjection();
        this.zoom = zoom;
        this.satellite = satellite;
    }
    
    /**
     * Distance in view pixels; each offset is divided by 2^zoomDelta and truncated before
     * squaring, so at zoomDelta 2 an offset of 100 counts as 25.
     */
    public final int distance(final int x, final int y, final int zoomDelta)
    {
        final long dx = (this.mapX - x) / (1 << zoomDelta);
        final long dy = (this.mapY - y) / (1 << zoomDelta);
        return (int)Math.sqrt((float)(dx * dx + dy * dy));
    }
    
    public final void paintIcon(final Graphics graphics, int mapX, int mapY, final int width, final int height, final int zoomDelta)
    {
        if(iconType == 2)
            return;
        
        // Puts the view centre at the screen centre: with width 240, this.mapX 1000, mapX 900 and
        // zoomDelta 1, x becomes 120 + 50 = 170.
        mapX = width / 2 + (this.mapX - mapX) / (1 << zoomDelta);
        mapY = height / 2 + (this.mapY - mapY) / (1 << zoomDelta);
        // The negative bounds let an icon lying partly off the left or top edge still be drawn; a
        // loaded image replaces the vector icon.
        if (mapX > -this.boxWidth && mapY > -this.boxHeight && mapX < width && mapY < height && this.image == null)
        {
            graphics.setColor(this.color);
            if(this.iconType == 0)
            {
                graphics.fillRoundRect(mapX + 5, mapY - 25, 12, 12, 9, 9);
                graphics.setColor(0);
                graphics.drawRoundRect(mapX + 5, mapY - 25, 12, 12, 9, 9);
                graphics.setColor(this.color);
                graphics.fillTriangle(mapX, mapY, mapX + 11, mapY - 13, mapX + 6, mapY - 17);
                graphics.setColor(0);
                graphics.drawLine(mapX, mapY, mapX + 11,  mapY - 13);
                graphics.drawLine(mapX, mapY, mapX + 6,  mapY - 17);
            }
            else if(this.iconType == 1)
            {
                graphics.fillArc(mapX + 10, mapY - 16, 8, 8, 0, 360);
                graphics.setColor(0);
                graphics.drawLine(mapX, mapY, mapX + 10,  mapY - 10);
                graphics.drawArc(mapX + 10, mapY - 16, 7, 7, 0, 360);
            }
            else if(this.iconType == 3)
            {
                // draw diamond
                graphics.fillTriangle(mapX - 5, mapY, mapX, mapY - 5, mapX, mapY + 5);
                graphics.fillTriangle(mapX + 5, mapY, mapX, mapY - 5, mapX, mapY + 5);
                graphics.setColor(0);
                graphics.drawLine(mapX - 5,  mapY, mapX, mapY - 5);
                graphics.drawLine(mapX, mapY - 5,  mapX + 5, mapY);
                graphics.drawLine(mapX + 5,  mapY, mapX, mapY + 5);
                graphics.drawLine(mapX, mapY + 5,  mapX - 5, mapY);
            }
        }
        
        // The image is drawn whether or not the point passed the bounds test, centred horizontally
        // with its bottom on the point. Each paint before it arrives starts another thread, and
        // run returns at once when the image is already set or imageUrl has been cleared.
        if(imageUrl != null)
        {
            if(this.image != null)
            {
                graphics.drawImage(image, mapX - (image.getWidth()/2), mapY, Graphics.BOTTOM | Graphics.LEFT);
            }
            else
            {
                // image not loaded yet: fetch it in the background
                (new Thread(this)).start();
            }
        }
    }
    
    /**
     * These accessors are synchronized on the class so the shared counter changes under one lock;
     * the increment and decrement return the value before the change.
     */
    private static synchronized int getActiveThreads()
    {
        return activeThreads;        
    }
    
    private static synchronized int incrementActiveThreads()
    {
        return activeThreads++;        
    }
    
    private static synchronized int decrementActiveThreads()
    {
        return activeThreads--;
    }
    
    private static int activeThreads = 0;
    
    public final void paintBubble(final Graphics graphics, int mapX, int mapY, final int width, final int height, final int zoomDelta)
    {
        mapX = width / 2 + (this.mapX - mapX) / (1 << zoomDelta);
        mapY = height / 2 + (this.mapY - mapY) / (1 << zoomDelta);
        graphics.setColor(0xFFFFFF);
        // While a loaded image is shown, the arrow stretches to the image height so the bubble
        // sits above the picture; the field is put back at the end.
        int old = this.arrowHeight;
        if(image != null) {
            arrowHeight = image.getHeight();
        }
        graphics.fillRoundRect(mapX - this.boxOffset, mapY - (this.boxHeight + arrowHeight), this.boxWidth, this.boxHeight, 10, 10);
        graphics.fillTriangle(mapX + 8, mapY - 8, mapX + 10, mapY - arrowHeight, mapX + 15, mapY - arrowHeight);
        graphics.setColor(0);
        graphics.drawRoundRect(mapX - this.boxOffset, mapY - (this.boxHeight + arrowHeight), this.boxWidth, this.boxHeight, 10, 10);
        graphics.drawLine(mapX + 8, mapY - 8, mapX + 10,  mapY - arrowHeight);
        graphics.drawLine(mapX + 8, mapY - 8, mapX + 15,  mapY - arrowHeight);
        String descStr = this.title + "\n" + this.description + "\n" + this.address;
        
        int x = mapX - this.boxOffset + 4;
        int y = mapY - (arrowHeight + this.boxHeight) + 2;
        
        // Assumes about 5 pixels per character, so the default 90-pixel box allows (90 - 2) / 5 =
        // 17 characters per line.
        final int charWidth = (this.boxWidth -2)/5;

        // word-wrap the text into the bubble, one line per iteration
        do
        {
            final int subLength = charWidth;
            descStr = descStr.trim();                
            int newlineIdx;
            int length;
            // A newline before the limit ends the line there, and the next trim removes it.
            if((newlineIdx = descStr.indexOf('\n')) != -1 && newlineIdx < subLength)
            {
                length = newlineIdx;
            }
            else if(descStr.length() > subLength )
            {
                // Scans back from index subLength for a space, newline, hyphen or dot over at most
                // subLength/2 + 1 characters. With subLength 17 it checks indices 17 down to 9; a
                // separator at 12 leaves length 12, so the line stops before it. If none is found,
                // sanity reaches 9 and the line is cut hard at 18 characters.
                int sanity = 0;
                length = subLength;
                char c2;
                while(((c2 = descStr.charAt(length--)) != '\n') && (c2 != ' ') && (c2 != '-') && (c2 != '.')
                    && (sanity++ < subLength/2))
                {
                }
                if(sanity == subLength/2 + 1)
                    length = subLength;
                length++;
            }
            else
            {
                length = descStr.length();
            }
            graphics.drawString(descStr.substring(0, length), x, y, Graphics.TOP | Graphics.LEFT);
            descStr = descStr.substring(length);
            // Lines are 14 pixels apart, and drawing stops once the next line would reach the
            // arrow.
            y += 14; 
        } while((descStr.length() > 0) && (y+8 < mapY - arrowHeight));
        graphics.setColor(0xFFFFFF);
        // Paints over the box border where the arrow meets it, so arrow and box read as one shape.
        graphics.drawLine(mapX + 10, mapY - arrowHeight, mapX + 15,  mapY - arrowHeight);
        arrowHeight = old;
    }
    
    public final void run()
    {
        HttpConnection connection = null;
        InputStream is = null;
        try 
        {
            if(imageUrl == null || this.image != null)
                return;
            // Waits in half-second steps for the shared count to drop to two or below.
            while(getActiveThreads() > 2)
                Thread.sleep(500);
            incrementActiveThreads();
            connection = (HttpConnection)Connector.open(this.imageUrl);
            if (connection.getResponseCode() != HttpConnection.HTTP_OK)
            {
                // Clearing the URL stops later paints from starting new downloads for this point.
                this.imageUrl = null;
            }
            else
            {
                this.image = ImageLoader.loadImage(is = connection.openInputStream());
                if(this.listener != null)
                    listener.redraw();
            }
            decrementActiveThreads();
        }
        catch (final Exception ex) 
        {   
            ex.printStackTrace();
            decrementActiveThreads();
            this.imageUrl = null;
        }
        finally
        {
            try
            {
                if(is != null)
                    is.close();
                if(connection != null)
                    connection.close();
            }
            catch (final Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Must be called again after longitude or latitude change; parse does this once all fields are
     * read.
     */
    private boolean updateProjection()
    {
        this.mapX = MapProjection.lonToX(this.longitude);
        this.mapY = MapProjection.latToY(this.latitude);
        return true;
    }
    
    /**
     * Reads pairs such as "name:Cafe!lon:2.35", giving title Cafe and longitude 2.35. Unknown keys
     * are skipped, a value cannot hold '!', and a bad number throws from the parse call. Fields
     * not present keep the defaults of the two-argument constructor.
     */
    public static Landmark parse(final String s)
    {
        int endIndex;
        int pos = 0;
        final Landmark landmark = new Landmark(0.0f, 0.0f);
        // When no '!' is left, the segment runs to the end of the string. After the last pair, pos
        // is past the end, no ':' is found and the loop breaks; an empty string never enters the
        // loop.
        while ((endIndex = s.indexOf('!', pos + 1)) != -1 || (endIndex = s.length()) != 0)
        {
            final int index;
            if ((index = s.indexOf(':', pos + 1)) == -1)
            {
                break;
            }
            final String key = s.substring(pos, index);
            final String value = s.substring(index + 1, endIndex);
            switch (key) 
            {
                case "name":
                    landmark.title = value;
                    break;
                case "lon":
                    landmark.longitude = Float.parseFloat(value);
                    break;
                case "lat":
                    landmark.latitude = Float.parseFloat(value);
                    break;
                case "phone": 
                    landmark.phone = value;
                    break;
                case "desc": 
                    landmark.description = value;
                    break;
                case "adr": 
                    landmark.address = value;
                    break;
                case "zoom": 
                    landmark.zoom = Integer.parseInt(value); 
                    break;
                case "sat": 
                    landmark.satellite = value.equals("true"); 
                    break;
                default:
                    break;
            }
            pos = endIndex + 1;
        }
        if (!landmark.updateProjection())
            return null;
        return landmark;
    }
    
    /**
     * Fields are written in an order parse() accepts. A null phone is written as the text "null".
     * Label, photo URL, image URL, icon and colour are not written.
     */
    public final String serialize()
    {
        String s2 = "name:" + this.title + "!lon:";
        s2 += Float.toString(this.longitude);
        s2 = s2 + "!lat:";
        s2 += Float.toString(this.latitude);
        s2 = s2 + '!' + "desc:";
        s2 += this.description;
        s2 = s2 + '!' + "adr:";
        s2 += this.address;
        s2 = s2 + '!' + "phone:";
        // Reading this back through parse gives phone the four-letter string rather than null.
        s2 += this.phone;
        s2 = s2 + '!' + "zoom:";
        s2 += Integer.toString(this.zoom);
        s2 = s2 + '!' + "sat:";
        s2 += Boolean.toString(this.satellite);
        return s2;
    }
}
