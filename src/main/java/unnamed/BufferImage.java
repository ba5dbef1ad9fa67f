/*
 * Caches map tile images in a singly linked list whose head is the most recently requested tile,
 * and loads them in the background. getOrLoad finds a tile or adds a new pending one (state 1),
 * and the thread started by start calls processPending to load one pending tile per pass. A
 * pending tile is loaded from its record-store entry if it has one, or else downloaded over HTTP.
 * Downloaded bytes may be written to a file cache and to the "CacheRMS" record store, with a
 * 15-byte header before the image bytes. The list, its count and the shared record-store handle
 * are static, and list changes are mostly done while holding lock.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/** <p>Cached map tile, kept in a linked list ordered by most recent use.</p>
 *
 */
public final class BufferImage {
  /**
   * Address the tile is fetched from: a bundled resource path, a tile-server address, or a proxy
   * address wrapping one; fetch sets it to null after a successful download.
   */
  public String url = null;
  /**
   * Selects the tile source in buildTileUrl: 0 is the plain map server, 1 the quadtree server with
   * q/r/t/s keys, 2 and 3 the digit-keyed server (png and jpg variants).
   */
  public int numSat = 0;
  /**
   * tileX/tileY are pixel positions, so the tile index is tileX/tileSize; state is 1 pending, 2
   * downloading, 3 loaded, 4 non-OK HTTP reply, 5 stored in the record store without an image, 6
   * to be dropped.
   */
  public int tileX,tileY,size,zoom,state;
  /**
   * Header plus downloaded bytes; kept only while loadStream saves them, then set back to null.
   */
  public byte[] data = null;
  /**
   * Record id in "CacheRMS", or -1 when the tile has no stored record.
   */
  public int rmsId = -1;
  public Image image;

  /**
   * Shown for tiles whose server answered with a non-OK HTTP code.
   */
  public static Image blankImage = Image.createImage(1,1);

  /**
   * bufferCount is kept by push, removeLast and remove; without persistence, setMaxVisibleImages
   * makes maxVisibleImages equal to maxImages.
   */
  public static int bufferCount = 0, maxImages = 20,maxVisibleImages = 16;
  public static int tileSize = 256;

  /**
   * The list is ordered by use: getOrLoad moves hits to the head, so the tail is the eviction
   * candidate.
   */
  public static BufferImage head = null;
  private BufferImage next = null;

  public static RecordStore recordStore = null;
  public static MapProjection listener = null;

  /**
   * Counts failures since the last successful download; once it exceeds 10, fetch returns at once
   * and only a success sets it back to 0.
   */
  public static int failCount = 0;
  
  public static boolean useProxy = false;
  static public boolean persistEnabled = false,fetchDisabled = false;
  
  static public boolean running = false,fileCacheEnabled=false;
  /**
   * Guards the list; Java monitors are reentrant, so nested blocks on it within the same thread do
   * not block.
   */
  static public Object lock = new Object();
  private static String cacheDir = "file:////j2memap_cache/"; 

  /**
   * The worker first prepares the cache directory and reads the record store, then polls until
   * stop clears running. It sleeps 100 ms after a pass that fetched and 500 ms after an idle pass.
   */
  static public void start() {
    System.out.println("JSR075 availibility:"+ImageLoader.fileApiAvailable);
    running=true;
    new Thread(new Runnable(){
      public void run() {
        if (ImageLoader.fileApiAvailable && fileCacheEnabled) {
          setCacheDir(FileIo.ensureDirectory(getCacheDir()));
        }
        if (persistEnabled) {
          initRms();
        }
        while (running) {
          try {
            if (!processPending()) {
              Thread.sleep(500);
            }
            else {
              Thread.sleep(100);
            }
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
      }}
    ).start();
  }

  static public void stop() {
    running = false;
  }

  private static void push(BufferImage bf) {
    bf.next = head;
    head = bf;
    bufferCount++;
  }

  /**
   * Unlinks the tail node and frees its image, data and record; returns false on an empty list.
   */
  private static boolean deleteLast() {
    if (ImageLoader.verbose) {
      System.out.println("delete last");
    }
    boolean b = false;
    BufferImage bf = removeLast();
    if (bf != null) {
      bf.release();
      b = true;
    }
    return b;
  }

  /**
   * Walks the whole list to find the tail because nodes keep no back link; with a single node the
   * head becomes null.
   */
  private static BufferImage removeLast() {
    if (ImageLoader.verbose) {
      System.out.println("remove last");
    }
    BufferImage bf = head,bfprec = null;
    if (bf != null) {
      while (bf.next !=null) {
        bfprec = bf;
        bf = bf.next;
      }
      if (bfprec!=null) {
        bfprec.next = null;
      }
      else {
        head = null;
      }
      bufferCount--;
    }
    return bf;

  }

  /**
   * Does nothing if b is not in the list, so bufferCount changes only when a node is unlinked.
   */
  private static void remove(BufferImage b) {
    if (ImageLoader.verbose) {
      System.out.println("remove "+b);
    }
    BufferImage bf = head;

    if (head == b) {
      head = b.next;
      b.next = null;
      bufferCount--;
      return;
    }

    if (head != null) {
      while (bf.next!=null) {
        if (bf.next == b) {
          /* Then update the next */
          bf.next = b.next;
          b.next = null;
          bufferCount--;
          return;
        }
        bf = bf.next;
      }
    }
  }

  /**
   * Evicts from the tail before storing the new limit, so shrinking from 20 to 18 frees the two
   * least recently used tiles.
   */
  static public void setMaxImages(int maxImages) {
    System.out.println("Set buffer size:"+maxImages+" current:"+BufferImage.maxImages);

    synchronized(lock) {
      while (bufferCount>maxImages) {
        deleteLast();
      }
    }
    BufferImage.maxImages = maxImages;
  }

  static public void setMaxVisibleImages(int maxVisibleImages) {
    if (persistEnabled) {
      BufferImage.maxVisibleImages = maxVisibleImages;
    }
    else {
      BufferImage.maxVisibleImages = maxImages;
    }
  }

  static public void setListener(MapProjection m_listener) {
    listener = m_listener;
  }

  /**
   * Counts tiles still in state 1, that is, waiting for the worker.
   */
  static public int countPending() {
    int nbloaded = 0;
    BufferImage bf = head;
    while (bf != null) {
      if (bf.state == 1) {
        nbloaded ++;
      }
      bf = bf.next;
    }
    return nbloaded;
  }

  /**
   * Tries a bundled resource "/cache/<key>" first, then the file cache, and builds a download URL
   * only if neither gave an image. The node is left in state 1 unless an image was found.
   */
  private BufferImage(int x,int y,int zoom,int numSat,int size){
    InputStream is = null;

    this.tileX = x;
    this.tileY = y;
    this.zoom = zoom;
    this.numSat = numSat;
    this.size=size;
    state = 1;

    try {
      image = Image.createImage("/cache/"+cacheKey());
      url = "/cache/"+cacheKey();
      state = 3;
    }
    catch (Exception e) {

      if (ImageLoader.fileApiAvailable&&fileCacheEnabled) {
        loadFromFile();
      }
      if (image==null) {
        if (tileSize==size) {
          url = buildTileUrl(x/tileSize,y/tileSize,zoom,numSat);
          if (useProxy) {
            url = "http://tileproxy.example/convert.php?in="+"jpg"+"&out=png"+
            "&url="+escapeUrl(url);
          }
        }
        else {
          // crop the requested part out of the full tile through the proxy
          int offx=0,offy=0;
          if ((x%tileSize)>=size) {
            offx = size;
          }
          if ((y%tileSize)>=size) {
            offy = size;
          }
          String s = buildTileUrl(x/tileSize,y/tileSize,zoom,numSat);
          url = "http://tileproxy.example/convert.php?in="+((numSat%2==1)?"jpg":"png")+
          "&out=png&offx="+offx+"&offy="+offy+"&sizex="+size+"&sizey="+size+
          "&url="+escapeUrl(s);
          if (ImageLoader.verbose) {
            System.out.println("URL:"+url);
          }
        }
      }
    }
  }

  /**
   * Example: tile at 512,256, zoom 15, numSat 1, size 256 gives "512-256-15-1-256"; it names both
   * the bundled resource and the cache file.
   */
  private String cacheKey() {
    return ""+tileX+"-"+tileY+"-"+zoom+"-"+numSat+"-"+size;
  }

  private String buildTileUrl(int x,int y, int level, int numSat) {
    if (numSat==0) {
      return "http://mt.google.com/mt?v=w2.11"+
      "&x="+x+"&y="+y+"&zoom="+(level);
    }
    else {
      // One side of the zoom level in tiles; the key below has 17-level characters, each halving
      // ratio.
      int ratio = (1<<(17-level));
      if (y<0||ratio-1<y) {
        //out of range
        return "http://www.google.com/mapfiles/transparent.gif";
      }

      //quadtree keyed tile servers
      StringBuffer buffer = new StringBuffer();
      char[] array;
      if (numSat==1) {
        //Google satellite tiles
        array = khChars;
        buffer.append("http://kh.google.com/kh?v=5&t=t");
      } else {
        //Virtual Earth tiles
        array = veChars;
        buffer.append("http://");
        if (numSat==3) {
          buffer.append("h0");
        } else {
          buffer.append("r0");
        }
        buffer.append(".ortho.tiles.virtualearth.net/tiles/");
        if (numSat==3) {
          buffer.append('h');
        } else {
          buffer.append('r');
        }
      }

      // Wraps x around the world. With ratio 4, x=-1 gives -1%4=-1, and adding 4 gives 3.
      if (x<0||ratio-1<x) {
        x = x % ratio;
        if (x < 0) {
          x += ratio; //x has to be positive
        }
      }

      //add the quadtree key
      char backup;
      // Each step picks a quadrant. At level 15 (ratio 4), x=3, y=1: ratio 2 gives top right (x
      // becomes 1), then ratio 1 gives bottom right, so the key is array[1] then array[3].
      for (int i=16;i>=level;i--) {
        ratio /= 2;
        if (y<ratio) {
          //top
          if (x<ratio) {
            //left
            buffer.append(array[0]);
          } else {
            //right
            buffer.append(array[1]);
            x -= ratio;
          }
        } else {
          //bottom
          if (x<ratio) {
            //left
            buffer.append(array[2]);
            y -= ratio;
          } else {
            //right
            buffer.append(array[3]);
            x -= ratio;
            y -= ratio;
          }
        }
      }
      // For the digit-keyed servers the character at index 8 is the '0' in "r0"/"h0", so the host
      // number becomes the last key digit; a key ending in '3' gives host r3.
      backup = buffer.charAt(buffer.length()-1);
      if (numSat==3) {
        //end for VE hybrid
        buffer.append(".jpg?g=1");
        buffer.setCharAt(8,backup);
      } else if (numSat==2) {
        //end for VE
        buffer.append(".png?g=1");
        buffer.setCharAt(8,backup);
      }
      return buffer.toString();
    }
  }

  //escape '&' so the tile URL can be passed as a query parameter
  private static String escapeUrl(String o) {
    char tmp;
    StringBuffer buffer = new StringBuffer();
    for (int i=0;i<o.length();i++){
      tmp=o.charAt(i);
      if (tmp=='&') {
        buffer.append("%26");
      }
      else {
        buffer.append(tmp);
      }
    }
    return buffer.toString();
  }

  private char khChars[] = { 'q', 'r', 't', 's' };
  private char veChars[] = { '0', '1', '2', '3' };

  /**
   * Stops pending tiles from being downloaded: those with a stored record go to state 5 and are
   * reloaded on their next request, the rest go to 6 and are dropped on the next processPending
   * pass.
   */
  public static void syncClean() {
    if (ImageLoader.verbose) {
      System.out.println("SYNCHRO: clean buffer");
    }
    BufferImage bf = head;

    while (bf != null) {
      if (bf.state == 1) {
        if (bf.state!=2) {
          if (bf.rmsId!=-1) {
            bf.state = 5; //State RMS
          }
          else {
            bf.state=6;
          }
        }
      }
      bf = bf.next;
    }
    if (ImageLoader.verbose) {
      System.out.println("SYNCHRO: clean buffer done");
    }
  }

  /**
   * Reads nbr bytes big-endian, adding 256 to negative bytes so each byte counts 0..255; the bytes
   * 0x01 0xFF give 511.
   */
  private static int readInt(byte b[],int idx,int nbr) {
    int val = 0;

    while (nbr -->0) {
      int k = b[idx++];
      if (k<0) {
        k+=256;
      }
      val=val<<8;
      val+=k;
    }

    return val;
  }

  /**
   * Rebuilds list nodes from each record's 15-byte header (x, y, zoom 4 bytes each, numSat 1, size
   * 2) in state 5 without images. A record that fails to parse is deleted; any store-level failure
   * deletes the whole store.
   */
  private static void loadFromRms() {
    String key="CacheRMS";
    synchronized(lock){
      try {
        recordStore = RecordStore.openRecordStore(key, true );

        BufferImage bf;
        if (ImageLoader.verbose) {
          System.out.println("RMS: There are: "+recordStore.getNumRecords()+"records... Size:"+recordStore.getSize()+" Avail:"+recordStore.getSizeAvailable());
        }
        // read all the records
        RecordEnumeration re = recordStore.enumerateRecords( null, null, true );
        while( re.hasNextElement() ) {
          int record = re.nextRecordId();
          if (ImageLoader.verbose) {
            System.out.println("Trying to read:"+record+" size:"+recordStore.getRecordSize(record));
          }
          byte b[] = recordStore.getRecord(record);
          try {
            int x,y,zoom,numSat,size;
            x=readInt(b,0,4);
            y=readInt(b,4,4);
            zoom=readInt(b,8,4);
            numSat=b[12];
            size=readInt(b,13,2);
            if (ImageLoader.verbose) {
              System.out.println("RSM, reading"+x+" "+y+" "+zoom+" numsat:"+numSat+" size:"+size);
            }

            bf = new BufferImage(x,y,zoom,numSat,size);
            bf.rmsId = record;
            bf.state = 5;
            // Records beyond maxImages are deleted from the store by release rather than kept
            // unlisted.
            if (bufferCount<maxImages) {
              push(bf);
            }
            else {
              /* Olala bordel, trop d'images osf */
              bf.release();
            }
          }
          catch (Exception e) {
            System.out.println("ERROR: RMS initialisation, (removing it) cache:"+record);
            recordStore.deleteRecord(record);
          }
        }
        // close the record store
        recordStore.closeRecordStore();
        recordStore=null;
      }
      catch (Exception e) {
        try {
          if (recordStore!=null) {
            System.out.println("I am closing it...");
            recordStore.closeRecordStore();
            System.out.println("Close ok...");
          }
        }
        catch (Exception ee) {
          e.printStackTrace();
        }
        recordStore=null;
        System.out.println("initRMS: Exception during RMS initialisation...I am removing the RMS \n"+e);
        deleteRms();
      }
    }
  }

  static public void deleteRms() {
    if (persistEnabled) {
      try {
        if (ImageLoader.verbose) {
          System.out.println("removing all RMS "+recordStore);
        }
        if (recordStore!=null) {
          recordStore.closeRecordStore();
        }
        if (ImageLoader.verbose) {
          System.out.println("removing all RMS 1");
        }
        RecordStore.deleteRecordStore("CacheRMS");
        System.out.println("remving all RMS OK");
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns true only when the node had a record and the image decoded. The header is read back
   * into the fields, and the image bytes begin at offset 15.
   */
  private boolean loadFromRecord(){
    if (rmsId!=-1&&image==null) {
      try {
        byte b[];
        if (recordStore==null) {
          recordStore = RecordStore.openRecordStore("CacheRMS", true );
        }
        if (ImageLoader.verbose) {
          System.out.println("Trying to read:"+rmsId+" size:"+recordStore.getRecordSize(rmsId));
        }
        b = recordStore.getRecord(rmsId);

        try {
          tileX=readInt(b,0,4);
          tileY=readInt(b,4,4);
          zoom=readInt(b,8,4);
          numSat=b[12];
          size=readInt(b,13,2);

          image = Image.createImage(b,15,b.length-15);
          state = 3;
          if (ImageLoader.verbose) {
            System.out.println("getFrom RMS: Create image:"+image+" at pos:"+rmsId);
          }
          return true;
        }
        catch (Exception ie) {
          recordStore.deleteRecord(rmsId);
          state = 1;
          rmsId=-1;
          System.out.println("ERROR: getFromRMS: RMS initialisation, (removing it) cache:"+rmsId+" exception:"+ie);
        }
      }
      catch (InvalidRecordIDException iie) {
        System.out.println("getFromRMS: Exception during RMS invalid recordid: \n"+rmsId);
        rmsId = -1;
      }
      catch (Exception e) {
        System.out.println("getFromRMS: Exception during RMS reading...I \n"+e);
      }
    }
    return false;
  }

  /**
   * If no file exists or reading fails, image stays null and the caller falls back to a URL.
   */
  private void loadFromFile() {
    String key = cacheDir+cacheKey();
    System.out.println("Trying to open:"+key);
    try {
      InputStream is;
      // open the file and get its content
      if (null!=(is =  FileIo.openInputStream(key))) {
        image = Image.createImage(is);
        is.close();
        state = 3;
      }
    }
    catch (Exception e) {
      System.out.println("ERROR: Read file does not exists..."+e);
    }
  }

  /**
   * Writes only the image bytes, skipping the 15-byte header, so the file can be decoded directly
   * by loadFromFile.
   */
  private void saveToFile() {
    String key = cacheDir+cacheKey();
    System.out.println("Trying to save:"+key);
    OutputStream os;
    try {
      if (null!=(os = FileIo.openOutputStream(key))) {
        os.write(data,15,data.length-15);
        os.close();
      }
    }
    catch (Exception e) {
      System.out.println("Error in saveoneFile...");
      e.printStackTrace();
    }
  }

  /**
   * Stores the whole data array, header included, as a new record. It adds only with 10000 bytes
   * to spare, and afterwards evicts the tail if free space is under 10000 bytes or the store
   * exceeds 512 KB.
   */
  private void saveToRms(){
    try {
      if (recordStore==null) {
        recordStore = RecordStore.openRecordStore("CacheRMS", true );
      }

      if (recordStore.getSizeAvailable()>data.length+10000) {
        rmsId = recordStore.addRecord(data,0,data.length);
        if (ImageLoader.verbose) {
          System.out.println("RMS: Save one RMS:"+rmsId);
        }
        if (ImageLoader.verbose) {
          System.out.println("--------------------------\nsaveOneRMS:!\nCurrent size:"+recordStore.getSize()+"\nsize avail:"+recordStore.getSizeAvailable()+"\n");
        }
        if (recordStore.getSizeAvailable()<10000||recordStore.getSize()>512*1024) {
          synchronized(lock) {
            deleteLast();
          }
        }
        recordStore.closeRecordStore();
        recordStore=null;

      }
      else {
        System.out.println("saveOneRMS: not enoug space in RMS (remaining:"+recordStore.getSizeAvailable());
        // Lowering the limit by one evicts tail tiles until the list fits, freeing their records.
        setMaxImages(maxImages-1);
      }
    }
    catch (RecordStoreFullException re) {
      try {
        System.out.println("saveOneRMS: record store full!\nCurrent size:"+recordStore.getSize()+"\nsize avail:"+recordStore.getSizeAvailable()+"\n"+re);
      }
      catch (Exception e) {}
      setMaxImages(maxImages-1);
    }
    catch (Exception e) {
      try {
        if (recordStore!=null) {
          recordStore.closeRecordStore();
        }
      }
      catch (Exception le) {
        System.out.println("Error while closing record store...");
      }
      recordStore=null;
      e.printStackTrace();
    }
  }

  /**
   * Writes the low length bytes of value, most significant first; 0x01020304 with length 4 gives
   * 01 02 03 04.
   */
  private static void writeInt(ByteArrayOutputStream os,int value,int length) {

    while (length-->0) {
      os.write((value>>(length*8))&0xFF);
    }
  }

  /**
   * Prefixes the downloaded bytes with the same header loadFromRms and loadFromRecord read, then
   * decodes the image from offset 15.
   */
  private void loadStream(InputStream is){
    data = null;

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    writeInt(baos,tileX,4);
    writeInt(baos,tileY,4);
    writeInt(baos,zoom,4);
    baos.write(numSat);
    writeInt(baos,size,2);

    try {
      if (ImageLoader.verbose) {
        System.out.println("Start loading...");
      }
      int i = 0;
      while ((i = is.read())!=-1) {
        baos.write(i);
      }
      if (ImageLoader.verbose) {
        System.out.println("loading ok...");
      }
      data=baos.toByteArray();
      if (ImageLoader.verbose) {
        System.out.println("loading ok2...");
      }
      image = Image.createImage(data,15,data.length-15);
      if (ImageLoader.verbose) {
        System.out.println("loading ok3...");
      }
      
      if (ImageLoader.fileApiAvailable&&fileCacheEnabled) {
        saveToFile();
      }

      if (!persistEnabled) {
        if (ImageLoader.verbose) {
          System.out.println("Je met buff a null");
        }
        data=null;
        return;
      }
      
      if (ImageLoader.verbose) {
        System.out.println("Image loading ok....");
      }

      saveToRms();
      data=null;
    }
    catch (IOException e) {
      // An I/O error during download switches the constructor to proxy URLs for tiles created
      // afterwards.
      System.out.println("Switching to proxy download....");
      useProxy = true;
    }
    catch (Exception e) {
      e.printStackTrace();
      System.out.println("CA MERDE... length:"+(data==null?-1:data.length));
      data=null;
    }
  }

  /**
   * One pass: fetches at most one pending tile, drops tiles in state 6 and counts tiles holding
   * images. The return value tells the worker whether a fetch was tried.
   */
  static public boolean processPending() {
    BufferImage lastV = null,bf = head,curr=null;
    /* On calcule le nombre d'image chargée */
    boolean loadDone=false;
    int nbVis = 0,nb=0;

    while (bf!=null) {
      if (bf.state == 1&&!loadDone) {
        try {
          bf.fetch();
          loadDone = true;
        }
        catch (OutOfMemoryError e) {
          Alert alert = new Alert("ERROR", "You are running out of memory. Reduce the cache size..." ,
              null, AlertType.ERROR);
          alert = null;
          System.gc();
        }
        catch (Exception e) {
          /* Critic error */
          Alert alert = new Alert("ERROR", "Critic error. Please report it to support@mapviewer.example. \n\nError:"+e ,
              null, AlertType.ERROR);
          alert.setTimeout(Alert.FOREVER);
          e.printStackTrace();
        }
      }
      else if (bf.state==6){
        // bf is set back to the previous node so the step below continues with the node that
        // followed the removed one.
        synchronized(lock) {
          // unlinked from the list as it is now: get may have moved nodes since lastV was read
          remove(bf);
          bf.release();
          bf = lastV;
        }
      }
      else if (bf.image !=null) {
        nbVis ++;
      }
      synchronized(lock) {
        lastV = bf;
        // when the first slot was removed, continue from the new head
        bf = (bf != null) ? bf.next : head;
      }
      nb++;
      if (nb>100) {
        System.out.println("Error in get Image");
        BufferImage.dumpSlots();
      }
    }
    // Keeps the last loaded tile found, which is the least recently used one; only one tile is
    // unloaded per pass.
    if (nbVis > maxVisibleImages) {
      /* On réfléchis a la memoire virtuelle*/
      bf = head;
      lastV = null;
      curr = null;
      synchronized(lock) {
        while (bf!=null) {
          if (bf.state==3) {
            curr = bf;
          }
          bf=bf.next;
        }
        /* Delete the least recently used */
        if (curr!=null&&curr.rmsId!=-1) {
          // stays listed, so get finds it and reloads it from its record
          curr.image=null;
          curr.state=5;
        }
        else if (curr!=null) {
          remove(curr);
          curr.release();
        }
      }
    }
    return loadDone;
  }

  /**
   * Deleting the record means the tile cannot be reloaded from the store; callers unlink it or
   * leave it to be dropped.
   */
  private void release() {
    try {
      if (rmsId!=-1) {
        if (recordStore==null) {
          recordStore = RecordStore.openRecordStore("CacheRMS", true );
        }
        if (ImageLoader.verbose) {
          System.out.println("Deleting record:"+rmsId);
        }
        recordStore.deleteRecord(rmsId);
        rmsId=-1;
      }
      image = null;
      data = null;
    }
    catch (Exception e) {
      System.out.println("ERROR in bufferImage.delete()");
      e.printStackTrace();
    }
  }

  /**
   * Order: an existing record wins, then fetchDisabled stops network use, then a null url marks
   * the tile for removal. After a successful load listener.redraw is called.
   */
  private void fetch() throws IOException {
    HttpConnection connection = null;
    InputStream is = null;
    if (failCount>10) {
      return;
    }
    try {
      if (loadFromRecord()) {
        if (listener!=null) {
          listener.redraw();
        }
        return;
      }
      if (fetchDisabled) {
        return;
      }
      if (ImageLoader.verbose) {
        System.out.println("Try to load:"+url);
      }
      if (url==null) {
        state=6;
        return;
      }
      // A URL that is not HTTP, such as a resource path, fails the cast and is reported as
      // IllegalArgumentException.
      connection=(HttpConnection)Connector.open(url);

      int code=connection.getResponseCode();
      if (code==HttpConnection.HTTP_OK) {

        // Downloading is shown to the listener before the body is read, so the tile can be drawn
        // as in progress.
        state=2;
        if (listener!=null) {
          listener.redraw();
        }
        is = connection.openInputStream();
        String type =connection.getType();
        if (ImageLoader.verbose) {
          System.out.println("Type:"+type);
        }
        
        loadStream(is);
        if (image==null) {
          // nothing decoded (a broken download or not an image): a later pass fetches it again
          state = 1;
          failCount++;
          return;
        }
        failCount = 0;
        state=3;
        if (listener!=null) {
          listener.redraw();
        }
        url = null;
      } else {
        if (ImageLoader.verbose) {
          System.out.println("Response code:"+code);
        }
        // Non-OK replies keep the blank image and never return to state 1, so they are not
        // retried.
        state=4;
        image = blankImage;
        if (listener!=null) {
          listener.redraw();
        }
      }
    }
    catch (ConnectionNotFoundException e) {
      System.out.println("ERROR while fetching image:"+e);
      // Connection failures leave the tile pending for a later pass and count towards failCount.
      state = 1;
      failCount++;
    }
    catch (SecurityException e) {
      // ignored, the tile stays as it is
    }
    catch (ClassCastException e) {
      System.out.println("URL was:"+url);
      throw new IllegalArgumentException("Not an HTTP URL");
    }
    finally {
      if (is != null) { is.close(); }
      if (connection!=null) { connection.close(); }
    }
  }

  /**
   * A tile is the same only if all five fields match, so the same position at another size or
   * source is cached separately.
   */
  private boolean matches(int x,int y,int zoom,int numSat,int size) {
    if (tileX==x&&tileY==y&&this.zoom == zoom&&this.numSat==numSat&&this.size==size) {
      return true;
    }
    return false;
  }

  public static void dumpSlots() {
    BufferImage bf = head;
    int k=1;
    System.out.println("----------------------------------------------");
    System.out.println("Total: "+bufferCount+" m_nbIma:"+maxImages+" m_nbImaVis:"+maxVisibleImages);

    try {
      if (recordStore==null) {
        recordStore = RecordStore.openRecordStore("CacheRMS", true );
      }
      System.out.println("RecordStore, size:"+recordStore.getSize()+" avail:"+recordStore.getSizeAvailable()+" Number:"+recordStore.getNumRecords());
      System.out.println("*********************");
    }
    catch (Exception e) {
    }
    while (bf!=null) {
      System.out.print("Slot["+(k++)+"]:");
      System.out.println(" rmsID:"+bf.rmsId+" state:"+bf.state+" ima:"+bf.image+" c:"+bufferCount+" x:"+bf.tileX+" y:"+bf.tileY+" "+bf.zoom+" sat:"+bf.numSat);
      bf = bf.next;
    }
    System.out.println("----------------------------------------------");
  }

  static public BufferImage get(int x,int y,int zoom,int numSat,int size) {
    return getOrLoad(x,y,zoom,numSat,size,true);
  }

  /**
   * On a hit the node moves to the head, and a state-5 node goes back to 1 so the worker reloads
   * it from its record. On a miss with load false, null is returned.
   */
  static public BufferImage getOrLoad(int x,int y,int zoom,int numSat,int size,boolean load) {
    BufferImage bf = head;
    BufferImage bfprec = null;
    int nb = 0;
    synchronized(lock) {
      try {
        while (true) {
          if (bf==null) {
            break;
          }

          if (bf.matches(x,y,zoom,numSat,size)) {
            /* Put at the top */
            synchronized(lock) {
              if (bf!=head) {
                if (bfprec!=null) {
                  bfprec.next = bf.next;
                }
                bf.next = head;
                head = bf;
              }
            }
            if (bf.state == 5) {
              bf.state = 1;
            }
            return bf;
          }
          bfprec = bf;
          bf = bf.next;
          nb++;
          if (nb>100) {
            System.out.println("Error in get Image");
            BufferImage.dumpSlots();
          }
        }
        if (load) {
          if (ImageLoader.verbose) {
            System.out.println(" Image not in cache, loading....at pos:"+0);
          }
          // Makes room before the push, and the loop below trims again in case the count was
          // already over the limit.
          if (bufferCount==maxImages) {
            deleteLast();
          }
          bf = new BufferImage(x,y,zoom,numSat,size);
          push(bf);

          while (bufferCount>maxImages) {
            deleteLast();
          }

          return bf;
        }
      } catch (Exception e) {
       e.printStackTrace();
      }
    }
    return null;
  }

  public final String toString(){
    return "bufferImage, x:"+tileX+" y:"+tileY+" zoom:"+zoom+" size:"+size+" sat:"+numSat;
  }

  static public String getCacheDir() {
    return cacheDir;
  }

  static public void setCacheDir(String dir) {
    cacheDir = dir;
  }
  
  static public void initRms() {
    loadFromRms();
  }
}
