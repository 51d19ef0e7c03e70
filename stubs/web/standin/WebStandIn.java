/*
 * Stand-in for the web servers the app calls, which cannot be reached here: the warning service's
 * map images (www.meteoalarm.eu). One JDK HttpServer on 127.0.0.1:80; the hosts file beside this
 * folder, given to the test JVM as jdk.net.hosts.file, sends those host names to it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public final class WebStandIn {
    /** Colours that the app's transparency pass clears, drawn as a few lines on each map. */
    public static final int[] CLEARED_COLOURS = {0xB5CBE7, 0xCECFCE, 0x4080E2, 0x7090CC};
    /** The legend band at the top left of each map. */
    public static final int LEGEND_COLOUR = 0x202020;
    public static final int MAP_WIDTH = 400;
    public static final int MAP_HEIGHT = 300;

    private static HttpServer server;
    private static List<String> isoCodes;

    private WebStandIn() {
    }

    /**
     * Starts the server once per class loader; when another copy already serves on port 80, that
     * one answers.
     */
    public static synchronized void start(String[] knownIsoCodes) throws IOException {
        isoCodes = Arrays.asList(knownIsoCodes);
        if (server != null)
            return;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        } catch (BindException e) {
            return;
        }
        server.createContext("/maps/", WebStandIn::map);
        server.start();
    }

    /** The countries' colour on the map of an ISO code: it follows the code. */
    public static int mapColour(String iso) {
        return 0x40A040 + (Math.abs(iso.hashCode()) % 64 << 8);
    }

    /** /maps/ISO.png: a PNG map for a known code, 404 otherwise. */
    private static void map(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/maps/".length());
        String iso = name.replaceFirst("\\.png$", "");
        if (!name.endsWith(".png") || !isoCodes.contains(iso)) {
            send(exchange, 404, "text/plain", ("no map for " + name).getBytes("UTF-8"));
            return;
        }
        BufferedImage image = new BufferedImage(MAP_WIDTH, MAP_HEIGHT, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < MAP_WIDTH; x++) {
            for (int y = 0; y < MAP_HEIGHT; y++) {
                int colour = mapColour(iso);
                if (x < 150 && y < 20)
                    colour = LEGEND_COLOUR;
                else if (y >= 100 && y < 100 + CLEARED_COLOURS.length)
                    colour = CLEARED_COLOURS[y - 100];
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
