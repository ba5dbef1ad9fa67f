package unnamed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.landspurg.mapMain;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real mapMain the way the emulator does (MicroEmulator headless, in this JVM), with a
 * local web server of the tests' own as its HTTP proxy. One MIDlet serves every test.
 */
public final class Emu {
    /** answers by "host/path" prefix: status, then body; the default answers every tile */
    public static final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    /**
     * The server thread adds to these lists, so they are synchronized.
     */
    public static final List<HttpExchange> requests = Collections.synchronizedList(new ArrayList<>());
    public static final List<String> urls = Collections.synchronizedList(new ArrayList<>());
    public static byte[] tilePng;
    private static mapMain midlet;

    public static synchronized mapMain start() throws Exception {
        if (midlet != null) {
            return midlet;
        }
        // One blank 256x256 PNG answers every tile request.
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        tilePng = png.toByteArray();
        // Port 0 picks a free port. The proxy properties send every HTTP request of the emulator
        // here, whatever its host.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", Emu::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        // A fresh temporary user.home, with a folder c, for the emulated file system.
        File fs = Files.createTempDirectory("fs").toFile();
        new File(fs, "c").mkdir();
        System.setProperty("user.home", fs.getPath());
        Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "--appclassloader", "system",
            "net.landspurg.mapMain", "--propertiesjad", "src/main/jad/mapviewer.jad"});
        // Waits until startApp has built mainScreen.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof mapMain
            && ((mapMain) MIDletBridge.getCurrentMIDlet()).mainScreen != null);
        midlet = (mapMain) MIDletBridge.getCurrentMIDlet();
        // a user acts once the map is shown with its tiles
        waitFor(() -> current() == midlet.mainScreen);
        // Waits for the first tiles, so tests start from a loaded map.
        waitFor(() -> BufferImage.bufferCount > 0 && BufferImage.countPending() == 0);
        return midlet;
    }

    private static void handle(HttpExchange ex) throws java.io.IOException {
        String url = ex.getRequestURI().toString();
        urls.add(url);
        requests.add(ex);
        // Through a proxy the request URI is absolute, so it carries the host.
        String key = ex.getRequestURI().getHost() + ex.getRequestURI().getPath();
        // The default when no prefix matches.
        Object[] a = new Object[] {200, tilePng};
        for (Map.Entry<String, Object[]> e : answers.entrySet()) {
            if (key.startsWith(e.getKey())) {
                a = e.getValue();
            }
        }
        // String bodies are sent as UTF-8, others as raw bytes.
        byte[] body = a[1] instanceof String ? ((String) a[1]).getBytes("UTF-8") : (byte[]) a[1];
        // An empty body gives length 0, which HttpServer sends chunked.
        ex.sendResponseHeaders((Integer) a[0], body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    public static void answer(String hostPath, int status, Object body) {
        answers.put(hostPath, new Object[] {status, body});
    }

    public static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** waits until the display shows a screen of this class */
    public static <T> T shown(Class<T> type) throws InterruptedException {
        waitFor(() -> type.isInstance(current()));
        return type.cast(current());
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms and fails after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /** shows the map, as the program does after each command */
    public static void home() throws InterruptedException {
        Display.getDisplay(midlet).setCurrent(midlet.mainScreen);
        waitFor(() -> current() == midlet.mainScreen);
    }

    /** runs on the emulator's event thread, between paints, as key and pointer events do */
    public static void onEvents(Runnable r) throws InterruptedException {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // callSerially runs after pending events. The finally releases the latch even when r
        // throws.
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        if (!done.await(15, java.util.concurrent.TimeUnit.SECONDS)) {
            throw new AssertionError("event thread busy");
        }
    }

    /** paints the map once, as the emulator's repaint does */
    public static void paint() throws InterruptedException {
        MapProjection map = midlet.mainScreen;
        onEvents(() -> map.paint(javax.microedition.lcdui.Image.createImage(map.getWidth(), map.getHeight()).getGraphics()));
    }

    /** the commands a screen shows on its soft keys */
    public static java.util.Vector commands(Displayable d) throws Exception {
        // The emulator's Displayable keeps its commands in a method that is not public; reflection
        // reads it.
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (java.util.Vector) m.invoke(d);
    }

    /** a soft key: the screen must show the command, its listener gets it on the event thread */
    public static void soft(Displayable d, javax.microedition.lcdui.Command c) throws Exception {
        org.junit.Assert.assertTrue(c.getLabel(), commands(d).contains(c));
        fire(d, c);
    }

    /** the user picks a command from the emulator's Menu: its list shows the map again, then the command runs */
    public static void menu(javax.microedition.lcdui.Command c) throws Exception {
        onEvents(() -> org.microemu.device.impl.ui.CommandManager.getInstance()
            .commandAction(org.microemu.device.impl.ui.CommandManager.CMD_MENU));
        javax.microedition.lcdui.List list = shown(javax.microedition.lcdui.List.class);
        int i = 0;
        // A label missing from the menu list ends in an index exception from getString.
        while (!list.getString(i).equals(c.getLabel())) {
            i++;
        }
        list.setSelectedIndex(i, true);
        fire(list, javax.microedition.lcdui.List.SELECT_COMMAND);
    }

    private static void fire(Displayable d, javax.microedition.lcdui.Command c) throws Exception {
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        javax.microedition.lcdui.CommandListener l = (javax.microedition.lcdui.CommandListener) m.invoke(d);
        // The listener is called on the event thread, as a real key press would be.
        onEvents(() -> l.commandAction(c, d));
    }

    public static void press(int key) throws InterruptedException {
        onEvents(() -> midlet.mainScreen.keyPressed(key));
    }

    public static void key(int gameAction) throws InterruptedException {
        // Maps the game action to this device's key code.
        press(midlet.mainScreen.getKeyCode(gameAction));
    }

    public static boolean requested(String part) {
        synchronized (urls) {
            for (String u : urls) {
                if (u.contains(part)) {
                    return true;
                }
            }
        }
        return false;
    }
}

/** A test of the running program, starting from its map. */
abstract class OnTheMap {
    /**
     * All tests share one MIDlet, so each starts by showing the map again.
     */
    mapMain m;
    MapProjection map;

    @org.junit.Before
    public void showTheMap() throws Exception {
        m = Emu.start();
        map = m.mainScreen;
        Emu.home();
    }
}
