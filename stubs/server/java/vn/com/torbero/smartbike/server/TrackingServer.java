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

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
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
        routes.put("POST /roadmap", this::roadMap);
        routes.put("GET /report", this::report);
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
        loginData.put("pushId", user.path("pushId").asText());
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
     * (none sent: its current status, the newest position only), and the south-west and north-east
     * corners around those positions.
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
            List<JsonNode> positions = points(Collections.singleton(id.asText()), Long.MIN_VALUE, Long.MAX_VALUE,
                    lastTimes.getOrDefault(id.asText(), 0L));
            if (!lastTimes.containsKey(id.asText()) && positions.size() > 1) {
                positions = positions.subList(positions.size() - 1, positions.size());
            }
            for (JsonNode position : positions) {
                addRoadMap(roadmaps, position);
                double lat = position.path("latitude").asDouble(), lng = position.path("longitude").asDouble();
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

    /** Points one road-map answer holds at most; the app asks for the next ones after the last time. */
    static final int ROAD_MAP_PAGE = 100;
    /** "Recent" (equal start and end times) answers the points from this long before that time on. */
    static final long RECENT_SECONDS = 3600;

    /**
     * The device's points between startTime and endTime (epoch seconds), oldest first, a page at a
     * time: with a lastTime only those after it; the answer's lastTime is that of its last point while
     * more follow, else 0, and count is the number sent so far. Equal start and end times ask for the
     * recent points: those of the hour before that time and all after it, in one answer.
     */
    private Object roadMap(Request request) throws Unauthorized {
        JsonNode device = request.body.path("device");
        String id = device.path("id").asText();
        long start = device.path("startTime").asLong();
        long end = device.path("endTime").asLong();
        if (bikeOf(user(request), id) == null || start > end) {
            throw new IllegalArgumentException("bad device or times");
        }
        boolean recent = start == end;
        List<JsonNode> points = points(Collections.singleton(id), recent ? start - RECENT_SECONDS : start,
                recent ? Long.MAX_VALUE : end, device.path("lastTime").asLong());
        boolean more = !recent && points.size() > ROAD_MAP_PAGE;
        if (more) {
            points = points.subList(0, ROAD_MAP_PAGE);
        }
        ObjectNode answer = JSON.createObjectNode();
        ObjectNode roadMapData = answer.putObject("data");
        roadMapData.put("id", id).put("startTime", start).put("endTime", end)
                .put("lastTime", more ? points.get(ROAD_MAP_PAGE - 1).path("unixtime").asLong() : 0)
                .put("count", device.path("count").asInt() + points.size());
        ArrayNode roadMaps = roadMapData.putArray("roadmaps");
        for (JsonNode point : points) {
            addRoadMap(roadMaps, point);
        }
        return answer;
    }

    /** Adds the position to the array as the app's RoadMap JSON. */
    static void addRoadMap(ArrayNode roadMaps, JsonNode position) {
        long unixtime = position.path("unixtime").asLong();
        int velocity = position.path("velocity").asInt();
        roadMaps.addObject().put("latitude", position.path("latitude").asText())
                .put("longitude", position.path("longitude").asText()).put("unixtime", unixtime)
                .put("velocity", velocity).put("status", position.path("status").asInt()).put("onoff", velocity > 0 ? 1 : 0)
                .put("datetime", new SimpleDateFormat("HH:mm dd-MM-yyyy").format(new Date(unixtime * 1000)));
    }

    /** The devices' points from..to (epoch seconds, both included) after the time "after", oldest first. */
    List<JsonNode> points(Collection<String> ids, long from, long to, long after) {
        List<JsonNode> points = new ArrayList<>();
        for (JsonNode point : data.withArray("positions")) {
            long time = point.path("unixtime").asLong();
            if (ids.contains(point.path("deviceId").asText()) && time >= from && time <= to && time > after) {
                points.add(point);
            }
        }
        points.sort(Comparator.comparingLong(point -> point.path("unixtime").asLong()));
        return points;
    }

    static final List<String> REPORT_TYPES = Arrays.asList("route", "stop", "excess");
    static final String[] STATUS_NAMES = { "N/A", "Parking", "Stop", "Driving", "Over speed", "Lost GPS", "Lost GSM" };

    /**
     * A PDF that lists the points of the devices "imeis" (ids, comma separated) from the start of the
     * day "from" to the end of the day "to" (dd-MM-yyyy): every point for type "route", the parking and
     * stopped ones for "stop", those over the speed limit for "excess"; "asc" oldest first, "desc" newest.
     */
    private Object report(Request request) throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy");
        day.setLenient(false);
        Calendar to = Calendar.getInstance();
        to.setTime(day.parse(request.query.get("to")));
        to.add(Calendar.DATE, 1);
        long from = day.parse(request.query.get("from")).getTime() / 1000;
        List<String> ids = Arrays.asList(request.query.getOrDefault("imeis", "").split(","));
        String type = request.query.getOrDefault("type", "");
        String sort = request.query.getOrDefault("sort", "");
        for (String id : ids) {
            if (find("bikes", "id", id) == null) {
                throw new IllegalArgumentException("unknown device " + id);
            }
        }
        if (!REPORT_TYPES.contains(type) || !sort.matches("asc|desc") || from >= to.getTimeInMillis() / 1000) {
            throw new IllegalArgumentException("bad type, order or dates");
        }
        List<JsonNode> points = points(ids, from, to.getTimeInMillis() / 1000 - 1, Long.MIN_VALUE);
        if (sort.equals("desc")) {
            Collections.reverse(points);
        }
        SimpleDateFormat time = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        List<String> lines = new ArrayList<>();
        lines.add("Report " + type + " of " + String.join(", ", ids) + " from " + request.query.get("from")
                + " to " + request.query.get("to"));
        for (JsonNode point : points) {
            int status = point.path("status").asInt();
            if (type.equals("route") || (type.equals("stop") ? status == 1 || status == 2 : status == 4)) {
                lines.add(point.path("deviceId").asText() + "   " + time.format(new Date(point.path("unixtime").asLong() * 1000))
                        + "   " + point.path("latitude").asText() + ", " + point.path("longitude").asText() + "   "
                        + point.path("velocity").asInt() + " km/h   " + STATUS_NAMES[status]);
            }
        }
        return new Reply(200, "application/pdf", pdf(lines));
    }

    /** A PDF of the lines, 50 a page. */
    static byte[] pdf(List<String> lines) throws IOException {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < lines.size(); i += 50) {
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                    text.beginText();
                    text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 10);
                    text.setLeading(15);
                    text.newLineAtOffset(40, 790);
                    for (String line : lines.subList(i, Math.min(i + 50, lines.size()))) {
                        text.showText(line);
                        text.newLine();
                    }
                    text.endText();
                }
            }
            document.save(out);
            return out.toByteArray();
        }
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
