/*
 * Stand-in for the three servers the app calls and that can't be had here: the messenger API
 * (https://messenger.example/api/...), the push API (https://push-api-server.example/api/...) and
 * the update host (https://updates.example/android/...). One HTTPS server on 127.0.0.1:443 serves
 * all three by Host header; stubs/hosts maps the names to this machine and stubs/trust.p12 trusts
 * its certificate (stubs/server.p12). It keeps real state: users, sessions by cookie, chats with
 * messages and cursor paging, read marks, calls with states, push devices, and an update manifest
 * computed from the APK file it serves. Events reach open api/events streams as server-sent
 * events, a published release among them. start() runs it once per JVM; the public methods seed and read the state.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each request goes through handle, which logs it, serves the update host with no session, maps
 * the session cookie to a user (401 when none matches) and routes by host to messenger or push,
 * whose string result becomes a 200 reply, a null result a 404 and any exception a 400. Shared
 * state is read and changed under the instance lock, but a held-open event stream and an APK
 * download are written outside it, so they don't block other requests. Seeding methods and API
 * handlers both call send, which queues one server-sent-event frame on each open stream of a user.
 * Each stream drains its own queue, writes a ping after 30 quiet seconds, and stops when clear()
 * queues the empty string. User, chat and message ids share one counter that clear() does not
 * reset, so ids keep rising from one test to the next.
 */
public final class StandInServer {
    private static final int PAGE = 50;
    private static StandInServer running;

    private final Map<Long, String> users = new HashMap<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<Long, Set<Long>> chatMembers = new HashMap<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, Long> readMarks = new HashMap<>();
    private final Map<String, JSONObject> calls = new LinkedHashMap<>();
    private final Map<String, JSONObject> devices = new HashMap<>();
    private final Map<Long, List<BlockingQueue<String>>> streams = new HashMap<>();
    /** Requests in arrival order, as "METHOD host path". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private File release;
    private JSONObject releaseInfo;
    private long nextId = 1;

    /** Starts the server once per JVM and returns it with its state cleared. */
    public static synchronized StandInServer start() throws Exception {
        if (running == null) {
            running = new StandInServer();
            running.listen();
        }
        running.clear();
        return running;
    }

    private void listen() throws Exception {
        File dir = new File(System.getProperty("stubs.dir", "stubs"));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(new File(dir, "server.p12").toPath())) {
            keys.load(input, "standin".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void clear() {
        users.clear();
        sessions.clear();
        chatMembers.clear();
        messages.clear();
        readMarks.clear();
        calls.clear();
        devices.clear();
        requests.clear();
        for (List<BlockingQueue<String>> queues : streams.values()) {
            for (BlockingQueue<String> queue : queues) queue.add("");
        }
        streams.clear();
        release = null;
        releaseInfo = null;
    }

    public synchronized long addUser(String name) {
        long id = nextId++;
        users.put(id, name);
        return id;
    }

    /** A new session for the user; the value is the cookie the app sends. */
    public synchronized String login(long user) {
        String cookie = "session=" + UUID.randomUUID();
        sessions.put(cookie.substring(8), user);
        return cookie;
    }

    public synchronized long addChat(long... members) {
        long id = nextId++;
        Set<Long> set = new java.util.HashSet<>();
        for (long member : members) set.add(member);
        chatMembers.put(id, set);
        return id;
    }

    public synchronized JSONObject postMessage(long chat, long sender, String text) throws Exception {
        JSONObject message = new JSONObject().put("id", nextId++).put("chat_id", chat).put("sender", sender)
            .put("sender_name", users.get(sender)).put("text", text).put("file_id", JSONObject.NULL)
            .put("created", System.currentTimeMillis());
        messages.add(message);
        for (long member : chatMembers.get(chat)) {
            send(member, "message", new JSONObject().put("message", message));
        }
        return message;
    }

    public synchronized List<JSONObject> messages(long chat) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject message : messages) if (message.optLong("chat_id") == chat) list.add(message);
        return list;
    }

    public synchronized Long readMark(long user, long chat) {
        return readMarks.get(user + "/" + chat);
    }

    /** A ringing call from caller to callee, announced to both. */
    public synchronized String startCall(long caller, long callee, String kind) throws Exception {
        String id = UUID.randomUUID().toString();
        calls.put(id, new JSONObject().put("id", id).put("caller", caller).put("callee", callee)
            .put("kind", kind).put("state", "ringing").put("created", System.currentTimeMillis()));
        announceCall(id);
        return id;
    }

    public synchronized String callState(String id) {
        return calls.get(id).optString("state");
    }

    public synchronized JSONObject device(String installationId) {
        return devices.get(installationId);
    }

    /** Serves the file as the newest release; the manifest's size and hash come from its bytes. */
    public synchronized void publishRelease(File apk, String packageName, long versionCode, String versionName)
        throws Exception {
        byte[] bytes = Files.readAllBytes(apk.toPath());
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hash.append(String.format("%02x", b & 0xff));
        release = apk;
        releaseInfo = new JSONObject().put("packageName", packageName).put("versionCode", versionCode)
            .put("versionName", versionName).put("url", "https://updates.example/android/releases/" + apk.getName())
            .put("sha256", hash.toString()).put("size", bytes.length).put("notes", "");
        // Signed-in devices hear of the release on their open event streams.
        for (long user : streams.keySet()) send(user, "update", new JSONObject().put("versionCode", versionCode));
    }

    private void announceCall(String id) throws Exception {
        JSONObject call = calls.get(id);
        send(call.getLong("caller"), "call", view(call, call.getLong("caller")));
        send(call.getLong("callee"), "call", view(call, call.getLong("callee")));
    }

    /** The call as one side sees it: peer names the other side. */
    private JSONObject view(JSONObject call, long user) throws Exception {
        long peer = call.getLong("caller") == user ? call.getLong("callee") : call.getLong("caller");
        return new JSONObject(call.toString()).put("peer", new JSONObject().put("id", peer).put("name", users.get(peer)));
    }

    private void send(long user, String event, JSONObject data) {
        for (BlockingQueue<String> queue : streams.getOrDefault(user, List.of())) {
            queue.add("event: " + event + "\ndata: " + data + "\n\n");
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            requests.add(method + " " + host + " " + path);
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (host.equals("updates.example")) {
                update(exchange, path);
                return;
            }
            Long user;
            synchronized (this) {
                user = sessions.get(cookie(exchange));
            }
            if (user == null) {
                reply(exchange, 401, "{\"error\":\"unauthorized\"}");
                return;
            }
            if (host.equals("messenger.example") && method.equals("GET") && path.equals("/api/events")) {
                events(exchange, user);
                return;
            }
            String answer;
            synchronized (this) {
                answer = host.equals("messenger.example") ? messenger(exchange, method, path, user, body)
                    : host.equals("push-api-server.example") ? push(method, path, user, body) : null;
            }
            if (answer == null) reply(exchange, 404, "{\"error\":\"not found\"}");
            else reply(exchange, 200, answer);
        } catch (Exception e) {
            reply(exchange, 400, "{\"error\":\"bad request\"}");
        }
    }

    private String messenger(HttpExchange exchange, String method, String path, long user, byte[] body) throws Exception {
        Matcher chat = Pattern.compile("/api/chats/(\\d+)/(messages|read)").matcher(path);
        Matcher end = Pattern.compile("/api/calls/([a-f0-9-]{36})/end").matcher(path);
        if (method.equals("GET") && path.equals("/api/me")) return me(user);
        if (method.equals("GET") && path.equals("/api/notifications")) {
            String query = exchange.getRequestURI().getQuery();
            long after = Long.parseLong(query.replaceFirst(".*after=(-?\\d+).*", "$1"));
            JSONArray items = new JSONArray();
            boolean more = false;
            long cursor = after;
            for (JSONObject message : messages) {
                if (message.getLong("id") <= after || !chatMembers.get(message.getLong("chat_id")).contains(user)) continue;
                if (items.length() == PAGE) {
                    more = true;
                    break;
                }
                items.put(message);
                cursor = message.getLong("id");
            }
            return new JSONObject().put("items", items).put("cursor", cursor).put("more", more).toString();
        }
        if (method.equals("GET") && path.equals("/api/calls/active")) {
            for (JSONObject call : calls.values()) {
                boolean mine = call.getLong("caller") == user || call.getLong("callee") == user;
                if (mine && (call.getString("state").equals("ringing") || call.getString("state").equals("active"))) {
                    return view(call, user).toString();
                }
            }
            return "null";
        }
        if (method.equals("POST") && chat.matches()) {
            long chatId = Long.parseLong(chat.group(1));
            if (!chatMembers.containsKey(chatId) || !chatMembers.get(chatId).contains(user)) return null;
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            if (chat.group(2).equals("read")) {
                readMarks.merge(user + "/" + chatId, request.getLong("messageId"), Math::max);
                return "{}";
            }
            // A repeated clientId returns the message it already made.
            for (JSONObject message : messages) {
                if (request.getString("clientId").equals(message.optString("client_id"))) {
                    return new JSONObject().put("message", message).toString();
                }
            }
            JSONObject message = postMessage(chatId, user, request.getString("text"));
            message.put("client_id", request.getString("clientId"));
            return new JSONObject().put("message", message).toString();
        }
        if (method.equals("POST") && end.matches()) {
            JSONObject call = calls.get(end.group(1));
            if (call == null || (call.getLong("caller") != user && call.getLong("callee") != user)) return null;
            call.put("state", call.getString("state").equals("ringing") && call.getLong("callee") == user
                ? "declined" : "ended");
            announceCall(call.getString("id"));
            return "{}";
        }
        return null;
    }

    private String push(String method, String path, long user, byte[] body) throws Exception {
        if (method.equals("GET") && path.equals("/api/me")) return me(user);
        if (method.equals("POST") && path.equals("/api/push/devices")) {
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            devices.put(request.getString("installationId"), new JSONObject().put("user", user)
                .put("token", request.getString("token")));
            return "{}";
        }
        if (method.equals("DELETE") && path.startsWith("/api/push/devices/")) {
            JSONObject device = devices.get(path.substring(18));
            if (device == null || device.getLong("user") != user) return null;
            devices.remove(path.substring(18));
            return "{}";
        }
        return null;
    }

    private String me(long user) throws Exception {
        return new JSONObject().put("id", user).put("name", users.get(user)).toString();
    }

    private void update(HttpExchange exchange, String path) throws IOException {
        File file;
        String manifest;
        synchronized (this) {
            file = release;
            manifest = releaseInfo == null ? null : releaseInfo.toString();
        }
        if (path.equals("/android/update.json") && manifest != null) {
            reply(exchange, 200, manifest);
        } else if (file != null && path.equals("/android/releases/" + file.getName())) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(bytes);
            }
        } else {
            reply(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    /** Holds the stream open and writes each queued event until the client goes or clear() ends it. */
    private void events(HttpExchange exchange, long user) throws IOException {
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        synchronized (this) {
            streams.computeIfAbsent(user, key -> new CopyOnWriteArrayList<>()).add(queue);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(": open\n\n".getBytes(StandardCharsets.UTF_8));
            output.flush();
            while (true) {
                String event = queue.poll(30, TimeUnit.SECONDS);
                if ("".equals(event)) break;
                output.write((event == null ? ": ping\n\n" : event).getBytes(StandardCharsets.UTF_8));
                output.flush();
            }
        } catch (InterruptedException | IOException ignored) {
        } finally {
            synchronized (this) {
                streams.getOrDefault(user, new ArrayList<>()).remove(queue);
            }
        }
    }

    private static String cookie(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) return "";
        for (String part : header.split(";")) {
            if (part.trim().startsWith("session=")) return part.trim().substring(8);
        }
        return "";
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
