/*
 * Stand-in for the web servers the app calls, which cannot be reached here: the warning service's
 * map images (www.meteoalarm.eu), OpenWeatherMap's current weather (api.openweathermap.org) and
 * Google's geocoding API (maps.googleapis.com). One JDK HttpServer on 127.0.0.1:80; the hosts file
 * beside this folder, given to the test JVM as jdk.net.hosts.file, sends those host names to it.
 * The weather and the places come from the table places.csv beside it.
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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public final class WebStandIn {
    /** Colours that the app's transparency pass clears, drawn as a few lines on each map. */
    private static final int[] CLEARED_COLOURS = {0xB5CBE7, 0xCECFCE, 0x4080E2, 0x7090CC};
    /** The legend band at the top left of each map. */
    public static final int LEGEND_COLOUR = 0x202020;
    public static final int MAP_WIDTH = 400;
    public static final int MAP_HEIGHT = 300;
    /** The geocoding API finds no place farther than this from the point asked. */
    public static final double NEAR_KM = 50;

    private static HttpServer server;
    private static List<String> isoCodes;
    private static final List<String[]> places = new ArrayList<>();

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
        for (String line : Files.readAllLines(Paths.get("stubs/web/places.csv"))) {
            if (!line.startsWith("#"))
                places.add(line.split(","));
        }
        server.createContext("/maps/", WebStandIn::map);
        server.createContext("/data/2.5/weather", WebStandIn::weather);
        server.createContext("/maps/api/geocode/json", WebStandIn::geocode);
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
        int countries = mapColour(iso);
        for (int x = 0; x < MAP_WIDTH; x++) {
            for (int y = 0; y < MAP_HEIGHT; y++) {
                int colour = countries;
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

    /** The current weather of the place nearest to lat, lon, as OpenWeatherMap's XML. */
    private static void weather(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String appId = query.get("APPID");
        // OpenWeatherMap gives this 401 a JSON body, not plain text. It also answers in JSON
        // unless mode=xml is asked and in Kelvin unless units=metric; this handler always replies
        // with the XML below in metric values, whatever mode or units the query holds.
        if (appId == null || appId.isEmpty()) {
            send(exchange, 401, "text/plain", "Invalid API key".getBytes("UTF-8"));
            return;
        }
        double lat = Double.parseDouble(query.get("lat"));
        double lon = Double.parseDouble(query.get("lon"));
        String[] p = places.get(nearest(lat, lon));
        String today = LocalDate.now(ZoneOffset.UTC) + "T";
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<current>"
                + "<city name=\"" + p[0] + "\"><coord lon=\"" + p[3] + "\" lat=\"" + p[2] + "\"/>"
                + "<country>" + p[1] + "</country><sun rise=\"" + today + p[10] + "\" set=\"" + today + p[11] + "\"/></city>"
                + "<temperature value=\"" + p[4] + "\" unit=\"metric\"/>"
                + "<humidity value=\"" + p[5] + "\" unit=\"%\"/>"
                + "<pressure value=\"" + p[6] + "\" unit=\"hPa\"/>"
                + "<wind><speed value=\"" + p[7] + "\"/><direction code=\"" + p[8] + "\"/></wind>"
                + "<weather value=\"" + p[9] + "\"/>"
                + "<lastupdate value=\"" + LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS) + "\"/></current>";
        send(exchange, 200, "application/xml", xml.getBytes("UTF-8"));
    }

    /** The locality and country of the place near latlng, or ZERO_RESULTS when none is near. */
    private static void geocode(HttpExchange exchange) throws IOException {
        // Google's geocoding API denies a request without a key and answers INVALID_REQUEST when
        // latlng is missing; this handler reads no key and throws on a missing latlng.
        String[] latLng = query(exchange).get("latlng").split(",");
        double lat = Double.parseDouble(latLng[0]);
        double lon = Double.parseDouble(latLng[1]);
        int index = nearest(lat, lon);
        String json = "{\"results\":[],\"status\":\"ZERO_RESULTS\"}";
        if (distanceKm(places.get(index), lat, lon) <= NEAR_KM) {
            String[] p = places.get(index);
            String country = new Locale("", p[1]).getDisplayCountry(Locale.ENGLISH);
            // Only a locality and a country component are returned, where Google returns a full
            // list of results and components.
            json = "{\"results\":[{\"address_components\":["
                    + "{\"long_name\":\"" + p[0] + "\",\"short_name\":\"" + p[0] + "\",\"types\":[\"locality\",\"political\"]},"
                    + "{\"long_name\":\"" + country + "\",\"short_name\":\"" + p[1] + "\",\"types\":[\"country\",\"political\"]}]}],"
                    + "\"status\":\"OK\"}";
        }
        send(exchange, 200, "application/json", json.getBytes("UTF-8"));
    }

    private static int nearest(double lat, double lon) {
        int best = 0;
        for (int i = 1; i < places.size(); i++) {
            if (distanceKm(places.get(i), lat, lon) < distanceKm(places.get(best), lat, lon))
                best = i;
        }
        return best;
    }

    /** Great-circle distance from a place to lat, lon. */
    private static double distanceKm(String[] place, double lat, double lon) {
        double lat1 = Math.toRadians(Double.parseDouble(place[2]));
        double lat2 = Math.toRadians(lat);
        double dLon = Math.toRadians(lon - Double.parseDouble(place[3]));
        double cos = Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return 6371 * Math.acos(Math.min(1, cos));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
