/*
 * Stand-in for the OpenWeatherMap service (test side): an HTTP server on port 80 of the address (127.0.0.1) where
 * stubs/hosts points api.openweathermap.org and openweathermap.org. GET or POST
 * /data/2.5/weather?q=<city>[,<country>] | lat=..&lon=.. | id=..[&units=metric|imperial]&appid=..
 * answers the current weather of the place asked for in the service's JSON layout, computed
 * from the places it keeps (the nearest one for lat/lon; temperatures in Kelvin unless units asks
 * otherwise); no appid gives the service's 401, an unknown city its 404. GET /img/w/<icon>.png
 * draws the condition icon as a small PNG of the condition's colour.
 */
package com.lanratra.ibraceletplus.smartwristband3.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Keeps a list of places, guarded by the server's own monitor, that find searches and putPlace
 * replaces by name, while the single running instance is guarded by the class monitor. A request
 * goes through handle, which drains the body and routes by path, either to weather, which converts
 * the stored Celsius temperature and writes the JSON, or to icon.
 */
public final class WeatherServer implements HttpHandler {

    public static final int PORT = 80;

    private static WeatherServer running;

    private final HttpServer http;
    private final List<Place> places = new ArrayList<Place>();

    /** A place and its current weather (OpenWeatherMap condition id, main, description, icon). */
    static final class Place {
        final int id;
        final String name;
        final String country;
        final double lat;
        final double lon;
        final int conditionId;
        final String main;
        final String description;
        final String icon;
        final double celsius;
        final int humidity;

        Place(int id, String name, String country, double lat, double lon, int conditionId, String main,
              String description, String icon, double celsius, int humidity) {
            this.id = id;
            this.name = name;
            this.country = country;
            this.lat = lat;
            this.lon = lon;
            this.conditionId = conditionId;
            this.main = main;
            this.description = description;
            this.icon = icon;
            this.celsius = celsius;
            this.humidity = humidity;
        }
    }

    private WeatherServer() throws IOException {
        http = StubServers.listen("api.openweathermap.org", PORT, false, this, "weather-server");
        places.add(new Place(2643743, "London", "GB", 51.51, -0.13, 500, "Rain", "light rain", "10d", 11.5, 81));
        places.add(new Place(1668341, "Taipei", "TW", 25.05, 121.53, 801, "Clouds", "few clouds", "02d", 27.0, 70));
        places.add(new Place(5128581, "New York", "US", 40.71, -74.01, 800, "Clear", "clear sky", "01d", 18.2, 55));
        places.add(new Place(2950159, "Berlin", "DE", 52.52, 13.41, 600, "Snow", "light snow", "13d", -1.5, 88));
    }

    /** Starts the weather server with its places, unless one is running. Port 80 needs root. */
    public static synchronized void start() {
        if (running != null) {
            return;
        }
        try {
            running = new WeatherServer();
        } catch (IOException e) {
            throw new IllegalStateException("weather server: can't listen on port " + PORT, e);
        }
        running.http.start();
    }

    public static synchronized void stop() {
        if (running != null) {
            StubServers.close(running.http);
            running = null;
        }
    }

    /** Adds a place (or replaces the one of the same name) with its current weather. */
    public static void putPlace(int id, String name, String country, double lat, double lon, int conditionId,
                                String main, String description, String icon, double celsius, int humidity) {
        WeatherServer server;
        synchronized (WeatherServer.class) {
            server = running;
        }
        if (server == null) {
            throw new IllegalStateException("weather server not started");
        }
        synchronized (server) {
            for (int i = 0; i < server.places.size(); i++) {
                if (server.places.get(i).name.equalsIgnoreCase(name)) {
                    server.places.remove(i);
                    break;
                }
            }
            server.places.add(new Place(id, name, country, lat, lon, conditionId, main, description, icon, celsius, humidity));
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            InputStream in = exchange.getRequestBody();
            while (in.read() != -1) {
                // a POST body is not part of the query
            }
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/img/w/")) {
                byte[] png = icon(path.substring("/img/w/".length()));
                if (png == null) {
                    send(exchange, 404, "text/plain", "no such icon".getBytes("UTF-8"));
                } else {
                    send(exchange, 200, "image/png", png);
                }
            } else if (path.equals("/data/2.5/weather")) {
                weather(exchange, query(exchange.getRequestURI().getRawQuery()));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private void weather(HttpExchange exchange, Map<String, String> query) throws Exception {
        String appid = query.get("appid");
        if (appid == null || appid.length() == 0) {
            sendJson(exchange, 401, new JSONObject().put("cod", 401).put("message",
                    "Invalid API key. Please see https://openweathermap.org/faq#error401 for more info."));
            return;
        }
        Place place = find(query);
        if (place == null) {
            sendJson(exchange, 404, new JSONObject().put("cod", "404").put("message", "city not found"));
            return;
        }
        String units = query.get("units");
        double temp = "metric".equals(units) ? place.celsius
                : "imperial".equals(units) ? place.celsius * 9 / 5 + 32 : place.celsius + 273.15;
        // Unlike the real service, temp_min and temp_max always lie two degrees (3.6 in
        // Fahrenheit) either side of temp, pressure is always 1013, dt is the request time, and
        // fields such as wind and clouds are left out; for London, metric gives 11.5 with 9.5 and
        // 13.5, the default Kelvin gives 284.65.
        double step = "imperial".equals(units) ? 1.8 : 1;
        long now = System.currentTimeMillis() / 1000;
        JSONObject json = new JSONObject()
                .put("coord", new JSONObject().put("lon", place.lon).put("lat", place.lat))
                .put("weather", new JSONArray().put(new JSONObject()
                        .put("id", place.conditionId)
                        .put("main", place.main)
                        .put("description", place.description)
                        .put("icon", place.icon)))
                .put("base", "stations")
                .put("main", new JSONObject()
                        .put("temp", round(temp))
                        .put("temp_min", round(temp - 2 * step))
                        .put("temp_max", round(temp + 2 * step))
                        .put("pressure", 1013)
                        .put("humidity", place.humidity))
                .put("dt", now)
                .put("sys", new JSONObject().put("country", place.country))
                .put("id", place.id)
                .put("name", place.name)
                .put("cod", 200);
        sendJson(exchange, 200, json);
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private synchronized Place find(Map<String, String> query) {
        if (query.containsKey("q")) {
            String[] parts = query.get("q").split(",");
            String city = parts[0].trim();
            String country = parts.length > 1 ? parts[parts.length - 1].trim() : null;
            for (Place place : places) {
                if (place.name.equalsIgnoreCase(city) && (country == null || place.country.equalsIgnoreCase(country))) {
                    return place;
                }
            }
            return null;
        }
        if (query.containsKey("id")) {
            for (Place place : places) {
                if (String.valueOf(place.id).equals(query.get("id"))) {
                    return place;
                }
            }
            return null;
        }
        if (query.containsKey("lat") && query.containsKey("lon")) {
            double lat;
            double lon;
            try {
                lat = Double.parseDouble(query.get("lat"));
                lon = Double.parseDouble(query.get("lon"));
            } catch (NumberFormatException e) {
                return null;
            }
            // The real service answers for the exact coordinates given; here the kept place with
            // the smallest squared degree difference wins however far away it is, and an empty
            // list gives null.
            Place nearest = null;
            double best = Double.MAX_VALUE;
            for (Place place : places) {
                double d = (place.lat - lat) * (place.lat - lat) + (place.lon - lon) * (place.lon - lon);
                if (d < best) {
                    best = d;
                    nearest = place;
                }
            }
            return nearest;
        }
        return null;
    }

    /** A 50x50 PNG in the colour of the icon's condition group ("01d".."50n", ".png" optional), darker at night. */
    static byte[] icon(String name) throws IOException {
        String code = name.endsWith(".png") ? name.substring(0, name.length() - 4) : name;
        if (!code.matches("\\d\\d[dn]")) {
            return null;
        }
        Color color;
        switch (Integer.parseInt(code.substring(0, 2))) {
            case 1: color = new Color(0xFFC107); break;
            case 2: color = new Color(0xFFE082); break;
            case 3: case 4: color = new Color(0x9E9E9E); break;
            case 9: case 10: color = new Color(0x1E88E5); break;
            case 11: color = new Color(0x7B1FA2); break;
            case 13: color = new Color(0xE3F2FD); break;
            case 50: color = new Color(0xB0BEC5); break;
            default: return null;
        }
        if (code.endsWith("n")) {
            color = color.darker();
        }
        // The real service serves drawn weather icons; this one is a solid square, and codes
        // outside the listed groups give 404.
        BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 50; y++) {
            for (int x = 0; x < 50; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
