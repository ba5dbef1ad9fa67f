/*
 * Renders a tiled map on a MIDP GameCanvas and turns key, pointer and GPS events into changes of
 * the view. The position is held as centerX/centerY in a world-wide integer space. Longitude is
 * linear and latitude uses Mercator, 2^25 units wide. zoom is the power-of-two step from those
 * units to screen pixels, so a larger zoom shows more area. paint walks the visible tile grid
 * through drawTile, which asks BufferImage for tiles and may enlarge a coarser cached tile in the
 * meantime, then draws paths, landmarks, the selection bubble, the scale bar, GPS state, the zoom
 * preview and menus. startMap must run first so BufferImage reports to this canvas and the
 * one-second background loop starts; GPS fixes extend a trail, may recenter the map and may be
 * batched into a record store.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

import net.landspurg.mapMain;

/**
 * This class represent the map display
 */
public final class MapProjection extends GameCanvas implements Runnable {

    // Screen Size
    public int screenWidth, screenHeight;

    /**
     * Receives confirm calls for a selected landmark from pointerPressed and toggleSatellite; both
     * paths skip the call when this is null.
     */
    public mapMain host;

    /**
     * Path drawn in blue by paint as virtual-coordinate x,y pairs, ended early by a -1 in an x
     * slot; cleared by clearOverlays.
     */
    public int[] overlayPath=null;
    /**
     * Trail of recent GPS fixes in the same pair layout, created on the first valid fix with room
     * for 100 points and drawn in green.
     */
    public int[] trailPoints=null;
    /**
     * Index of the point slot the live fix is written to; slots below it hold kept points.
     */
    public int  trailLength=0;
	/**
	 * Time of the last fix kept in the trail, compared with each new fix time so kept points lie
	 * more than a second apart.
	 */
	public long lastFixTime=0;
	// Selected Landmark
	public Landmark selected=null;
    /**
     * Landmarks searched for selection by findNearest and fitted by fitToElements; entries are
     * cast to Landmark on every read.
     */
    public Vector/*<Landmark>*/     elements=new Vector(); // places to display

    /**
     * Landmarks that paint only draws; findNearest never tests them for selection.
     */
    public Vector/*<LandMark>*/    overlays=new Vector(); // places to display

    // Center of screen in virtual coordinates
    public int centerX=8388608;
    /**
     * Both center values are in virtual units: one pixel at zoom z spans 2^z units, so
     * centerX/(1<<zoom) is the center pixel column at the current zoom.
     */
    public int centerY=8388608;

    /**
     * Edge length in pixels of one tile, switched between 128 and 256 by setHighDensityTiles;
     * paint and drawTile step the grid by this amount.
     */
    public static int tileSize=128;
    /**
     * Power-of-two scale exponent that setZoom keeps in 0..17; a higher value shows more ground
     * per pixel.
     */
    public int  zoom=16;

    public  boolean satelliteMode=false;

    public boolean showLatLon=false;
    public boolean showCrosshair=false;
    public boolean showScaleBar=true;

    /**
     * Static, so drawTile, keyPressed and setUsingGoogle share it; it supplies the 2 bit of the
     * tile type.
     */
    public static boolean useGoogleData=true;

	private String statusText="";
	/**
	 * Set by showMessage and drawn once by the next paint, which then clears it.
	 */
	private String pendingMessage=null;

    /**
     * Last fix received, kept even when not valid, and drawn over the map by paint.
     */
    public GpsSample lastFix=null;      // last valid gps fix
    public boolean   gpsActive;

    // Zoom animation
    public int lastZoom=0;
    /**
     * While true, lastZoom holds the zoom being previewed and focusX/focusY the screen center of
     * the preview box; arrow keys then move the box instead of panning.
     */
    public boolean zoomPreview=false;
    public int focusX,focusY;
    
    // Fine preview
    public boolean progressiveLoad=true;
    /**
     * Set when setZoom raises zoom; drawTile skips low-resolution enlargement until a second has
     * passed, and run then clears it and repaints. Zero means no wait is pending.
     */
    private long zoomTime=0;   // Last Zoom time action
    
    // Landmark to go to
    public Landmark target=null;

    // extended menu (main menu)
    private boolean showExtendedMenu=false;
	/**
	 * When true, each valid GPS fix recenters the map through goTo.
	 */
	public boolean autoTrack=true;
	public boolean recording=false;

    // Fonts used in map

    public static Font font=null;
    public static Font titleFont=null;


    public  boolean fullScreen=true;

    /**
     * Holds encoded GPS records until saveTrack writes them as one record store entry; created on
     * the first recorded fix.
     */
    public java.io.ByteArrayOutputStream recordBuffer=null;
    public java.io.DataOutputStream recordStream=null;
    /**
     * Count of buffered records that triggers an automatic saveTrack from onLocationUpdate.
     */
    public int recordBatchSize=1000;
    public int recordCount=0;

	//----------------------------------------------
	public MapProjection() {
        // false keeps key events flowing to keyPressed instead of suppressing them for
        // getKeyStates.
        super(false); 	// no keyboard suppression
		setFullScreenMode(fullScreen);
		// Get current size
		screenWidth=getWidth();
		screenHeight=getHeight();
        // Initial view position in virtual units, replacing the field defaults.
        centerX=16994944;
        centerY=11543168;
	}


    // Initialise Map
	public final void startMap() {
        // Register the map as the listener for image event
        BufferImage.setListener(this);
        // The listener is registered before loading starts so tile events reach this canvas from
        // the start.
        BufferImage.start();
        // Start the multithread worker
        Thread t=new Thread(this);
        // Background loop in run that repaints once after a zoom delay expires; it never ends.
        t.start();
    }
    
    
	// Set current zoom

	private void setZoom(int z) {
		// Check bounds
		if (z<0) { z=0; }
		if (z>17) { z=17; }
		// check if actual change
		if(z!=zoom) {		
			// Only a move to a larger zoom, which shows more area, records the time; drawTile then
			// waits a second before enlarging coarser tiles.
			if (z>zoom)
                zoomTime=System.currentTimeMillis();
			zoom=z;
			statusText="Zoom:"+zoom;
			// Cached tiles for the old zoom no longer match, so the buffers are cleared on every
			// actual change.
			BufferImage.syncClean();
            // remove old image from buffers
			lastZoom=zoom;
		}
	}
	
	
	
	public static int getTileBufferSize() {
        return BufferImage.maxImages;
    }

	/**
	 * The flag selects proxy tiles of 128 pixels, otherwise 256; tileSize is static, so the change
	 * affects all later layout.
	 */
	public static void setHighDensityTiles(boolean highDensity) {
        BufferImage.useProxy=highDensity;
        if (highDensity) {
            tileSize=128;
        } else {
            tileSize=256;
        }
    }

    public static boolean isHighDensityTiles() {
        return BufferImage.useProxy;
    }

    public final void allocateTileBuffer(int nbTiles) {
        // Tiles needed for two screens with a margin of two tiles on each axis; for 240x320 with
        // 128-pixel tiles this is 2*(1+2)*(2+2)=24.
        int nviz=2*((getWidth()/tileSize)+2)*((getHeight()/tileSize)+2);
        
        System.out.println("Set buffer size:"+nbTiles+" Nb Vis:"+nviz);
        // A smaller request is raised to that floor so a full screen can always be buffered.
        if (nviz>nbTiles)
            nbTiles=nviz;
        
        BufferImage.setMaxImages(nbTiles);
        // Without persistence every buffered image may be visible; with it, only the computed
        // visible count may be.
        if (!BufferImage.persistEnabled) {
            BufferImage.setMaxVisibleImages(nbTiles);
        } else {
            BufferImage.setMaxVisibleImages(nviz);
        }
    }
    

	/////////////////////////////////////////////////////////
	// Multitask Thread Functions
	public final void run() {
        // Endless loop; exceptions, interruption included, are swallowed and the loop continues.
        while (true) {
            try {
                Thread.sleep(1000);
                // A zoom younger than a second is left alone; once it is older, one repaint lets
                // drawTile fill missing tiles from coarser images.
                if (zoomTime!=0 &&
                    System.currentTimeMillis()-zoomTime>1000) {
                    zoomTime=0;
                    repaint();
                }
            } catch (Exception e) {
            }
        }
    }

	/////////////////////////////////////////////////////////
	public static void stopTileLoading() { 
	    // Stops the tile loading thread
	    BufferImage.stop();
	}
	
	
	/////////////////////////////////////////////////////////
	// Store function
	//
	
    // Clear all elements
    public final void clearOverlays() {
        // Empties elements and drops the path, trail and target; the overlays vector is left as it
        // was.
        elements.removeAllElements();
        overlayPath=null;
        trailPoints=null;
		target=null;
    }
    

    /**
     * Returns the landmark closest to the virtual point (oxe,oye) whose distance is below
     * threshold, each closer find lowering the threshold. The current selection is tested first,
     * so another element must be strictly closer to replace it. With exitOnNonNull no distance is
     * measured and the current selection is returned unchanged.
     */
    private Landmark findNearest(Graphics g,int oxe,int oye,int dzoom,int threshold,boolean exitOnNonNull) {
        Landmark result=null;
        int distance;

        if ( selected!=null) {
            // Check Current sel is the nearest
            if ((distance=selected.distance(oxe,oye,dzoom))<threshold) {
                // found
                threshold=distance;
                result=selected;
            }
        }

        // Check if hit any element
        Enumeration eenum=elements.elements();

        while (eenum.hasMoreElements()) {
            Landmark dpe=(Landmark)eenum.nextElement();
            // A landmark without a listener gets this canvas as its listener on the first scan.
            if (dpe.listener==null)
                dpe.listener=this;
            // paint it to compute visible size
            if (g!=null)
                dpe.paintIcon(g,centerX,centerY,screenWidth,screenHeight,dzoom);
            // Check if pointer is close to this element
            if (!exitOnNonNull) {
                distance=dpe.distance(oxe,oye,dzoom);
                if (distance<threshold) {
                    result=dpe;
                    threshold=distance;
                }
            }
        }
        if (exitOnNonNull)
            result=selected;
        return result;
    }
    
    
    //---------------------------------------------------------------
    // Event from canvas

    public final void sizeChanged(int w,int h) {
        // store new position/size
        screenWidth=w;
        screenHeight=h;
    }
    
    
	//----------------------------------------------
	public final void paint(Graphics g) {
        int tx,ty,lastTileX,tileX,tileY;

        int fontHeight=g.getFont().getHeight();

        // Compute current tile
        int sx=(centerX/(1<<zoom))-(screenWidth/2);
        // The left screen edge is pixel sx at this zoom, so the first tile column starts at -sx
        // mod tileSize. With sx=300 and tileSize 128, tx=-44 and drawTile rounds 300 down to tile
        // 256, which lands at screen x -44; with sx=-50, tx=50 and tile 0 lands at x 50.
        tx=(-sx)%tileSize;
        tileX=sx;
        lastTileX=tx;
        int sy=(centerY/(1<<zoom))-(screenHeight/2);
        ty=-sy%tileSize;
        tileY=sy;

        // Rows and columns repeat until the screen is covered; the do-while form draws at least
        // one tile even on a zero-sized screen.
        do {
            do {
                drawTile(g,tx,ty,tileX,tileY,zoom);
                tx=tx+tileSize;
                tileX+=tileSize;
            } while(tx<screenWidth);
            // Each new row restarts at the first column's screen offset and pixel.
            tx=lastTileX;
            tileX=sx;
            ty+=tileSize;
            tileY+=tileSize;
        } while(ty<screenHeight);

        // DRAW center cross
        if (showCrosshair) {
            g.setColor(0x00FF0000);
            g.drawRect(screenWidth/2-10,screenHeight/2-10,20,20);
        }

        int num;

        // The pending tile count is shown only while fetching is enabled.
        if (!BufferImage.fetchDisabled) {
            if ((num=BufferImage.countPending())>0) {
                drawShadowText(g," To load:"+num,10,1);
            }
        } else {
            drawShadowText(g,"Network disabled",10,1);
        }

        // Draw Message if any
        drawShadowText(g,statusText,10,1+fontHeight+2);

        // Draw zoom and located
        if (showLatLon) {
            // Compute current lat/lon
            String slon=Float.toString(getLongitude());
            String slat=Float.toString(getLatitude());
            // Truncate long values
            if (slon.length()>10) {
                // Long float strings are cut to ten characters so they fit.
                slon=slon.substring(0,10);
            }
            if (slat.length()>10) {
                slat=slat.substring(0,10);
            }
            
            drawShadowText(g,"Lon:"+slon,0,40);
            drawShadowText(g,"Lat:"+slat,0,40+fontHeight+2);
        }

        // Draw path if any
        if (overlayPath!=null) {
            // Virtual coordinates are divided by 1<<zoom and offset by sx,sy to land on the
            // screen.
            drawPath(g,overlayPath,sx,sy,1<<zoom,0x00FF);
        }

        // Draw trail if any
        if (trailPoints!=null) {
            drawPath(g,trailPoints,sx,sy,1<<zoom,0x00FF00);
        }

        // Draw Vector Object
        Enumeration iter=overlays.elements();

        // Overlays are painted before selection handling so the chosen landmark and its bubble
        // draw on top.
        while (iter.hasMoreElements()) {
            Landmark dpe=(Landmark)iter.nextElement();
            dpe.paintIcon(g,centerX,centerY,screenWidth,screenHeight,zoom);
        }

        // Check if hit any element
        Landmark eln;
        // Landmarks within 20 units of the screen center are candidates; on pointer devices the
        // selection set by a tap is kept instead of recomputed.
        if ((eln=findNearest(g,centerX,centerY,zoom,20,hasPointerEvents()))!=null) {
            eln.paintIcon(g,centerX,centerY,screenWidth,screenHeight,zoom);
            eln.paintBubble(g,centerX,centerY,screenWidth,screenHeight,zoom);
			// The selection follows whatever paint found, so moving the map changes or clears it.
			selected=eln;

            // Draw Label of first selected element
            drawLabel(g,"Press Fire fore more info.", 10,getHeight()-24,0xFFFFFF,0x303030);
        } else {
        	selected=null;
        }
        
        // Draw Scale bar
        if (showScaleBar) {
            // Meters spanned by the full screen width; the bar length is then rounded to 1, 2 or 5
            // times a power of ten.
            int mdelta=pixelsToMeters(getWidth());
            int rdelta=1;
            int delta=mdelta;
            
            // Find a round value for the bar length
            while (delta/rdelta>10) {
                // Grows rdelta to the power of ten whose quotient is at most ten. For mdelta 3456,
                // rdelta becomes 1000 and delta 3, giving a 1 km bar of 1000*screenWidth/3456
                // pixels.
                rdelta*=10;
            }
            delta=delta/rdelta;
            // A leading digit above 4 doubles the step and a leading 1 halves it, so 7000 gives
            // 2000 and 1500 gives 500.
            if (delta>4)
                rdelta*=2;
            else if (delta==1)
                rdelta/=2;

            // Bar pixels scale the chosen meters by the ratio of screen width to meters.
            int sl=(rdelta*screenWidth)/mdelta;
            
            String us;
            if (rdelta<1000)
                us=" m";
            else {
                us=" km";
                // Kilometer values are shown whole, because integer division drops the remainder.
                rdelta=rdelta/1000;
            }

            g.setColor(0x00FFFFFF);
            // A white rectangle one pixel larger on each side outlines the red bar.
            g.fillRect(10-1,screenHeight-20-1,sl+2,3+2);
            g.setColor(0x00FF0000);
            g.fillRect(10,screenHeight-20,sl,3);

            // Display value
            String ss=Long.toString(rdelta);
            drawShadowText(g,ss+us,10,screenHeight-20-4-fontHeight);
        }

		// Draw current Pos

		if (lastFix!=null) {
            lastFix.draw(g,centerX,centerY,screenWidth,screenHeight,zoom);
        }

        // Display GPS and recording
		int scrLimit=getWidth()-10;
        // GPS labels are laid out right to left, with scrLimit moving left past each drawn item.
        if (gpsActive) {
			scrLimit-=g.getFont().stringWidth("GPS");
			drawShadowText(g,"GPS",scrLimit,getHeight()-fontHeight-4);
			if (autoTrack) {
				scrLimit-=g.getFont().stringWidth("TRACK/");
				drawShadowText(g,"TRACK/",scrLimit,getHeight()-fontHeight-4);
				scrLimit-=4;
			}
			if (recording) {
				// Publish a recording Tag
				g.setColor(0xFF0000);
				// Red square with the count of buffered records drawn just to its left.
				g.fillRoundRect(scrLimit-fontHeight-4,
                getHeight()-fontHeight-4,
                fontHeight,fontHeight,5,5);
				g.drawString(Integer.toString(recordCount),
                scrLimit-fontHeight-6,getHeight()-fontHeight-4,
                Graphics.RIGHT | Graphics.TOP);
                g.setColor(0);
                g.drawRoundRect(scrLimit-fontHeight-4,
                getHeight()-fontHeight-4,
                fontHeight,fontHeight,5,5);
            }
        }

        // Focus limit
        if (zoomPreview) {
            int awidth=screenWidth;
            int aheight=screenHeight;

            int delta=1;
            // The preview box is the screen divided by 2^|zoom-lastZoom|; one step in gives half
            // the width and height, showing what will fill the screen after applyZoomFocus.
            if (zoom>lastZoom) {
                delta=1<<(zoom-lastZoom);
            } else {
                delta=1<<((-zoom)+lastZoom);
            }

            g.setColor(0);
            awidth/=delta;
            aheight/=delta;
            // A black box one pixel up and left under a cyan one keeps the outline visible on any
            // tile.
            g.drawRect(focusX-1-awidth/2,focusY-1-aheight/2,awidth,aheight);
            g.setColor(0x0FFFFF);
            g.drawRect(focusX-awidth/2,focusY-aheight/2,awidth,aheight);
        }

        // Draw Debug string if any
        if (pendingMessage!=null) {
            drawLabel(g,pendingMessage,10,getHeight()-50,0,0xFFFFFF);
			// The message shows for one paint only.
			pendingMessage=null;
        }

        if( ImageLoader.verbose ) {
            drawShadowText(g,"Mem:"+Runtime.getRuntime().freeMemory(),0,90);
        }
	
		// Draw Target if any
		drawTarget(g);
		
        if (showExtendedMenu) {
            // Draw sample menu
            String[] ss={
                "Extended Menu:",
                "'1' Enable/Dis Lat/Lon",
                "'2' Enable Scale Bar",
                "'3' AutoTrack (GPS)",
                "'4' Record (GPS)",
                "'5' Do not use network",
            };
            
            drawMenu(g,ss);
        }
        
        // Zoom buttons are drawn only on pointer devices; drawing them also sets the hit areas
        // that pointerPressed tests.
        if (hasPointerEvents()) {
            drawZoomButtons(g);
        }
	}
	

    
    /**
     * Multiplies a fixed factor by the cosine of a latitude taken from centerY and by the pixel
     * count times 2^zoom, then truncates to whole meters.
     */
    private int pixelsToMeters(int pixels) {
        // Ground distance covered by a number of pixels at the latitude of the screen center
        double deltaLat=1.194302913224441;
        return (int)((deltaLat*Math.cos(Math.toRadians(yToLatitude(centerY+zoom*(screenHeight/2)))))*
                ((1<<zoom)*pixels));
    }
     
    // Compute an approximation of distance


    private static int approximateDistance(int x1,int y1) {
        // Approximate the length of vector (x1,y1) with integer operations only

         long a1=179,a2=256;
        
        // Process absolute of each value
        if (x1<0) {
            x1=-x1;
        }
        if (y1<0) {
            y1=-y1;
        }

        long r1;
        long r2;
        
        // Integer estimate that grows with vector length: the smaller of max*256 and
        // (|x|+|y|)*179, times 354/512, since 65536/666 truncates to 98 and 256+98=354. For (3,4)
        // the minimum is 1024, giving 708; for (100,0) it is 17900, giving 12376. drawPath, the
        // caller here, uses it only as a scale.
        r1=(x1>y1)?(x1<<8):(y1<<8);
        r2=(x1+y1)*a1;
        
        long r=(r1<r2)?r1:r2;
        
        return (int)(((a2+(65536)/(1024-2*a1))*r)/512);
    }


    /////////////////////////////////////////////////////////////////
    private void drawPath(Graphics g,int[] ipath,int dx,int dy,int inverseZoom,int color) {
        // lx,ly hold the previous screen point; each later point draws one band from it.
        int lx=0;int ly=0;
        int x,y;
        // Set path color
        g.setColor(color);

        // The array holds pairs with x in the even slot and y in the odd slot. A -1 in the even
        // slot ends the path early, and without one the loop runs to the array end.
        for(int i=0;i<ipath.length;i+=2) {
            if ((ipath[i]==-1)) {
                break;
            }
            // Virtual coordinates become screen pixels by dividing by 2^zoom and subtracting the
            // screen origin.
            x=(ipath[i]/inverseZoom)-dx;
            y=(ipath[i+1]/inverseZoom) - dy;
            if (i>0) {
                // Compute direction vector and rotate it of 90°
                int dista,dmax;

                // Compute distance
                dista=approximateDistance(lx-x,ly-y);
                // Coincident points would divide by zero; 256 makes both offsets zero, so the
                // segment draws as empty triangles.
                if (dista==0)
                    dista=256;
                // The offset is the segment direction turned 90 degrees and scaled by 512/dista,
                // about four pixels for half the width. For a step of (100,0), dista is 12376,
                // dmax is 0 and dmay is -4.
                dmax=(y-ly)*2*256/dista;
                int dmay=-(x-lx)*2*256/dista;

                // Two triangles split the quadrilateral between the offset lines on both sides of
                // the segment into one filled band.
                g.fillTriangle(lx-dmax,ly-dmay,x-dmax,y-dmay,x+dmax,y+dmay);
                g.fillTriangle(lx-dmax,ly-dmay,lx+dmax,ly+dmay,x+dmax,y+dmay);
            }
            lx=x;
            ly=y;
        }
    }


    ////////////////////////////////////////////////////////////////

    public final void drawLabel(Graphics g,String text,int x,int y,int border,int inner) {

        // Text is centered horizontally; x is ignored and y is the top of the text.
        int lsize=g.getFont().stringWidth(text);
        int lheight=g.getFont().getHeight();

        // Label is centered horizontally
        int xc=(getWidth()-lsize)/2;
        // Draw the background then the border
        g.setColor(inner);
        g.fillRoundRect(xc-2,y-2,
                lsize+2+2,lheight+2+2,5,5);
        g.setColor(border);
        g.drawRoundRect(xc-2,y-2,
        lsize+2+2,lheight+2+2,5,5);
        g.drawString(text,xc,y,Graphics.LEFT|Graphics.TOP);
    }


    /**
     * Nearest-neighbour enlargement of the src-sided square at (srcX,srcY) into a gcw-by-gcw
     * image; each target column and row maps to the source index coordinate*src/gcw.
     */
    private static Image scaleImage(Image src1, int srcX, int srcY, int src, int gcw) {

        if( ImageLoader.verbose ) {
            System.out.println("size:"+srcX+" "+srcY+" "+src);
        }
        Image dst=Image.createImage(gcw,gcw);
        
        Graphics g=dst.getGraphics();
        
        int rgb[]=new int[src];
        int trgb[]=new int[gcw];
        int trt[]=new int[gcw];
        
        // Column lookup built once; with src 64 and gcw 128, columns 0 and 1 map to 0, and 2 and 3
        // map to 1.
        for(int x=0;x<trt.length;x++)
            trt[x]=(x*src)/gcw;
        
        int lsyi=-1;
        for(int y=0;y<gcw;y++) {
            int syi=(y*src)/gcw;
            //
            if (syi!=lsyi) {   // Not duplicated line
                // A source row is read only when the mapped row changes; otherwise the previous
                // scaled row is drawn again.
                lsyi=syi;
                //
                src1.getRGB(rgb,0,src,srcX,syi+srcY,src,1);
                                
                // Fill one line of gcw pixel
                for(int x=0;x<gcw;x++) {
                    trgb[x]=rgb[trt[x]];
                }               
            }
            g.drawRGB(trgb,0,gcw,0,y,gcw,1,false);
        }
        
        // Returns an immutable copy of the drawn image.
        return Image.createImage(dst);
    }
    
    
    /**
     * Draws the tile covering pixel (tx,ty) at this zoom at screen point (dx,dy). If that tile has
     * no image yet and progressive loading applies, it climbs to coarser zooms until a cached
     * image is found, then enlarges the matching part into the tile's own buffer. A missing tile
     * draws a crossed placeholder colored by its state.
     */
    private void drawTile(Graphics g,
    int dx,int dy,	// Position to draw in real screen
    int tx,int ty,	// Position of tiles to draw
    int zoom
    ) {
        // Corresponding normalised tile position 
        int ntx = tx-(tx % tileSize); // get upper left position
        // For negative positions the Java remainder is negative too, so -50 becomes 0 rather than
        // -128.
        int nty = ty-(ty % tileSize); // get upper left position

        // Load image or place in queue
        int imtype=(satelliteMode?1:0)+(useGoogleData?0:2);
        BufferImage thumbImage=null;
        // The tile type adds 1 for satellite and 2 when not using Google data, giving 0 to 3;
        // BufferImage.get takes position, zoom, type and size.
        BufferImage trueImage=BufferImage.get(ntx,nty,zoom,imtype,tileSize);
        
        int subx=0;
        int suby=0;
        int cropWidth=tileSize;
        int lzoom=zoom;
        thumbImage=trueImage;
        int tileRX=ntx;
        int tileRY=nty;
        
        // Enlargement is skipped for a second after zooming out; a zoomTime of 0 always passes.
        if (progressiveLoad && System.currentTimeMillis()-zoomTime>1000) {
            // Display first found lower resolution image
            while((thumbImage==null || thumbImage.image==null)
                    && (lzoom<17) && (cropWidth>1) ) {
                // Each step goes one zoom coarser, where the same area is half as wide, so the
                // crop halves; the climb stops at zoom 17 or a 1-pixel crop.
                lzoom+=1;
                cropWidth/=2;
                
                // Halving the pixel position gives its place one level coarser, and its remainder
                // within a tile adds to the halved previous offset. With tileSize 128 and ntx 384:
                // trx 192, subx 64, tileRX 128, crop 64.
                int trx=tileRX/2;
                int try_=tileRY/2;

                subx=(subx/2)+(trx % tileSize);
                suby=(suby/2)+(try_ % tileSize);
                
                tileRX=(trx/tileSize)*tileSize; // get upper left position
                tileRY=(try_/tileSize)*tileSize; // get upper left position
                
                // Load image if possible
                BufferImage tempImage=BufferImage.getOrLoad(tileRX,tileRY,
                lzoom,imtype,tileSize,false);
                
                // Only non-null results replace the candidate; the loop test then checks whether
                // it has an image.
                if (tempImage!=null) {
                    thumbImage=tempImage;
                }
            }
            // Use lower resolution image (Enlarge it)
            if ((trueImage.image==null) &&
                (thumbImage!=null &&
                 thumbImage.image!=null
                 )) {
                // The enlarged crop becomes the tile's own image, so later paints reuse it without
                // scaling again.
                trueImage.image=scaleImage(thumbImage.image,
                            subx,suby,
                            cropWidth,tileSize);
                // Reused correct image
                thumbImage=trueImage;
                trueImage.state=1;
            }

        }
        
        if (thumbImage!=null && thumbImage.image!=null) {
            g.drawImage(thumbImage.image,dx,dy,Graphics.LEFT|Graphics.TOP);
            if( ImageLoader.verbose ) {
                drawShadowText(g,BufferImage.bufferCount+"",dx,dy);
            }
            
            // Tile could not be obtained
            if (thumbImage.state==4) {
                // State 4 covers the drawn image with a dark red block and a NOT AVAILABLE label.
                g.setColor(0x800000);
                g.fillRect(dx,dy,tileSize,tileSize);
                drawShadowText(g,"NOT AVAILABLE",50+dx,tileSize/2+dy);
                return;
            }
            
        } else {
            // Ugly point placeholder
            
            // set black color on satellite mode
            if ( satelliteMode ) {
                g.setColor(0,0,0);
            } else {
                g.setColor(255,255,255);	
            }
            
            // Tile is being loaded
            if (thumbImage!=null && thumbImage.state==2) {
                // State 2 draws the placeholder in gray and labels it Loading.
                g.setColor(0x808080);
            }
            
            // Placeholder: a filled square with a red X and red top and left edges, so adjacent
            // placeholders form a grid.
            g.fillRect(dx,dy,tileSize,tileSize);
            g.setColor(255,0,0);
            g.drawLine(dx,dy,dx+tileSize,dy+tileSize);
            g.drawLine(dx,dy+tileSize,dx+tileSize,dy);
            g.drawLine(dx,dy,dx+tileSize,dy);
            g.drawLine(dx,dy,dx,dy+tileSize);
            
            if (thumbImage!=null && thumbImage.state==2) {
                drawShadowText(g,"Loading...",50+dx,tileSize/2+dy);
            }
            
        }
    }
    
    
	//--------------------------------------------
	// Draw the target object
    private void drawTarget(Graphics g) {
		if (target!=null) {
            // Screen pixel offset of the target from the center at this zoom.
            int dx=(target.mapX-centerX)/(1<<zoom);
            int dy=(target.mapY-centerY)/(1<<zoom);
        	
			// Draw the arrow
			if (dx==0 && dy==0) {
				// Right on target
				g.setColor(0xFF);
				g.drawArc(screenWidth/2-20,screenHeight/2-20,40,40,0,360);
				g.drawArc(screenWidth/2-19,screenHeight/2-19,38,38,0,360);
				
			} else {			
	 			// The length is at least 1 here, because one offset is a non-zero integer, so the
	 			// divisions below never divide by zero.
	 			int len=(int)Math.sqrt((long)dx*dx+(long)dy*dy);
	 	
	 			int len00=pixelsToMeters(len);
	 	
	 			String ls=null;
	 			// Up to 1999 m shows meters, up to 200000 m shows kilometers with one decimal, and
	 			// beyond that whole kilometers; 12345 gives Dist:12.3 km.
	 			if (len00>1999) {
                    if (len00>200000) {
                        ls="Dist:" + len00/1000 +" km";
                    } else {
                        ls="Dist:" + len00/1000 +"."+len00/100%10+" km";
                    }
                } else {
                    ls="Dist:" + len00 +" m";
                }
	 		
	 			// Draw Indication
	 			g.setColor(0);
				g.drawString(ls,getWidth()/2+1,41,Graphics.HCENTER|Graphics.TOP);
				g.setColor(0x00FFFFFF);
				g.drawString(ls,getWidth()/2,40,Graphics.HCENTER|Graphics.TOP);
	 		
	            // Draw resolution
	            System.out.println("Res:"+len);
	 			// The offset is rescaled to a 20-pixel direction vector for the arrow.
	 			dx=dx*20/len;
	 			dy=dy*20/len;
	 			
				// Draw an arrow
				g.setColor(0xFF);
	
	        	int bx=screenWidth/2+dx;
	        	int by=screenHeight/2+dy;
	    		
	    		int len0=len;
	    	
	        	if (len0==0)
	        		len0=1;
	        		
	        	// Cap Displacement
	    		int len1=60;
	    		// For targets under 60 pixels away, the arrow base moves by len0/20-3 steps of the
	    		// vector, shifting it back along the direction.
	    		if (len0<len1) {
	    			bx+=(dx*len0/20-3*dx);
	    			by+=(dy*len0/20-3*dy);
	    		}
				
				// Two triangles form the shaft, a rectangle a quarter of the vector wide on each
				// side of its axis.
				g.fillTriangle(bx-dy/4, by+dx/4,bx+dx-dy/4, by+dy+dx/4,bx+dx+dy/4,by+dy-dx/4);	        			    			
				g.fillTriangle(bx-dy/4, by+dx/4,bx+dx+dy/4, by+dy-dx/4,bx+dy/4,by-dx/4);
				
				// Root arrow
				bx+=dx;
				by+=dy;
				
				// Head triangle from the end of the shaft, half a vector wide on each side, with
				// its tip one more vector ahead.
				g.fillTriangle(bx+dx,by+dy,bx-dy/2,by+dx/2,bx+dy/2,by-dx/2);
        		// A black outline is traced around the shaft and the head.
        		g.setColor(0x0);
        		int cx,cy,sx,sy;
        		cx=bx-dx;
        		cy=by-dy;
        		g.drawLine(cx-dy/4, cy+dx/4,cx+dx-dy/4, cy+dy+dx/4);
        		g.drawLine(cx+dx-dy/4, cy+dy+dx/4,cx+dx-dy/2,cy+dy+dx/2);

				sx=2*dx;
				sy=2*dy;
				
				g.drawLine(cx+sx,cy+sy,cx+dx-dy/2,cy+dy+dx/2);

        		g.drawLine(cx+sx,cy+sy,cx+dx+dy/2,cy+dy-dx/2);
        		g.drawLine(cx+dx+dy/4,cy+dy-dx/4,cx+dx+dy/2,cy+dy-dx/2);
        		g.drawLine(cx+dy/4,cy-dx/4,cx+dx+dy/4,cy+dy-dx/4);	        			    			
        		g.drawLine(cx+dy/4,cy-dx/4,cx-dy/4, cy+dx/4);
			}

			// Draw the target itself
			target.paintIcon(g,centerX,centerY,screenWidth,screenHeight,zoom);
		}
    }
    
    //--------------------------------------------
    // Draw a menu
    private void drawMenu(Graphics g,String[] menuts) {
        // The widest entry sets the menu width.
        int maxw=0;

        int nbit,lin;

        Font f=g.getFont();

        nbit=menuts.length;
        // Compute menu size
        for (lin=0; lin<nbit; lin++) {
            int w;

            if ((w=f.stringWidth(menuts[lin]))>maxw)
                maxw=w;
        }

        // Menu is anchored in the bottom left corner
        int ninterline=2;
        int interline=2;

        int menuwidth=maxw+2*interline;
        int menuheight=f.getHeight()*nbit+2*ninterline;

        int menux=0;
        // The bottom edge of the menu sits on the bottom of the screen.
        int menuy=screenHeight-menuheight;

        // Draw Inner Color
        g.setColor(0xFFFFFF);

        // Draw menu Inner
        g.fillRoundRect(menux,menuy,menuwidth,menuheight,6,6);

        // Draw Frame and text color
        g.setColor(0);

        g.drawRoundRect(menux,menuy,menuwidth,menuheight,6,6);

        for (lin=0; lin<nbit; lin++) {
            int ty=f.getHeight()*lin;
            g.drawString(menuts[lin],menux+interline,menuy+ninterline+ty,Graphics.LEFT|Graphics.TOP);
        }
    }


    
    // Zoom to fit loaded elements
    public final void zoomToFit() {
        // Coverage 100 fits the bounding box to the full screen.
        fitToElements(100);
    }
    
    // Compute size to fit element
    public final void fitToElements(final int coverage) {
        // Compute needed extends
        if (elements.size()==0) {
            return;
        }
        
        // Find max D on axes
        int mindx=0x2000000;
        // The sentinels are replaced by the first element's coordinates.
        int mindy=0x2000000;
        int maxdx=-0x1000000;
        int maxdy=-0x1000000;
        
        Enumeration iter=elements.elements();
        
        while (iter.hasMoreElements()) {
            Landmark dpe=(Landmark)iter.nextElement();
            if (dpe.mapX>maxdx)
                maxdx=dpe.mapX;
            if (dpe.mapY>maxdy)
                maxdy=dpe.mapY;
            if (dpe.mapX<mindx)
                mindx=dpe.mapX;
            if (dpe.mapY<mindy)
                mindy=dpe.mapY;
        }
        // Center on these value
        centerX=(maxdx+mindx)/2;
        // Centers on the midpoint of the bounding box of all element positions.
        centerY=(maxdy+mindy)/2;
        
        // Compute scale needed
        int zoomx=(int)(((maxdx-mindx)*1000L)/
        (screenWidth*coverage));
        
        // zoomx and zoomy are span*1000/(screen*coverage); after rounding by ten, this is the
        // units per pixel needed at the given coverage percent.
        int zoomy=(int)(((maxdy-mindy)*1000L)/
        (screenHeight*coverage));
        
        int cz;
        if (zoomy>zoomx)
            cz=zoomy;
        else
            cz=zoomx;
        // 
        cz=(cz+5)/10;
        
        int rz=0;
        // Find nearest upper zoom
        while (1<<rz<cz) rz++;
        
        // Capped at 16; a single element gives a span of 0 and zoom 0.
        if (rz>16)
            rz=16;
        
        setZoom(rz);
        if( ImageLoader.verbose ) {
            System.out.println("zoomx:"+zoomx+" zoomy:"+zoomy+" rz:"+rz);
        }
    }
    

    //----------------------------------------------------------------
    // Display string with border
    private static void drawShadowText(Graphics g,String tf,int x,int y) {
        // Draw shadow
        g.setColor(0,0,0);
        // A one-pixel black shadow under white text keeps it readable on any background.
        g.drawString(tf,x+1,y+1,Graphics.LEFT|Graphics.TOP);
        g.setColor(255,255,255);
        g.drawString(tf,x,y,Graphics.LEFT|Graphics.TOP);
    }
    		
	//---------------------------------------------
	// string is a space separated list: lon lat zoom satellite
	public final void gotoFromText(String param) {
		// Scan the values separated by space
		int deb=0;
		// Expects "lon lat zoom sat" with single spaces, such as "2.5 45.0 5 true"; with fewer
		// than three spaces indexOf returns -1 and substring throws.
		int nb=param.indexOf(' ');
		float clon=Float.parseFloat(param.substring(deb,nb));
		float clat=Float.parseFloat(param.substring(nb+1,deb=param.indexOf(' ',nb+1)));
		int   czoom=Integer.parseInt(param.substring(deb+1,nb=param.indexOf(' ',deb+1)));
		
        // Decode satellite mode flag
        boolean cSatelliteMode=(param.substring(nb+1)).startsWith("true");
        // Satellite mode is on only when the last field starts with "true".
        goTo(clon,clat,czoom,cSatelliteMode);
    }
    
    
    public final void gotoElement(Landmark de) {
        // Uses the landmark's stored zoom and mode as well as its position.
        goTo(de.longitude,(de.latitude),de.zoom,de.satellite);
    }


    //----------------------------------------------------------------
    
    // Find X from Longitude (for X scale transformation)
    // Longitude from -180 to 180
    
    public static int lonToX(float lon) {
        // Linear mapping: -180 maps to 0, 0 to 2^24, and 180 to 2^25.
        return (int)(0x1000000*(lon+180.0f)/180.0f);
    }
    
    /**
     * Mercator: latitude is clamped to ±89 so the logarithm stays finite; 0 maps to 2^24, and
     * north gives smaller y.
     */
    public static int latToY(float lat)  {
        if (lat<-89) lat=-89;
        if (lat> 89) lat= 89;
        double alatr=(Math.sin(Math.toRadians(lat)));
        
        // Mercator projection (non linear equation)
        double sy=(1-
                (MathFunctions.ln((1+alatr)/(1-alatr))/6.283185307179586))*0x1000000;
        
        return (int)(sy);
    }
    
    
    //
    // Set the position and scale on map
    //
    public final void goTo(float cLongitude,float cLatitude,int cZoom,boolean cSatelliteMode) {
        if( ImageLoader.verbose ) {
            System.out.println("Goto "+" lon:"+cLongitude+" lat:"+cLatitude);
        }
        // Check if we can switch without image download
        // get old x,y
        int oldx,oldy;
        oldx=centerX;oldy=centerY;
        
        // Virtual units per pixel at the new zoom, used for the jump test below.
        int newZoom=1<<cZoom;
        
        // Set new zoom
        centerX=lonToX(cLongitude);
        centerY=latToY(cLatitude);
        // setZoom clamps cZoom and clears the buffers if the zoom changed.
        setZoom(cZoom);
        satelliteMode=cSatelliteMode;

        // A jump of more than one screen width or height at the new zoom also clears the buffers,
        // since the cached tiles would lie off screen.
        if (Math.abs((oldx-centerX)/newZoom)>getWidth() ||
        Math.abs((oldy-centerY)/newZoom)>getHeight()) {
            // We must clean buffer
            BufferImage.syncClean();
        }
    }

    public final float getLongitude() {
        return xToLongitude(centerX);
    }
    
    // return Longitude from x position in interval -180,180
    public static float xToLongitude(int in) {
        // Inverse of lonToX.
        return in*180.0f/0x1000000-180.0f;
    }
    // return latitude in interval -90,90
    public final float getLatitude() {
        return yToLatitude(centerY);
    }
    
    public static float yToLatitude(int cy) {
        // Inverts latToY with the inverse Mercator formula 2*atan(exp)-pi/2, so 2^24 returns 0.
        double scl1=MathFunctions.exp((cy-1.6777216E07f)/-5.340353715440872E06);
        
        return (float)Math.toDegrees(MathFunctions.atan(scl1)*2.0-1.5707963267948966);
    }

    /**
     * Moves the selection dir steps through elements with wraparound and recenters on it at the
     * current zoom and mode; it returns false only when there are no elements.
     */
    private boolean cycleSelection(int dir) {
        int i=0;
        
        if (elements.size()==0)
            return false;
        
         // Without a selection, index 0 is taken; a selection not in the vector gives indexOf -1,
         // so dir 1 gives index 0 and dir -1 wraps to the last element.
         if (selected!=null) {
            // Step from the current selection
            i=elements.indexOf(selected)+dir;
         }
         if (i>=elements.size()) {
             i=0;
         }
         if (i<0) {
             i=elements.size()-1;
         }
         
        // paint may replace this selection with the landmark nearest the new center.
        selected=((Landmark)elements.elementAt(i));
        if( ImageLoader.verbose ) {
            System.out.println("new pos:"+i);
        }
        goTo(selected.longitude,
                        (selected.latitude),
                        zoom,
                        satelliteMode);
        repaint();
        return true;
    }

    /////////////////////////////////////////////////////////////
    public final void showMessage(String sMessage) {
        pendingMessage=sMessage;

        // Draw pending Message immediately
        Graphics g=getGraphics();
        
        // Drawn at once on the canvas graphics and again by the next paint, which then clears it.
        drawLabel(g,pendingMessage,10,getHeight()-50,0,0xFFFFFF);
}


    // Selection Buttons
    private void drawZoomButtons(Graphics g) {
        // The static size and position set here are the hit areas pointerPressed tests, so taps
        // before the first paint use the defaults.
        buttonSize=g.getFont().getHeight();

        // right corner of screen
        buttonX=screenWidth-(buttonSize+4)*3;

        // Three square buttons, 4 pixels from the top and 4 pixels apart, ending near the right
        // edge.
        int buttonY=4;

        // Zoom +
        int startx=buttonX;
        g.setColor(0);
        g.fillRoundRect(startx,buttonY,buttonSize,buttonSize,6,6);
        g.setColor(0xFFFFFF);
        g.drawRoundRect(startx,buttonY,buttonSize,buttonSize,6,6);
        // Text is shifted by half the difference between font height and button size, which is
        // zero because buttonSize equals the font height.
        g.drawString("+",startx+buttonSize/2,buttonY-(g.getFont().getHeight()-buttonSize)/2,Graphics.HCENTER|Graphics.TOP);

        // Zoom -
        startx+=buttonSize+4;
        g.setColor(0);
        g.fillRoundRect(startx,buttonY,buttonSize,buttonSize,6,6);
        g.setColor(0xFFFFFF);
        g.drawRoundRect(startx,buttonY,buttonSize,buttonSize,6,6);
        g.drawString("-",startx+buttonSize/2,buttonY-(g.getFont().getHeight()-buttonSize)/2,Graphics.HCENTER|Graphics.TOP);

        // Full screen toggle
        startx+=buttonSize+4;
        g.setColor(0);
        g.fillRoundRect(startx,buttonY,buttonSize,buttonSize,6,6);
        g.setColor(0xFFFFFF);
        g.drawRoundRect(startx,buttonY,buttonSize,buttonSize,6,6);
        g.drawString("X",startx+buttonSize/2,buttonY-(g.getFont().getHeight()-buttonSize)/2,Graphics.HCENTER|Graphics.TOP);
    }


    public static int buttonSize=20;
    public static int buttonX=30;

    /**
     * Last pointer position, set by a press away from the buttons and advanced by each drag.
     */
    public int lastDragX=0;
    public int lastDragY=0;

    public final void pointerPressed(int xe,int ye) {
        if( ImageLoader.verbose ) {
            System.out.println("pressed: "+xe+" "+ye);
        }

        // Hit areas match drawZoomButtons; plus lowers the zoom exponent, showing more detail.
        if (xe>=buttonX && xe<=buttonX+buttonSize && ye>=4 && ye<=4+buttonSize) {
            System.out.println("+ pressed\n");
            showMessage("Zoom +");
            setZoom(zoom-1);
        } else if (xe>=buttonX+buttonSize+4 && xe<=buttonX+2*buttonSize+4 &&
                   ye>=4 && ye<=4+buttonSize) {
            System.out.println("- pressed\n");
            showMessage("Zoom -");
            setZoom(zoom+1);
        } else if (xe>=buttonX+buttonSize*2+8 && xe<=buttonX+buttonSize*3+8 &&
                   ye>=4 && ye<=4+buttonSize) {
            System.out.println("* pressed\n");
            // Toggle full screen mode
            fullScreen=!fullScreen;
            setFullScreenMode(fullScreen);
            if (fullScreen) {
				showMessage("FullScreen");
            } else {
                showMessage("Normal");
            }
        } else {
            // Set new Coordinate
            lastDragX=xe;
            lastDragY=ye;
            
            System.out.println(" dx:"+(lastDragX-screenWidth/2)+
                " dy:"+(lastDragY-screenHeight/2));

            Landmark lastSelected=selected;

            // Converts the screen point to virtual coordinates as center plus offset from the
            // screen center times 2^zoom, with a threshold of 5.
            selected=findNearest(null,centerX+(lastDragX-screenWidth/2)*(1<<zoom),centerY+(lastDragY-screenHeight/2)*(1<<zoom),zoom,5,false);

            // A second tap on the same landmark confirms it to the host.
            if (selected==lastSelected && host!=null) {
                host.confirm(selected);
            }
        }
        repaint();
    }

    public final void pointerDragged(int xe,int ye) {
        if( ImageLoader.verbose ) {
            System.out.println("dragged:"+xe+" "+ye);
        }
        // Compute the displacement vector
        int dx=xe-lastDragX;
        // The map moves with the finger: a 10-pixel drag to the right shifts centerX left by
        // 10*2^zoom.
        int dy=ye-lastDragY;

        // remove dx,dy on screen
        centerX-=dx*(1<<zoom);
        centerY-=dy*(1<<zoom);

        lastDragX=xe;
        lastDragY=ye;
        
        //
        repaint();
    }

    public final void keyPressed(int key) {
        // The game action is computed first but used only when done stays false.
        int ik=getGameAction(key);
        
        System.out.println("code :"+key+"("+(char)key+") action:"+ik);
        int displTileSize=1<<zoom;
        boolean done=false;

        // Process extended menu code
        if (showExtendedMenu) {
            // While the extended menu is open, any key closes it; keys 1 to 6 toggle an option
            // first.
            switch(key) {
            case '1':showLatLon=!showLatLon;
                if (showLatLon)
                    showMessage("Display Lat/Lon");
                else
                    showMessage("Hide Lat/Lon");
                break;
            case '2':showScaleBar=!showScaleBar;
                if (showScaleBar)
                    showMessage("Show scale bar");
                else
                    showMessage("Remove scale bar");
                break;
			case '3':autoTrack=!autoTrack;
				break;
			// Stopping recording writes the buffered records.
			case '4':recording=!recording;
				if (!recording) {
				// Save content of trace
					saveTrack();
				}
				break;
            case '5':
                BufferImage.fetchDisabled=!BufferImage.fetchDisabled;
                if (BufferImage.fetchDisabled)
                    showMessage("Network disabeld");
                else
                    showMessage("Network enabeld");
				break;
			case '6': 
                BufferImage.dumpSlots();
				break;
            }
            showExtendedMenu=false;
            repaint();
            return;
        }


        // Character keys are checked first; done marks keys whose game action must not also apply.
        switch(key) {
            case '\n':
            case ' ':
                // Act like the action button
                if (!zoomPreview) {
                    toggleSatellite();
                } else {
                    applyZoomFocus();
                }
                done=true;
                break;

            // Menu keys leave done false, so their game action may also run.
            case '*': 
            case 'a': 
            case 'm': 
                showExtendedMenu=!showExtendedMenu;
                break;

            case 'q':
            case '#':showScaleBar=!showScaleBar;
                if (showScaleBar)
                    showMessage("Show scale bar");
                else
                    showMessage("Remove scale bar");
                BufferImage.dumpSlots();

                done=true;
                break;

            // Zoom control
            case '-':
            case '1': 
            case 'u':
                // Zoom out: in preview it shrinks the pending step and ends the preview once
                // lastZoom is back at zoom; otherwise it zooms out at once.
                if (zoom<17) {
                    if (zoomPreview) {
                        // Do the real zoom
                        lastZoom+=1;
                        if (lastZoom==zoom)
                            zoomPreview=false;
                    } else {
                        setZoom(zoom+1);
                    }
                    showMessage("Zoom out...");
                }
                done=true;
                break;
                
            case 'i': 
            case '+': 
            case '3': 
                // Zoom in never changes zoom directly: it opens or deepens the preview, starting
                // at the screen center, and applyZoomFocus commits it.
                if (zoom>-2) {
                    if (!zoomPreview) {
                        focusX=getWidth()/2;
                        focusY=getHeight()/2;
                        
                        lastZoom=zoom;
                    }
                    if (lastZoom>-2)
                        lastZoom-=1;
                    zoomPreview=true;
                    showMessage("Zoom in...");
                }
                done=true;
                break;

            case '7':
            case 'o':
                done=true;
                if (cycleSelection(-1)) {
                    showMessage("Sel previous element...");
                } else {
                    showMessage("No element to select.");
                }
                    break;
            case '9': 
            case 'p':
                done=true;
                if (cycleSelection(1)) {
                    showMessage("Sel next element...");
                } else {
                    showMessage("No element to select.");
                }
                    break;
            
            case '0':    
            case 'd':
                // toggle USE google data or not
                setUsingGoogle(!useGoogleData);
                if (useGoogleData)
                    showMessage("Using Google data");
                else
                    showMessage("Using VirtualEarth data");

				 zoomPreview=false;
                
                done=true;
                break;
            default:break;
        }

        if (!done) {
            // Arrows pan 20 screen pixels, or move the preview focus 4 pixels while previewing;
            // FIRE toggles satellite mode or commits the preview.
            if (!zoomPreview) {
            switch(ik) {
                case GameCanvas.FIRE:
                    // Act on action button (toggle satellite or start sel)
                    toggleSatellite();
                    break;
                case GameCanvas.LEFT:centerX-=20*displTileSize;break;
                case GameCanvas.RIGHT:centerX+=20*displTileSize;break;
                case GameCanvas.UP:centerY-=20*displTileSize;break;
                case GameCanvas.DOWN:centerY+=20*displTileSize;break;
                default:break;
                }
            } else {
                switch(ik) {
                case GameCanvas.FIRE:
                    applyZoomFocus();
                    break;
                case GameCanvas.LEFT:focusX-=4;break;
                case GameCanvas.RIGHT:focusX+=4;break;
                case GameCanvas.UP:focusY-=4;break;
                case GameCanvas.DOWN:focusY+=4;break;
                default:break;
                }
            }
        }
        
        repaint();
    }
    
    // Apply zoom focus
    private void applyZoomFocus() {
        zoomPreview=false;
        // Scroll to correct place
        int rzoom=1<<zoom;
        // Moves the center to the focus point, measured at the old zoom, before switching to the
        // previewed zoom.
        centerX+=(focusX-getWidth()/2)*rzoom;
        centerY+=(focusY-getHeight()/2)*rzoom;
        // setZoom clamps lastZoom to 0..17.
        setZoom(lastZoom);
    }

	/**
	 * With both a selection and a host, the host decides through confirm and the mode toggles only
	 * when it returns true; otherwise the mode toggles at once. Each toggle clears the buffers
	 * because the tile type changes.
	 */
	private void toggleSatellite() {
	    // Act on action button (toggle satellite or start sel)
	    if (selected!=null && host!=null) {
	
	        if (host.confirm(selected)) {
	            // Switch to selected render
	            satelliteMode=!satelliteMode;
	            BufferImage.syncClean();
	            if (satelliteMode)
	                showMessage("Switching to satellite mode");
	            else
	                showMessage("Switching to map mode");
	        }
	    } else {
	        satelliteMode=!satelliteMode;
	        BufferImage.syncClean();
	    }
	}
	
	public static boolean isUsingGoogle() {
		return useGoogleData;
	}

	/**
	 * Changing the source only alters the tile type in later drawTile calls; cached tiles are not
	 * cleared here.
	 */
	public static void setUsingGoogle(boolean usingGoogle) {
		if (usingGoogle!=useGoogleData) {
			useGoogleData=usingGoogle;
		}
	}
    public final void redraw() { repaint(); }
    public final void refresh() { repaint(); }
    
    /**
     * Stores the fix; a valid one updates the trail, may recenter the map, may append a binary
     * record and repaints. An invalid fix only replaces lastFix.
     */
    public final void onLocationUpdate(GpsSample mine) {
    	lastFix=mine;
    	if (mine.valid) {
        if (trailPoints==null) {
            trailPoints=new int[100*2];
            // The first x slot is the end marker until a point is written.
            trailPoints[0]=-1;
            trailLength=0;
        }
        
        // Trail is full: drop the oldest point
        if (trailLength>=100) {
            System.arraycopy(trailPoints,2,
            trailPoints,0,100*2-2);
            trailLength--;
        }
        // Add current position at end
        trailPoints[trailLength*2]=mine.mapX;
        // Slot trailLength always holds the latest fix and is overwritten until the step below
        // commits it, so the drawn trail ends at the current position.
        trailPoints[trailLength*2+1]=mine.mapY;

        // Keep a new point at most once a second
        if (mine.time-lastFixTime>1000) {
            // Committing advances trailLength so the next fix writes a new slot; a fix less than a
            // second later only moves the live point.
            lastFixTime=mine.time;
            trailLength++;
        }
        // mark end in
        if (trailLength+1<100) {
            // The marker after the live slot cuts the drawn path; when the live slot is the last
            // of 100, the array end stops drawing.
            trailPoints[(trailLength+1)*2]=-1;
        }

        // Do main controling (move in map)
		if (autoTrack) {
			// Go to Next position
			goTo((float)mine.longitude,(float)mine.latitude,zoom,satelliteMode);
		}

		// Save GPS points if necessary
        if (recording) {
           	try {
                // The buffer and stream are created on the first recorded fix and reused across
                // saves.
                if (recordBuffer==null) {
                    recordBuffer = new java.io.ByteArrayOutputStream();
                    recordStream = new java.io.DataOutputStream(recordBuffer);
                }
                // One record is 28 bytes (5 floats and a long)

                recordStream.writeFloat((float)mine.longitude);
				recordStream.writeFloat((float)mine.latitude);
                recordStream.writeFloat(mine.altitude);

                recordStream.writeFloat(mine.speed);
                recordStream.writeFloat(mine.heading);

                recordStream.writeLong(mine.time);
                recordCount++;
                System.out.println("one record added....Total:"+recordCount);
			} catch (Exception e) {
				 // A failed write is printed and recordCount is not advanced, so that record is
				 // not counted.
				 e.printStackTrace();
			}
           
            // if buffer reach some size, write to recordstore
            if (recordCount>=recordBatchSize) {
                // saveTrack resets recordCount to 0; after a failed save the next fix tries
                // again. With 1000 records of 28 bytes, the stored record is 28000 bytes.
                saveTrack();
            }

		}
        repaint();
	}
	}

		/**
		 * Writes all buffered bytes as one record in the "GPSTrack" store, creating it if absent,
		 * and closes it even if adding fails. The buffer and count are reset only after a
		 * successful add; on any exception they are kept and the error is printed.
		 */
		private void saveTrack() {
		        // Add record of size recordCount;
			try {
				// Every save uses the same store name, and each call appends a new record.
				RecordStore rs = RecordStore.openRecordStore("GPSTrack", true);
				try {
					rs.addRecord(recordBuffer.toByteArray(), 0, recordBuffer.size());
				} finally {
					rs.closeRecordStore();
				}
				recordBuffer.reset();
				showMessage("Saving "+recordCount+" datas...");
				recordCount=0;
		    } catch (Exception e) {
				e.printStackTrace();
			}
		}
}
