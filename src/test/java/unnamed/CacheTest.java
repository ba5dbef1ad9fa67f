/*
 * Tests the `BufferImage` tile cache inside the running emulator. The record store, the file
 * cache, download retries and eviction by recent use are each checked. Set-up hides the map and
 * stops the tile worker, so each test drives `processPending` itself. Counting the requests the
 * local server saw shows whether a tile was downloaded or read back. Tear-down puts back the
 * flags, limits and answers and restarts the worker.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CacheTest {
    int maxImages;

    /** the tile worker is stopped and the map hidden; the test takes the worker's passes itself */
    @Before
    public void setUp() throws Exception {
        // Putting a form on screen keeps the map from painting and asking for tiles while a test
        // counts requests.
        Emu.start().display.setCurrent(new javax.microedition.lcdui.Form("cache"));
        Emu.shown(javax.microedition.lcdui.Form.class);
        BufferImage.stop();
        // Gives the worker time to stop before the test starts calling `processPending` itself.
        Thread.sleep(700);
        // Saved so that tear-down can put both limits back to it.
        maxImages = BufferImage.maxImages;
        clear();
    }

    @After
    public void tearDown() {
        BufferImage.persistEnabled = false;
        BufferImage.fileCacheEnabled = false;
        BufferImage.fetchDisabled = false;
        Emu.answers.remove("mt.google.com/mt");
        BufferImage.setMaxImages(maxImages);
        BufferImage.setMaxVisibleImages(maxImages);
        clear();
        BufferImage.start();
    }

    /** forgets every slot, as a new start of the program does */
    static void clear() {
        synchronized (BufferImage.lock) {
            BufferImage.head = null;
            BufferImage.bufferCount = 0;
        }
    }

    static int count(String url) {
        int n = 0;
        // Iterating a synchronized list needs its lock held by hand.
        synchronized (Emu.urls) {
            for (String u : Emu.urls) {
                n += u.equals(url) ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Queues the tile, runs the queue until `processPending` reports nothing left, and checks that
     * an image arrived.
     */
    static BufferImage loaded(int x, int y, int zoom) throws Exception {
        BufferImage tile = BufferImage.get(x, y, zoom, 0, 256);
        while (BufferImage.processPending()) {
        }
        assertNotNull(tile.image);
        return tile;
    }

    @Test
    public void recordStoreKeepsTilesAcrossARestart() throws Exception {
        BufferImage.persistEnabled = true;
        // The tile at 768, 1280, zoom 7 is requested as x=3, y=5, since 768 / 256 = 3 and 1280 /
        // 256 = 5.
        String url = "http://mt.google.com/mt?v=w2.11&x=3&y=5&zoom=7";
        BufferImage first = loaded(768, 1280, 7);
        assertTrue(first.rmsId != -1);
        assertEquals(1, count(url));
        clear();
        // After the in-memory list is cleared, `initRms` lists the tile again from its record
        // without loading it; loading it then reads the record, so the request count stays 1 and
        // the record id is the same.
        BufferImage.initRms();
        assertNotNull(BufferImage.getOrLoad(768, 1280, 7, 0, 256, false));
        BufferImage again = loaded(768, 1280, 7);
        assertEquals(1, count(url));
        assertEquals(first.rmsId, again.rmsId);
    }

    @Test
    public void fileCacheKeepsTiles() throws Exception {
        assertTrue(ImageLoader.fileApiAvailable);
        BufferImage.fileCacheEnabled = true;
        // This URL's root is a lone slash, which `ensureDirectory` replaces with the device's
        // first root when no root has that name.
        String dir = FileIo.ensureDirectory("file:////j2memap_cache/");
        BufferImage.setCacheDir(dir);
        FileConnection fc = (FileConnection) Connector.open(dir);
        assertTrue(fc.isDirectory());
        fc.close();
        loaded(1024, 1280, 6);
        // The file is named from the arguments of `get`: x, y, zoom, then the last two arguments.
        InputStream saved = FileIo.openInputStream(dir + "1024-1280-6-0-256");
        assertNotNull(saved);
        saved.close();
        assertNull(FileIo.openInputStream(dir + "missing"));
        clear();
        // read back from the file, without a download
        BufferImage.fetchDisabled = true;
        BufferImage tile = BufferImage.get(1024, 1280, 6, 0, 256);
        // A single request for x=4, y=5 after the clear shows the image came from the file.
        assertEquals(3, tile.state);
        assertNotNull(tile.image);
        assertEquals(1, count("http://mt.google.com/mt?v=w2.11&x=4&y=5&zoom=6"));
        // a tile bundled in the application is shown without a download
        BufferImage.fetchDisabled = false;
        BufferImage bundled = BufferImage.get(0, 0, 10, 0, 256);
        assertEquals(3, bundled.state);
        assertNotNull(bundled.image);
        // Nothing was queued for the bundled tile.
        assertFalse(BufferImage.processPending());
    }

    @Test
    public void brokenDownloadsAreFetchedAgain() throws Exception {
        String url = "http://mt.google.com/mt?v=w2.11&x=5&y=0&zoom=5";
        // Taken first, because an earlier test may already have asked for this tile.
        int n = count(url);
        Emu.answer("mt.google.com/mt", 200, "not an image");
        BufferImage tile = BufferImage.get(1280, 0, 5, 0, 256);
        BufferImage.processPending();
        assertNull(tile.image);
        Emu.answers.remove("mt.google.com/mt");
        // The same slot is reused and fetched again, so the tile now has two more requests.
        assertSame(tile, loaded(1280, 0, 5));
        assertEquals(n + 2, count(url));
    }

    @Test
    public void leastRecentlyUsedTilesAreEvicted() throws Exception {
        BufferImage.fetchDisabled = true;
        // With downloads off, slots are still made and ordered. The order is a, b, c; reading a
        // makes it the most recent, so adding d evicts b, the least recent.
        BufferImage.setMaxImages(3);
        BufferImage.setMaxVisibleImages(2);
        // without persistence every slot may hold an image
        assertEquals(3, BufferImage.maxVisibleImages);
        BufferImage a = BufferImage.get(0, 0, 3, 0, 256);
        BufferImage.get(256, 0, 3, 0, 256);
        BufferImage.get(512, 0, 3, 0, 256);
        assertSame(a, BufferImage.get(0, 0, 3, 0, 256));
        BufferImage.get(768, 0, 3, 0, 256);
        assertEquals(3, BufferImage.bufferCount);
        assertSame(a, BufferImage.getOrLoad(0, 0, 3, 0, 256, false));
        assertNull(BufferImage.getOrLoad(256, 0, 3, 0, 256, false));
        // a lower limit evicts at once
        BufferImage.setMaxImages(1);
        assertEquals(1, BufferImage.bufferCount);
        assertSame(a, BufferImage.getOrLoad(0, 0, 3, 0, 256, false));
    }

    @Test
    public void imagesBeyondTheVisibleLimitFallBackToTheirRecords() throws Exception {
        BufferImage.persistEnabled = true;
        // Five slots but one image: when the second tile loads, the first keeps its slot and
        // record but gives up its image (state 5).
        BufferImage.setMaxImages(5);
        BufferImage.setMaxVisibleImages(1);
        BufferImage old = loaded(0, 512, 9);
        int n = count("http://mt.google.com/mt?v=w2.11&x=0&y=2&zoom=9");
        loaded(256, 512, 9);
        BufferImage.processPending();
        assertEquals(2, BufferImage.bufferCount);
        assertNull(old.image);
        assertEquals(5, old.state);
        assertTrue(old.rmsId != -1);
        // it stays listed and comes back from its record, without a download
        assertSame(old, loaded(0, 512, 9));
        assertEquals(n, count("http://mt.google.com/mt?v=w2.11&x=0&y=2&zoom=9"));
    }

    @Test
    public void corruptRecordsAreDropped() throws Exception {
        BufferImage.persistEnabled = true;
        // Empties the store so the record added by hand is the only one.
        BufferImage.deleteRms();
        RecordStore rs = RecordStore.openRecordStore("CacheRMS", true);
        // a whole header for tile 2048,0 at zoom 4, then no image
        byte[] bad = {0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 1, 0, 'x', 'y'};
        int badId = rs.addRecord(bad, 0, bad.length);
        rs.closeRecordStore();
        BufferImage.initRms();
        // `initRms` has listed the tile from the bad record without reading its image.
        BufferImage tile = BufferImage.getOrLoad(2048, 0, 4, 0, 256, false);
        assertEquals(badId, tile.rmsId);
        // the bad image is dropped and the tile downloaded again
        loaded(2048, 0, 4);
        assertTrue(tile.rmsId != badId);
        assertEquals(1, count("http://mt.google.com/mt?v=w2.11&x=8&y=0&zoom=4"));
    }
}
