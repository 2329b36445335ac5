/*
 * Stand-in for the bike tracking server behind util.Api (the real one commands the bikes' GPS
 * trackers and cannot be had). A small JDK HTTP server on loopback that keeps users, bikes,
 * positions and lock states in a JSON data file (stubs/server/data.json) and answers each Api
 * call from that data and the request. Changes are written back to the data file it was given.
 */
package vn.com.torbero.smartbike.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TrackingServer {
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Answers a call; returns a JSON tree or a Reply. */
    interface Handler {
        Object handle(Request request) throws Exception;
    }

    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    static class Request {
        final Map<String, String> path = new HashMap<>();
        final Map<String, String> query = new HashMap<>();
        String token;
        JsonNode body;
    }

    private final File dataFile;
    private final ObjectNode data;
    private final Map<String, String> usernameByToken = new HashMap<>();
    private final Map<String, Handler> routes = new HashMap<>();
    private HttpServer server;

    public TrackingServer(File dataFile) throws IOException {
        this.dataFile = dataFile;
        this.data = (ObjectNode) JSON.readTree(dataFile);
        routes.put("POST /address", this::address);
        routes.put("POST /login", this::login);
        routes.put("POST /logout", this::logout);
        routes.put("POST /status", this::status);
        routes.put("POST /devices/{id}/{command}", this::command);
    }

    public static void main(String[] args) throws Exception {
        TrackingServer server = new TrackingServer(new File(args.length > 0 ? args[0] : "stubs/server/data.json"));
        server.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Tracking server stand-in on " + server.url());
    }

    /** Starts on the loopback port given (0: a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The data the server keeps; a caller that changes it calls save(). */
    public synchronized ObjectNode data() {
        return data;
    }

    public synchronized void save() throws IOException {
        JSON.writerWithDefaultPrettyPrinter().writeValue(dataFile, data);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request();
            request.token = exchange.getRequestHeaders().getFirst("token");
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    String[] kv = pair.split("=", 2);
                    request.query.put(URLDecoder.decode(kv[0], "UTF-8"),
                            kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            request.body = body.length == 0 ? JSON.createObjectNode() : JSON.readTree(body);
            Handler handler = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), request);
            if (handler == null) {
                reply = new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                Object answer;
                synchronized (this) {
                    answer = handler.handle(request);
                }
                reply = answer instanceof Reply ? (Reply) answer
                        : new Reply(200, "application/json", JSON.writeValueAsBytes(answer));
            }
        } catch (Unauthorized e) {
            reply = new Reply(401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            reply = new Reply(400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** Finds the route whose pattern ("POST /devices/{id}/{command}") matches, filling the path values. */
    private Handler route(String method, String path, Request request) {
        String[] parts = (method + " " + path).split("/");
        for (Map.Entry<String, Handler> route : routes.entrySet()) {
            String[] pattern = route.getKey().split("/");
            if (pattern.length != parts.length) {
                continue;
            }
            Map<String, String> values = new HashMap<>();
            boolean matches = true;
            for (int i = 0; i < parts.length && matches; i++) {
                if (pattern[i].startsWith("{")) {
                    values.put(pattern[i].substring(1, pattern[i].length() - 1), parts[i]);
                } else {
                    matches = pattern[i].equals(parts[i]);
                }
            }
            if (matches) {
                request.path.putAll(values);
                return route.getValue();
            }
        }
        return null;
    }

    static class Unauthorized extends Exception {
    }

    /** The user the request's token belongs to; a missing or unknown token answers 401. */
    ObjectNode user(Request request) throws Unauthorized {
        String username = request.token == null ? null : usernameByToken.get(request.token);
        ObjectNode user = username == null ? null : find("users", "username", username);
        if (user == null) {
            throw new Unauthorized();
        }
        return user;
    }

    /** The element of the data's array whose field has the value, or null. */
    ObjectNode find(String array, String field, String value) {
        for (JsonNode node : data.withArray(array)) {
            if (value.equals(node.path(field).asText(null))) {
                return (ObjectNode) node;
            }
        }
        return null;
    }

    /** The user's bike with this id, or null. */
    ObjectNode bikeOf(ObjectNode user, String id) {
        for (JsonNode owned : user.withArray("bikes")) {
            if (owned.asText().equals(id)) {
                return find("bikes", "id", id);
            }
        }
        return null;
    }

    static ObjectNode error(String message) {
        ObjectNode answer = JSON.createObjectNode();
        answer.putObject("error").put("message", message);
        return answer;
    }

    /** Each position's address: the name of the nearest place in the data file. */
    private Object address(Request request) {
        ObjectNode answer = JSON.createObjectNode();
        ArrayNode results = answer.putArray("latLngs");
        for (JsonNode point : request.body.path("latLngs")) {
            double latitude = point.path("latitude").asDouble(), longitude = point.path("longitude").asDouble();
            String address = null;
            double nearest = Double.MAX_VALUE;
            for (JsonNode place : data.withArray("places")) {
                double dLat = place.path("latitude").asDouble() - latitude;
                double dLng = (place.path("longitude").asDouble() - longitude) * Math.cos(Math.toRadians(latitude));
                if (dLat * dLat + dLng * dLng < nearest) {
                    nearest = dLat * dLat + dLng * dLng;
                    address = place.path("name").asText();
                }
            }
            results.addObject().put("id", point.path("id").asLong()).put("latitude", latitude)
                    .put("longitude", longitude).put("address", address);
        }
        return answer;
    }

    private Object login(Request request) throws IOException {
        ObjectNode user = find("users", "username", request.body.path("userName").asText(""));
        if (user == null || !user.path("password").asText().equals(request.body.path("password").asText())) {
            return error("User name or password is wrong");
        }
        // the device's push id, where the server sends this user's push messages
        user.put("pushId", request.body.path("pushId").asText(""));
        save();
        String token = UUID.randomUUID().toString();
        usernameByToken.put(token, user.path("username").asText());
        ObjectNode answer = JSON.createObjectNode();
        ObjectNode loginData = answer.putObject("data");
        loginData.put("key", user.path("key").asInt());
        loginData.put("username", user.path("username").asText());
        loginData.put("pushId", request.body.path("pushId").asText(""));
        loginData.put("clientOs", "android");
        loginData.put("email", user.path("email").asText());
        loginData.put("fullName", user.path("fullName").asText());
        loginData.put("token", token);
        ArrayNode devices = loginData.putArray("devices");
        for (JsonNode id : user.withArray("bikes")) {
            ObjectNode bike = find("bikes", "id", id.asText());
            devices.addObject().put("id", bike.path("id").asText()).put("name", bike.path("name").asText())
                    .put("sim", bike.path("sim").asText(null)).put("passkey", bike.path("passkey").asInt());
        }
        return answer;
    }

    private Object logout(Request request) throws Unauthorized {
        user(request);
        usernameByToken.remove(request.token);
        return "ok";
    }

    /**
     * The user's devices, each with its positions newer than the lastTime the app sent for it
     * (none sent: all), and the south-west and north-east corners around those positions.
     */
    private Object status(Request request) throws Unauthorized {
        ObjectNode user = user(request);
        Map<String, Long> lastTimes = new HashMap<>();
        for (JsonNode sent : request.body.path("devices")) {
            lastTimes.put(sent.path("id").asText(), sent.path("lastTime").asLong());
        }
        ObjectNode answer = JSON.createObjectNode();
        ObjectNode statusData = answer.putObject("data");
        ArrayNode devices = statusData.putArray("devices");
        double[] box = {90, 180, -90, -180};
        for (JsonNode id : user.withArray("bikes")) {
            ObjectNode device = devices.addObject().put("id", id.asText())
                    .put("name", find("bikes", "id", id.asText()).path("name").asText());
            ArrayNode roadmaps = device.putArray("roadmaps");
            for (JsonNode position : data.withArray("positions")) {
                long unixtime = position.path("unixtime").asLong();
                if (!id.asText().equals(position.path("deviceId").asText())
                        || unixtime <= lastTimes.getOrDefault(id.asText(), 0L)) {
                    continue;
                }
                double lat = position.path("latitude").asDouble(), lng = position.path("longitude").asDouble();
                roadmaps.addObject().put("latitude", String.valueOf(lat)).put("longitude", String.valueOf(lng))
                        .put("unixtime", unixtime).put("velocity", position.path("velocity").asInt())
                        .put("status", position.path("status").asInt())
                        .put("datetime", new java.text.SimpleDateFormat("HH:mm dd-MM-yyyy").format(unixtime * 1000));
                box[0] = Math.min(box[0], lat);
                box[1] = Math.min(box[1], lng);
                box[2] = Math.max(box[2], lat);
                box[3] = Math.max(box[3], lng);
            }
        }
        if (box[0] <= box[2]) {
            ArrayNode bounds = statusData.putArray("bounds");
            bounds.addObject().put("lat", box[0]).put("lng", box[1]);
            bounds.addObject().put("lat", box[2]).put("lng", box[3]);
        }
        return answer;
    }

    /** lock / unlock set the bike's lock state, sos its alarm; the answer carries the new state. */
    private Object command(Request request) throws Exception {
        ObjectNode bike = bikeOf(user(request), request.path.get("id"));
        String command = request.path.get("command");
        if (bike == null) {
            return error("Unknown bike");
        }
        if (command.equals("sos")) {
            bike.put("sos", true);
        } else if (command.equals("lock") || command.equals("unlock")) {
            bike.put("locked", command.equals("lock"));
        } else {
            return error("Unknown command");
        }
        save();
        ObjectNode answer = JSON.createObjectNode();
        answer.putObject("data").setAll(bike);
        return answer;
    }
}
