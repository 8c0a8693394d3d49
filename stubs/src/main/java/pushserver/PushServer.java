// Stand-in for the push server the SDK talks to over HTTP: it keeps registrations per app key with
// their attributes and events and the geofences it was given, and answers each request the SDK makes. Run alone with: java pushserver.PushServer <port> [geofences.json]
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushServer {

    /**
     * One device registration: its ids, the fields the SDK last sent, its attributes, the events
     * it sent and the Zebra client id.
     */
    public static class Registration {
        private final String channelId;
        private final String userId;
        private final JSONObject fields = new JSONObject();
        private final Map<String, String> attributes = new LinkedHashMap<>();
        private final List<JSONObject> events = new ArrayList<>();
        private String zebraClientId;

        Registration(String channelId, String userId) {
            this.channelId = channelId;
            this.userId = userId;
        }

        public String getChannelId() {
            return channelId;
        }

        public String getUserId() {
            return userId;
        }

        /**
         * A field the SDK sent at registration or in a later update, null if never sent.
         */
        public synchronized Object get(String field) {
            return fields.opt(field);
        }

        public synchronized String getZebraClientId() {
            return zebraClientId;
        }

        /**
         * An attribute's value as the SDK last sent it, null if never sent.
         */
        public synchronized String getAttribute(String key) {
            return attributes.get(key);
        }

        public synchronized List<JSONObject> getEvents() {
            return new ArrayList<>(events);
        }

        /**
         * Attributes arrive as [{"key", "type", "value"}].
         */
        synchronized void putAttributes(JSONArray update) throws JSONException {
            for (int i = 0; i < update.length(); i++) {
                JSONObject attribute = update.getJSONObject(i);
                attributes.put(attribute.getString("key"), attribute.isNull("value") ? null : attribute.getString("value"));
            }
        }

        synchronized void merge(JSONObject update) throws JSONException {
            Iterator<String> keys = update.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                fields.put(key, update.get(key));
            }
        }
    }

    private final HttpServer server;
    // [{"id", "latitude", "longitude", "radius", "dwellTime"}]
    private final JSONArray geofences;
    // app key -> channel id -> registration
    private final Map<String, Map<String, Registration>> registrations = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private int failStatus;
    private String failRetryAfter;

    /**
     * Starts on 127.0.0.1 at the given port; 0 picks a free one.
     */
    public PushServer(int port) throws IOException {
        this(port, null);
    }

    /**
     * Also keeps the geofences of a JSON file, an array of {"id", "latitude", "longitude",
     * "radius", "dwellTime"}.
     */
    public PushServer(int port, String geofencesFile) throws IOException {
        try {
            geofences = geofencesFile == null ? new JSONArray()
                    : new JSONArray(new String(Files.readAllBytes(Paths.get(geofencesFile)), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Unreadable geofences in " + geofencesFile, e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The registrations made under an app key, by channel id.
     */
    public synchronized Map<String, Registration> getRegistrations(String appKey) {
        Map<String, Registration> byChannel = registrations.get(appKey);
        return byChannel == null ? new LinkedHashMap<>() : new LinkedHashMap<>(byChannel);
    }

    /**
     * Every request so far, as "METHOD path".
     */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /**
     * Forgets a registration, as a server that lost it would.
     */
    public synchronized void forget(String appKey, String channelId) {
        getChannels(appKey).remove(channelId);
    }

    /**
     * Answers the next request with this status (and Retry-After when given), as an overloaded
     * or failing server would.
     */
    public synchronized void failNext(int status, String retryAfter) {
        failStatus = status;
        failRetryAfter = retryAfter;
    }

    private Map<String, Registration> getChannels(String appKey) {
        return registrations.computeIfAbsent(appKey, key -> new LinkedHashMap<>());
    }

    private Registration newRegistration(String appKey) {
        Registration registration = new Registration(UUID.randomUUID().toString(), UUID.randomUUID().toString());
        getChannels(appKey).put(registration.getChannelId(), registration);
        return registration;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        String body = read(exchange.getRequestBody());
        int status;
        String response = "";
        synchronized (this) {
            requests.add(method + " " + exchange.getRequestURI().getPath());
            if (failStatus != 0) {
                if (failRetryAfter != null) {
                    exchange.getResponseHeaders().add("Retry-After", failRetryAfter);
                }
                status = failStatus;
                failStatus = 0;
                failRetryAfter = null;
            } else {
                try {
                    JSONObject json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                    JSONObject answer = new JSONObject();
                    status = route(method, path, json, answer);
                    response = answer.length() > 0 ? answer.toString() : "";
                } catch (JSONException e) {
                    status = 400;
                }
            }
        }
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Paths: dla/1.0/apps/{appKey}/register, dla/1.0/apps/{appKey}/phonehome and
     * dla/1.0/apps/{appKey}/users/{userId}/channels/{channelId}[/{operation}], the operation being
     * timezone, register (Zebra), events, attributes or geofences.
     */
    private int route(String method, String[] path, JSONObject json, JSONObject answer) throws JSONException {
        if (path.length < 5 || !"dla".equals(path[0]) || !"apps".equals(path[2])) {
            return 404;
        }
        String appKey = path[3];
        if (path.length == 5 && "register".equals(path[4]) && "POST".equals(method)) {
            Registration registration = newRegistration(appKey);
            registration.merge(json);
            registration.putAttributes(json.optJSONArray("attributes") == null ? new JSONArray() : json.getJSONArray("attributes"));
            answer.put("channelId", registration.getChannelId()).put("userId", registration.getUserId());
            return 201;
        }
        if (path.length == 5 && "phonehome".equals(path[4]) && "POST".equals(method)) {
            Registration registration = getChannels(appKey).get(json.optString("channelId"));
            if (registration == null) {
                registration = newRegistration(appKey);
            }
            answer.put("channelId", registration.getChannelId()).put("userId", registration.getUserId());
            return 200;
        }
        if (path.length < 8 || !"users".equals(path[4]) || !"channels".equals(path[6])) {
            return 404;
        }
        String channelId = path[7];
        String operation = path.length > 8 ? path[8] : "";
        Registration registration = getChannels(appKey).get(channelId);
        if (registration == null && json.has("oldAppKey")) {
            // An app key update moves the registration to the new key.
            registration = getChannels(json.getString("oldAppKey")).remove(channelId);
            if (registration != null) {
                getChannels(appKey).put(channelId, registration);
            }
        }
        if (registration == null || !registration.getUserId().equals(path[5])) {
            return 404;
        }
        switch (operation) {
            case "":
            case "timezone":
                if (!"PUT".equals(method)) {
                    return 405;
                }
                registration.merge(json);
                return 204;
            case "register":
                return registerZebra(method, registration, json.optString("deviceId"));
            case "events":
                if (!"POST".equals(method)) {
                    return 405;
                }
                JSONArray events = json.getJSONArray("events");
                synchronized (registration) {
                    for (int i = 0; i < events.length(); i++) {
                        registration.events.add(events.getJSONObject(i));
                    }
                }
                return 202;
            case "attributes":
                if (!"PUT".equals(method)) {
                    return 405;
                }
                registration.putAttributes(json.getJSONArray("attributes"));
                return 204;
            case "geofences":
                if (!"POST".equals(method)) {
                    return 405;
                }
                answer.put("geofences", geofencesInside(json));
                return 200;
            default:
                return 404;
        }
    }

    /**
     * A first registration (POST) of a device that already has a Zebra id is refused with 400; an
     * update (PUT) replaces it; an empty id unregisters.
     */
    private int registerZebra(String method, Registration registration, String deviceId) {
        synchronized (registration) {
            if ("POST".equals(method) && registration.zebraClientId != null && !deviceId.isEmpty()) {
                return 400;
            }
            registration.zebraClientId = deviceId.isEmpty() ? null : deviceId;
        }
        return 200;
    }

    /**
     * The geofences whose centers lie inside the bounds a sync asks for: {"minLatitude",
     * "minLongitude", "maxLatitude", "maxLongitude"}.
     */
    private JSONArray geofencesInside(JSONObject bounds) throws JSONException {
        JSONArray inside = new JSONArray();
        for (int i = 0; i < geofences.length(); i++) {
            JSONObject geofence = geofences.getJSONObject(i);
            double latitude = geofence.getDouble("latitude");
            double longitude = geofence.getDouble("longitude");
            if (latitude >= bounds.getDouble("minLatitude") && latitude <= bounds.getDouble("maxLatitude")
                    && longitude >= bounds.getDouble("minLongitude") && longitude <= bounds.getDouble("maxLongitude")) {
                inside.put(geofence);
            }
        }
        return inside;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }

    public static void main(String[] args) throws IOException {
        PushServer server = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : null);
        System.out.println("Push server stand-in at " + server.getBaseUrl());
    }
}
