// Stand-in for the matching service at Api.ORIGIN, which can't be had here: a small working server
// on the JDK's HTTP server that keeps guest sessions, pairs guests of the same mode into rooms,
// relays their signals and keeps reports and blocks, all in memory. It knows no guest's country (no
// geolocation here), so partnerCountry is empty and a preferred country narrows no one.
package matching;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MatchingService {
    private static final class Guest {
        String mode = "", gender = "";
        boolean queued;
        Room room;
        final Map<String, Guest> met = new HashMap<>();
        final Set<Guest> blocked = new HashSet<>();
    }

    private static final class Room {
        final String id;
        final Guest initiator, other;
        /** Each guest's signals, numbered across the room. */
        final Map<Guest, ArrayList<JSONObject>> signals = new HashMap<>();
        int lastSignal;
        Room(String id, Guest initiator, Guest other) { this.id = id; this.initiator = initiator; this.other = other; }
        Guest partner(Guest guest) { return guest == initiator ? other : initiator; }
    }

    private static final class Refusal extends Exception {
        final int status;
        Refusal(int status, String message) { super(message); this.status = status; }
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    /** Keyed by session cookie, in the order the sessions began, so the longest waiting is paired first. */
    private final LinkedHashMap<String, Guest> guests = new LinkedHashMap<>();
    private final ArrayList<JSONObject> reports = new ArrayList<>();

    private MatchingService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** Starts the service on the loopback address; port 0 takes a free one. */
    public static MatchingService start(int port) throws IOException { return new MatchingService(port); }

    public String origin() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** Guests searching or chatting now. */
    public synchronized int online() {
        int count = 0;
        for (Guest guest : guests.values()) if (guest.queued || guest.room != null) count++;
        return count;
    }

    public synchronized List<JSONObject> reports() { return new ArrayList<>(reports); }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            synchronized (this) { reply = route(exchange).toString(); }
        } catch (Refusal refusal) {
            status = refusal.status; reply = error(refusal.getMessage());
        } catch (JSONException malformed) {
            status = 400; reply = error("Malformed request.");
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) { body.write(bytes); }
    }

    private static String error(String message) { return "{\"error\":" + JSONObject.quote(message) + "}"; }

    private JSONObject route(HttpExchange exchange) throws IOException, JSONException, Refusal {
        String call = exchange.getRequestURI().getPath().substring("/api/".length());
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (post && call.equals("session")) {
            byte[] token = new byte[32];
            random.nextBytes(token);
            String cookie = hex(token);
            guests.put(cookie, new Guest());
            exchange.getResponseHeaders().add("Set-Cookie", "cam_guest=" + cookie + "; Path=/; HttpOnly");
            return new JSONObject().put("ok", true);
        }
        if (!post && call.equals("config")) return new JSONObject().put("online", online());
        Guest guest = guests.get(cookie(exchange));
        if (guest == null) throw new Refusal(401, "Your session has expired. Please start again.");
        JSONObject body = post ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
        if (!post && call.equals("poll")) return poll(guest, exchange.getRequestURI().getQuery());
        if (!post) throw new Refusal(404, "Unknown request.");
        switch (call) {
            case "join": {
                String mode = body.optString("mode"), gender = body.optString("gender");
                if (!mode.equals("text") && !mode.equals("video")) throw new Refusal(400, "Choose text or video chat.");
                if (!gender.equals("woman") && !gender.equals("man")) throw new Refusal(400, "Choose your gender before matching.");
                if (guest.room != null) end(guest.room);
                guest.mode = mode; guest.gender = gender; guest.queued = true;
                pair(guest);
                break;
            }
            case "signal": {
                Room room = current(guest, body);
                room.signals.computeIfAbsent(guest, sender -> new ArrayList<>())
                        .add(new JSONObject().put("id", ++room.lastSignal).put("kind", body.getString("kind")).put("payload", body.get("payload")));
                break;
            }
            case "skip":
                end(current(guest, body));
                break;
            case "leave":
                guest.queued = false;
                if (guest.room != null) end(guest.room);
                break;
            case "report":
            case "block": {
                String room = body.optString("room");
                Guest partner = guest.met.get(room);
                if (partner == null) throw new Refusal(403, "You can only report a partner you met.");
                if (call.equals("report")) {
                    reports.add(body);
                    JSONArray messages = body.optJSONArray("messages");
                    System.out.println("Report on room " + room + ": " + body.optString("reason") + ", "
                            + (messages == null ? 0 : messages.length()) + " messages, "
                            + (body.isNull("screenshot") ? "no frame" : "a frame") + (body.optBoolean("block") ? ", blocked" : ""));
                }
                if (call.equals("block") || body.optBoolean("block")) guest.blocked.add(partner);
                if (guest.room != null && guest.room.id.equals(room)) end(guest.room);
                break;
            }
            default:
                throw new Refusal(404, "Unknown request.");
        }
        return new JSONObject().put("ok", true);
    }

    private JSONObject poll(Guest guest, String query) throws JSONException {
        long after = 0;
        if (query != null && query.startsWith("after=")) {
            try { after = Long.parseLong(query.substring("after=".length())); } catch (NumberFormatException ignored) {}
        }
        Room room = guest.room;
        JSONArray signals = new JSONArray();
        if (room != null) for (JSONObject signal : room.signals.getOrDefault(room.partner(guest), new ArrayList<>()))
            if (signal.getLong("id") > after) signals.put(signal);
        boolean othersWaiting = false;
        for (Guest other : guests.values()) othersWaiting |= other != guest && other.queued;
        return new JSONObject().put("online", online())
                .put("state", room != null ? "matched" : guest.queued ? "waiting" : "idle")
                .put("room", room != null ? room.id : JSONObject.NULL)
                .put("initiator", room != null && room.initiator == guest)
                .put("partnerCountry", "")
                .put("waitingReason", guest.queued ? (othersWaiting ? "searching" : "alone") : "")
                .put("signals", signals);
    }

    /** Pairs a newly queued guest with the longest waiting guest of the same mode, unless either blocked the other. */
    private void pair(Guest guest) {
        for (Guest waiting : guests.values()) {
            if (waiting == guest || !waiting.queued || !waiting.mode.equals(guest.mode)
                    || waiting.blocked.contains(guest) || guest.blocked.contains(waiting)) continue;
            byte[] id = new byte[8];
            random.nextBytes(id);
            Room room = new Room(hex(id), waiting, guest);
            for (Guest member : new Guest[]{waiting, guest}) {
                member.queued = false; member.room = room; member.met.put(room.id, room.partner(member));
            }
            return;
        }
    }

    private static Room current(Guest guest, JSONObject body) throws Refusal {
        if (guest.room == null || !guest.room.id.equals(body.optString("room"))) throw new Refusal(409, "That chat has ended.");
        return guest.room;
    }

    /** Ends a room; both of its guests go idle. */
    private static void end(Room room) {
        for (Guest member : new Guest[]{room.initiator, room.other}) if (member.room == room) member.room = null;
    }

    private static String cookie(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : header.split(";")) {
                String trimmed = pair.trim();
                if (trimmed.startsWith("cam_guest=")) return trimmed.substring("cam_guest=".length());
            }
        }
        return "";
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) text.append(String.format("%02x", value));
        return text.toString();
    }
}
