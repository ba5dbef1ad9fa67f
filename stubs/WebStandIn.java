/*
 * Web stand-in: one small HTTP server on 127.0.0.1 that stands in for every outside host the map
 * viewer reaches, used by the program as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT). It dispatches on the request's host:
 *  - map, satellite and VirtualEarth tiles, rendered from the URL's own numbers;
 *  - www.google.com/mapfiles/transparent.gif, a transparent GIF;
 *  - the tile proxy convert.php, which renders the tile of its "url" itself and answers a crop;
 *  - the map server register.php, with users kept in memory, seeded from a data file;
 *  - any other host: files under FOLDER/<host>/<path>.
 * Run: java stubs/WebStandIn.java [PORT [FOLDER [USERS_FILE [CURRENT_VERSION]]]]
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class WebStandIn {
    static File folder;
    static String currentVersion;
    /** per id: username, password, nick, settings ("S name value") and address book */
    static final Map<Integer, User> users = new LinkedHashMap<>();

    static class User {
        String username, password, nick;
        List<String> settings = new ArrayList<>();
        List<String> addresses = new ArrayList<>();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        folder = new File(args.length > 1 ? args[1] : "stubs/www");
        loadUsers(new File(args.length > 2 ? args[2] : "stubs/users.txt"));
        currentVersion = args.length > 3 ? args[3] : "1.0";
        // a plain socket server: the phone sends header names with spaces (ADR_<title>)
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("Web stand-in on 127.0.0.1:" + port);
        while (true) {
            Socket s = server.accept();
            new Thread(() -> {
                try (Socket c = s) {
                    handle(c);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    /** lines "user ID USERNAME PASSWORD NICK", "set ID S|I|B NAME VALUE", "adr ID SERIALIZED" */
    static void loadUsers(File f) throws IOException {
        for (String line : Files.readAllLines(f.toPath())) {
            String[] p = line.split(" ", 3);
            if (p.length < 3 || line.startsWith("#")) continue;
            User u = user(Integer.parseInt(p[1]));
            if (p[0].equals("user")) {
                String[] q = p[2].split(" ");
                u.username = q[0];
                u.password = q[1];
                u.nick = q.length > 2 ? q[2] : null;
            } else if (p[0].equals("set")) {
                u.settings.add(p[2]);
            } else if (p[0].equals("adr")) {
                u.addresses.add(p[2]);
            }
        }
    }

    static User user(int id) {
        return users.computeIfAbsent(id, k -> new User());
    }

    static void handle(Socket c) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "ISO-8859-1"));
        String[] request = in.readLine().split(" ");
        Map<String, String> headers = new LinkedHashMap<>();
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            int colon = line.indexOf(':');
            if (colon > 0) headers.put(line.substring(0, colon), line.substring(colon + 1).trim());
        }
        URI uri = URI.create(request[1]);
        String host = uri.getHost() != null ? uri.getHost() : headers.get("Host").split(":")[0];
        Map<String, String> q = query(uri.getRawQuery());
        byte[] body;
        String type = "image/png";
        int status = 200;
        try {
            if (host.equals("tileproxy.example") && uri.getPath().endsWith("/convert.php")) {
                BufferedImage tile = tile(URI.create(q.get("url")));
                int x = num(q.get("offx")), y = num(q.get("offy"));
                int w = q.containsKey("sizex") ? num(q.get("sizex")) : tile.getWidth() - x;
                int h = q.containsKey("sizey") ? num(q.get("sizey")) : tile.getHeight() - y;
                body = encode(tile.getSubimage(x, y, w, h), "png");
            } else if (host.equals("mapserver.example") && uri.getPath().endsWith("/register.php")) {
                body = register(headers, q).getBytes("UTF-8");
                type = "text/plain";
            } else if (uri.getPath().endsWith("/transparent.gif")) {
                body = encode(new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB), "gif");
                type = "image/gif";
            } else if (isTileHost(host)) {
                boolean jpeg = !host.equals("mt.google.com") && !uri.getPath().endsWith(".png");
                body = encode(tile(uri), jpeg ? "jpg" : "png");
                type = jpeg ? "image/jpeg" : "image/png";
            } else {
                File f = new File(new File(folder, host), uri.getPath());
                if (f.isFile()) {
                    body = Files.readAllBytes(f.toPath());
                    type = Files.probeContentType(f.toPath());
                } else {
                    status = 404;
                    body = ("Not found: " + uri).getBytes("UTF-8");
                    type = "text/plain";
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 400;
            body = ("Bad request: " + e).getBytes("UTF-8");
            type = "text/plain";
        }
        System.out.println(status + " " + uri);
        OutputStream os = c.getOutputStream();
        os.write(("HTTP/1.0 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: "
            + (type == null ? "application/octet-stream" : type) + "\r\nContent-Length: " + body.length
            + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        os.write(body);
        os.flush();
    }

    static boolean isTileHost(String host) {
        return host.equals("mt.google.com") || host.equals("kh.google.com")
            || host.endsWith(".ortho.tiles.virtualearth.net");
    }

    static int num(String s) {
        return s == null ? 0 : Integer.parseInt(s);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String p : raw.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) q.put(p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1), java.nio.charset.StandardCharsets.UTF_8));
        }
        return q;
    }

    static byte[] encode(BufferedImage img, String format) throws IOException {
        if (format.equals("jpg")) {
            BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.getGraphics().drawImage(img, 0, 0, null);
            img = rgb;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /**
     * Renders the tile a tile URL asks for. Level 17 is one tile for the world; kh and
     * VirtualEarth name tiles by a quadtree key of 17-level characters.
     */
    static BufferedImage tile(URI uri) {
        Map<String, String> q = query(uri.getRawQuery());
        String host = uri.getHost();
        int x, y, level;
        String layer;
        Color bg;
        if (host.equals("mt.google.com")) {
            x = num(q.get("x"));
            y = num(q.get("y"));
            level = num(q.get("zoom"));
            layer = "map";
            bg = new Color(0xF2EFE9);
        } else {
            String key;
            String chars;
            if (host.equals("kh.google.com")) {
                key = q.get("t").substring(1);
                chars = "qrts";
                layer = "satellite";
                bg = new Color(0x2F4F2F);
            } else {
                String name = uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1);
                key = name.substring(1, name.indexOf('.'));
                chars = "0123";
                layer = name.charAt(0) == 'h' ? "VE hybrid" : "VE road";
                bg = name.charAt(0) == 'h' ? new Color(0x1F3F5F) : new Color(0xDDEEFF);
            }
            x = 0;
            y = 0;
            for (char c : key.toCharArray()) {
                int d = chars.indexOf(c);
                if (d < 0) throw new IllegalArgumentException("bad quadtree key " + key);
                x = x * 2 + (d % 2);
                y = y * 2 + (d / 2);
            }
            level = 17 - key.length();
        }
        double n = Math.pow(2, 17 - level);
        double lon = x / n * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / n))));
        // Where the public tile servers send map or photo imagery, every tile here is a plain 256
        // px square in the layer's colour, with a border and text naming the layer, zoom, x, y and
        // the latitude and longitude of its top-left corner.
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(bg);
        g.fillRect(0, 0, 256, 256);
        boolean dark = bg.getRed() + bg.getGreen() + bg.getBlue() < 384;
        g.setColor(dark ? Color.WHITE : new Color(0x404040));
        g.setStroke(new BasicStroke(2));
        g.drawRect(1, 1, 253, 253);
        g.drawString(layer, 10, 20);
        g.drawString("zoom " + level + "  x " + x + "  y " + y, 10, 40);
        g.drawString(String.format("lat %.4f", lat), 10, 60);
        g.drawString(String.format("lon %.4f", lon), 10, 80);
        g.dispose();
        return img;
    }

    /** The map server: answers "key:value" lines, then "End". */
    static synchronized String register(Map<String, String> headers, Map<String, String> q) {
        StringBuilder out = new StringBuilder();
        int id;
        if (q.containsKey("id")) {
            id = Integer.parseInt(q.get("id"));
        } else {
            id = 1;
            for (int k : users.keySet()) id = Math.max(id, k + 1);
            out.append("Id:").append(id).append('\n');
        }
        String username = q.get("username");
        for (Map.Entry<Integer, User> e : users.entrySet()) {
            User other = e.getValue();
            if (username != null && e.getKey() != id && username.equals(other.username)
                    && !other.password.equals(q.get("password"))) {
                return "Error:the user name " + username + " is registered with another password\nEnd\n";
            }
        }
        User u = user(id);
        if (username != null) {
            u.username = username;
            u.password = q.get("password");
        }
        if (q.containsKey("nickName")) u.nick = q.get("nickName");
        // the addresses the phone sent, by title (the title is read from the serialized value)
        Map<String, String> sent = new LinkedHashMap<>();
        int settings = 0;
        for (Map.Entry<String, String> h : headers.entrySet()) {
            String key = h.getKey().toUpperCase();
            if (key.startsWith("ADR_")) {
                String v = h.getValue();
                sent.put(v.substring(5, v.indexOf('!')), v);
            } else if (key.startsWith("SETTINGS_")) {
                settings++;
            }
        }
        List<String> book = new ArrayList<>(u.addresses);
        if (q.containsKey("friends")) {
            for (String f : q.get("friends").split(",")) {
                User friend = users.get(Integer.valueOf(f.trim()));
                if (friend != null) book.addAll(friend.addresses);
            }
        }
        out.append("Info:Id ").append(id).append(u.nick != null ? " (" + u.nick + ")" : "").append(" registered, ")
            .append(settings).append(" settings and ").append(sent.size()).append(" addresses received\n");
        out.append("CurVer:").append(currentVersion).append('\n');
        int n = 0;
        for (String s : u.settings) {
            String[] p = s.split(" ", 3);
            out.append("AC_PR_").append(p[0]).append(n++).append(':').append(p[1]).append('!').append(p[2]).append('\n');
        }
        n = 0;
        List<String> titles = new ArrayList<>();
        for (String adr : book) {
            String title = adr.substring(5, adr.indexOf('!'));
            titles.add(title);
            if (!sent.containsKey(title)) out.append("AC_ADR_ADD").append(n++).append(':').append(adr).append('\n');
        }
        n = 0;
        for (String title : sent.keySet()) {
            if (!titles.contains(title)) out.append("AC_ADR_RM").append(n++).append(":name:").append(title).append("!\n");
        }
        return out.append("End\n").toString();
    }
}
