// Stands in for the app's chat server, which can't be had: WebSocket for chats and requests, HTTP for
// uploads, files, avatars, contacts sync, wishlist, password reset, timer sync and the offers page.
// State is kept in memory. The server names no stanza or chat payload type of its own: a frame is told apart
// by shape, replies copy the request's names, chats are relayed and stored as they came. Requests are told apart
// by payload.kind (the payload class names); the one name written here is EmptyMessage, for an empty history page.
package chatstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatStubServer {
    static final ObjectMapper M = new ObjectMapper();
    static final DateTimeFormatter DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final int PAGE = 25, POINTS_PER_REWARD = 25, MAX_UPLOAD = 8 << 20;

    static final class Account {
        String password, autoRespond, pushId, avatar;
        ObjectNode user;
        final Map<String, ObjectNode> wishes = new LinkedHashMap<>();
    }
    static final class Group {
        String title;
        final Set<String> members = new LinkedHashSet<>();
    }
    record Blob(String type, byte[] data) {}

    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, WebSocket> online = new HashMap<>();
    final Map<String, List<String>> outbox = new HashMap<>();
    final List<ObjectNode> chats = new ArrayList<>();
    final Map<String, String> readMarks = new HashMap<>();
    final Map<String, Group> groups = new HashMap<>();
    final Map<String, Blob> files = new HashMap<>();

    final int httpPort, wsPort;
    private HttpServer http;
    private WebSocketServer ws;
    private ExecutorService pool;

    public ChatStubServer(int httpPort, int wsPort) {
        this.httpPort = httpPort;
        this.wsPort = wsPort;
    }

    public static ChatStubServer start() throws Exception {
        return start(8080, 8081);
    }

    /** Starts both listeners on 127.0.0.1 and returns once they accept connections. */
    public static ChatStubServer start(int httpPort, int wsPort) throws Exception {
        ChatStubServer s = new ChatStubServer(httpPort, wsPort);
        s.pool = Executors.newCachedThreadPool();
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        s.http.createContext("/", s::http);
        s.http.setExecutor(s.pool);
        s.http.start();
        CountDownLatch up = new CountDownLatch(1);
        Exception[] failed = new Exception[1];
        s.ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", wsPort)) {
            public void onStart() { up.countDown(); }
            public void onOpen(WebSocket c, ClientHandshake h) {}
            public void onClose(WebSocket c, int code, String reason, boolean remote) { s.closed(c); }
            public void onMessage(WebSocket c, String text) { s.frame(c, text); }
            public void onError(WebSocket c, Exception e) {
                if (c == null) { failed[0] = e; up.countDown(); }
            }
        };
        s.ws.setReuseAddr(true);
        s.ws.start();
        up.await();
        if (failed[0] != null) {
            s.stop();
            throw failed[0];
        }
        return s;
    }

    public void stop() throws InterruptedException {
        ws.stop(1000);
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        ChatStubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? Integer.parseInt(args[1]) : 8081);
        System.out.println("Chat stub server: http://127.0.0.1:" + s.httpPort + " ws://127.0.0.1:" + s.wsPort + "/ (Ctrl-C stops)");
        Thread.currentThread().join();
    }

    // ---- WebSocket ----

    synchronized void closed(WebSocket c) {
        String me = c.getAttachment();
        if (me != null) online.remove(me, c);
    }

    /** A frame with payload.kind is a request, one with another payload a chat, one without a typed notice (ignored). */
    synchronized void frame(WebSocket c, String text) {
        ObjectNode m;
        try {
            m = (ObjectNode) M.readTree(text);
        } catch (Exception e) {
            return;
        }
        if (!(m.get("payload") instanceof ObjectNode)) return;
        if (m.get("payload").has("kind")) request(c, m);
        else chat(c, m, text);
    }

    void chat(WebSocket c, ObjectNode m, String text) {
        String me = c.getAttachment(), to = m.path("to").asText();
        if (me == null) return;
        ObjectNode p = (ObjectNode) m.get("payload");
        JsonNode front = p.path("body").path("front");
        boolean content = !front.path("msg").asText("").isEmpty() || front.path("attachments").size() > 0;
        boolean group = p.path("group").asBoolean();
        if (content) chats.add(m);
        Group g = groups.get(to);
        for (String r : group ? (g == null ? Set.<String>of() : g.members) : Set.of(to))
            if (!r.equals(me)) deliver(r, text, content);
        Account a = accounts.get(to);
        if (content && !group && a != null && a.autoRespond != null) {
            ObjectNode reply = m.deepCopy();
            reply.put("id", UUID.randomUUID().toString()).put("from", to).put("to", me).put("timestamp", now());
            ObjectNode rp = (ObjectNode) reply.get("payload"), body = rp.put("active", false).putObject("body");
            body.putObject("front").put("msg", a.autoRespond).<ObjectNode>set("translations", M.createArrayNode()).putArray("attachments");
            body.putObject("back").<ObjectNode>set("translations", M.createArrayNode()).putArray("attachments");
            body.put("timer", 0);
            chats.add(reply);
            deliver(me, reply.toString(), true);
        }
    }

    void deliver(String user, String json, boolean keep) {
        WebSocket s = online.get(user);
        if (s != null && s.isOpen()) s.send(json);
        else if (keep) outbox.computeIfAbsent(user, k -> new ArrayList<>()).add(json);
    }

    void bind(WebSocket c, String user) {
        String old = c.getAttachment();
        if (old != null) online.remove(old, c);
        c.setAttachment(user);
        online.put(user, c);
    }

    void request(WebSocket c, ObjectNode m) {
        ObjectNode p = ((ObjectNode) m.get("payload")).deepCopy();
        String kind = p.path("kind").asText(), type = m.path("type").asText(), from = m.path("from").asText(null);
        String me = c.getAttachment();
        Account acct = me == null ? null : accounts.get(me);
        if (kind.equals("UserModelBase")) {
            Account a = accounts.get(from);
            JsonNode password = p.remove("password");
            if (a == null || password == null || !a.password.equals(password.asText())) {
                reply(c, m, from, "error", p.put("code", 401));
                return;
            }
            bind(c, from);
            reply(c, m, from, "result", p.set("user", profile(a, true)));
            flushOutbox(c, from);
        } else if (kind.equals("UserRecord")) {
            ObjectNode values = p.path("user").path("values") instanceof ObjectNode v ? v.deepCopy() : M.createObjectNode();
            String password = values.path("password").asText("");
            if (from == null || accounts.containsKey(from) || password.isEmpty()) {
                reply(c, m, from, "error", p.put("code", 409));
                return;
            }
            Account a = new Account();
            a.password = password;
            values.remove(List.of("password", "new_password", "auto_respond"));
            a.user = M.createObjectNode().put("username", from);
            a.user.set("values", values);
            accounts.put(from, a);
            bind(c, from);
            reply(c, m, from, "result", p.set("user", profile(a, true)));
            flushOutbox(c, from);
        } else if (acct == null) {
            reply(c, m, from, "error", p.put("code", 401));
        } else if (kind.equals("UserUpdate")) {
            JsonNode v = p.path("user").path("values");
            ObjectNode values = (ObjectNode) acct.user.get("values");
            for (String f : new String[]{"first", "last", "profile_photo"})
                if (v.hasNonNull(f)) values.set(f, v.get(f));
            if (v.path("phone").size() > 0) values.set("phone", v.get("phone"));
            // every update carries the auto-response; none means cleared
            acct.autoRespond = v.path("auto_respond").asText("").isEmpty() ? null : v.get("auto_respond").asText();
            if (!v.path("new_password").asText("").isEmpty()) acct.password = v.get("new_password").asText();
            reply(c, m, me, "result", p.set("user", profile(acct, true)));
        } else if (kind.equals("ReadTimestamp")) {
            String with = p.path("with").asText();
            if (type.equals("set")) readMarks.merge(me + "\n" + with, p.path("timestamp").asText(), (a, b) -> millis(b) > millis(a) ? b : a);
            else if (readMarks.containsKey(with + "\n" + me)) p.put("timestamp", readMarks.get(with + "\n" + me));
            reply(c, m, me, "result", p);
        } else if (kind.equals("PageCache")) {
            String with = p.path("with").asText();
            List<ObjectNode> list = new ArrayList<>();
            for (ObjectNode ch : chats) if (with.equals(conversation(ch, me))) list.add(ch);
            list.sort(Comparator.comparingLong(ch -> millis(ch.path("timestamp").asText())));
            int end = list.size() - (Math.max(1, p.path("page").asInt()) - 1) * PAGE;
            if (end <= 0) {
                reply(c, m, me, "error", M.createObjectNode().put("kind", "EmptyMessage").put("code", 404));
                return;
            }
            p.putArray("messages").addAll(list.subList(Math.max(0, end - PAGE), end));
            reply(c, m, me, "result", p);
        } else if (kind.equals("ConversationListPayload")) {
            Map<String, ObjectNode> last = new LinkedHashMap<>();
            for (ObjectNode ch : chats) {
                String k = conversation(ch, me);
                if (k != null) last.put(k, ch);
            }
            for (Map.Entry<String, Group> e : groups.entrySet())
                if (e.getValue().members.contains(me)) last.putIfAbsent(e.getKey(), null);
            List<ObjectNode> list = new ArrayList<>();
            for (Map.Entry<String, ObjectNode> e : last.entrySet()) {
                Group g = groups.get(e.getKey());
                Account other = accounts.get(e.getKey());
                ObjectNode conv = M.createObjectNode().put("uid", e.getKey()).put("type", g != null ? "groupchat" : "chat");
                conv.put("title", g != null ? g.title : other != null ? name(other) : e.getKey());
                conv.set("members", strings(g != null ? g.members : List.of(e.getKey())));
                if (e.getValue() != null) conv.set("last_message", e.getValue());
                list.add(conv);
            }
            list.sort(Comparator.comparingLong((ObjectNode cv) -> -millis(cv.path("last_message").path("timestamp").asText())));
            p.putArray("conversations").addAll(list);
            reply(c, m, me, "result", p);
        } else if (kind.equals("ConversationRemoveRequest")) {
            Group g = groups.get(p.path("uuid").asText());
            reply(c, m, me, g != null && g.members.remove(me) ? "result" : "error", p);
        } else if (kind.equals("ConversationUids")) {
            Group g = groups.get(p.path("uuid").asText());
            if (g == null || !g.members.contains(me)) {
                reply(c, m, me, "error", p.put("code", 404));
                return;
            }
            p.path("uids").forEach(u -> g.members.add(u.asText()));
            reply(c, m, me, "result", p);
        } else if (kind.equals("Reward")) {
            ObjectNode values = (ObjectNode) acct.user.get("values");
            ArrayNode rewards = values.path("rewards") instanceof ArrayNode list ? list : values.putArray("rewards");
            String reward = p.path("reward").asText("");
            boolean had = false;
            for (JsonNode r : rewards) had |= r.asText().equals(reward);
            if (!had && !reward.isEmpty()) {
                rewards.add(reward);
                values.put("points", values.path("points").asInt() + POINTS_PER_REWARD);
            }
            reply(c, m, me, "result", p);
        } else if (kind.equals("RegisterPayload")) {
            acct.pushId = p.path("registration_id").asText("").isEmpty() ? null : p.get("registration_id").asText();
            reply(c, m, me, "result", p);
        } else if (kind.equals("EmptyMessage")) {
            reply(c, m, me, "result", p);
        } else if (p.has("query")) {  // user search
            String q = p.path("query").asText().toLowerCase();
            ArrayNode users = p.putArray("users");
            for (Map.Entry<String, Account> e : accounts.entrySet())
                if (!e.getKey().equals(me) && (e.getKey() + " " + name(e.getValue())).toLowerCase().contains(q))
                    users.add(profile(e.getValue(), false));
            reply(c, m, me, "result", p);
        } else {  // the group payload: create (set, no uuid) or info (uuid)
            String uuid = p.path("uuid").asText(null), field = p.has("uids") ? "uids" : "members";
            Group g = uuid == null ? null : groups.get(uuid);
            if (uuid == null && type.equals("set")) {
                g = new Group();
                g.title = p.path("title").asText(null);
                g.members.add(me);
                for (JsonNode u : p.path(field)) g.members.add(u.asText());
                groups.put(uuid = UUID.randomUUID().toString(), g);
            }
            if (g == null || !g.members.contains(me)) {
                reply(c, m, me, "error", p.put("code", 404));
                return;
            }
            p.put("uuid", uuid).put("title", g.title).set(field, strings(g.members));
            reply(c, m, me, "result", p);
        }
    }

    /** The reply keeps the request's id and stanza; type result/error; to the requester. */
    void reply(WebSocket c, ObjectNode m, String to, String type, ObjectNode payload) {
        ObjectNode r = m.deepCopy();
        r.remove("from");
        r.put("type", type).put("to", to).put("timestamp", now()).set("payload", payload);
        if (c.isOpen()) c.send(r.toString());
    }

    void flushOutbox(WebSocket c, String user) {
        List<String> queued = outbox.remove(user);
        if (queued != null) queued.forEach(c::send);
    }

    /** The conversation a stored chat belongs to, as seen by user: the group, the other party, or null. */
    String conversation(ObjectNode ch, String user) {
        String from = ch.path("from").asText(), to = ch.path("to").asText();
        if (ch.path("payload").path("group").asBoolean()) {
            Group g = groups.get(to);
            return g != null && g.members.contains(user) ? to : null;
        }
        return from.equals(user) ? to : to.equals(user) ? from : null;
    }

    /** The profile others see, or with the auto-response for its owner; always with a phone entry. */
    ObjectNode profile(Account a, boolean own) {
        ObjectNode u = a.user.deepCopy(), values = (ObjectNode) u.get("values");
        if (values.path("phone").size() == 0) values.putArray("phone").add("");
        if (own && a.autoRespond != null) values.put("auto_respond", a.autoRespond);
        return u;
    }

    static String name(Account a) {
        JsonNode v = a.user.path("values");
        return (v.path("first").asText("") + " " + v.path("last").asText("")).trim();
    }

    static ArrayNode strings(Collection<String> s) {
        ArrayNode a = M.createArrayNode();
        s.forEach(a::add);
        return a;
    }

    static String now() {
        return DTF.format(Instant.now());
    }

    static long millis(String ts) {
        try {
            return Instant.parse(ts).toEpochMilli();
        } catch (Exception e) {
            return 0;
        }
    }

    // ---- HTTP ----

    void http(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
            byte[] body = x.getRequestBody().readAllBytes();
            synchronized (this) {
                if (path.startsWith("/files/")) {
                    file(x, files.get(path.substring(7)));
                } else if (path.startsWith("/avatars/")) {
                    Account a = accounts.get(path.substring(9));
                    file(x, a == null || a.avatar == null ? null : files.get(a.avatar));
                } else if (path.startsWith("/offers")) {
                    offers(x);
                } else if (path.equals("/reset")) {
                    String s = new String(body, StandardCharsets.UTF_8).trim();
                    if (s.startsWith("{")) s = M.readTree(s).path("email").asText();
                    else if (s.contains("=")) s = URLDecoder.decode(s.substring(s.indexOf('=') + 1), StandardCharsets.UTF_8);
                    if (!accounts.containsKey(s)) send(x, 404, "text/plain", "No such user");
                    else send(x, 200, "application/json", M.createObjectNode().put("email", s).toString());
                } else {
                    String me = basicUser(x);
                    if (me == null) {
                        x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"chat\"");
                        send(x, 401, "text/plain", "Unauthorized");
                    } else authed(x, me, path, method, body);
                }
            }
        } catch (Exception e) {
            try {
                send(x, 500, "text/plain", String.valueOf(e));
            } catch (Exception ignored) {
            }
        } finally {
            x.close();
        }
    }

    void authed(HttpExchange x, String me, String path, String method, byte[] body) throws Exception {
        Account acct = accounts.get(me);
        if (path.equals("/upload") || path.equals("/avatar")) {
            if (body.length == 0) { send(x, 400, "text/plain", "Empty"); return; }
            if (body.length > MAX_UPLOAD) { send(x, 413, "text/plain", "File too large"); return; }
            String id = UUID.randomUUID().toString(), type = x.getRequestHeaders().getFirst("Content-Type");
            files.put(id, new Blob(type == null ? "application/octet-stream" : type, body));
            String host = x.getRequestHeaders().getFirst("Host");
            String url = "http://" + (host != null ? host : "127.0.0.1:" + httpPort) + "/files/" + id;
            if (path.equals("/avatar")) {
                acct.avatar = id;
                ((ObjectNode) acct.user.get("values")).put("profile_photo", url);
            }
            send(x, 200, "application/json", M.createObjectNode().put("url", url).toString());
        } else if (path.equals("/contacts")) {
            ArrayNode found = M.createArrayNode();
            for (JsonNode c : M.readTree(body)) {
                Account a = accounts.get(c.path("username").asText());
                if (a != null) found.add(profile(a, a == acct));
            }
            send(x, 200, "application/json", found.toString());
        } else if (path.equals("/timers")) {
            JsonNode sent = M.readTree(body);
            for (ObjectNode ch : chats) {
                boolean same = ch.path("id").equals(sent.path("id")) || ch.path("from").equals(sent.path("from"))
                        && millis(ch.path("timestamp").asText()) == millis(sent.path("timestamp").asText());
                if (same && conversation(ch, me) != null) {
                    ObjectNode b = ((ObjectNode) ch.get("payload")).putObject("body");
                    b.putObject("front").putArray("attachments");
                    b.putObject("back").putArray("attachments");
                    b.put("timer", -1);
                    send(x, 200, "application/json", "{}");
                    return;
                }
            }
            send(x, 404, "text/plain", "No such chat");
        } else if (path.equals("/wishlist") && method.equals("GET")) {
            ObjectNode top = M.createObjectNode().put("uid", me);
            top.putArray("items").addAll(acct.wishes.values());
            send(x, 200, "application/json", top.toString());
        } else if (path.equals("/wishlist") && method.equals("POST")) {
            ObjectNode item = ((ObjectNode) M.readTree(body)).retain("name", "for", "occasion");
            item.put("item_id", UUID.randomUUID().toString());
            acct.wishes.put(item.get("item_id").asText(), item);
            send(x, 201, "application/json", item.toString());
        } else if (path.startsWith("/wishlist/")) {
            String id = path.substring(10);
            ObjectNode item = acct.wishes.get(id);
            if (item == null) send(x, 404, "text/plain", "No such item");
            else if (method.equals("DELETE")) {
                acct.wishes.remove(id);
                send(x, 200, "application/json", "{}");
            } else if (method.equals("PUT")) {
                item.setAll(((ObjectNode) M.readTree(body)).retain("name", "for", "occasion"));
                send(x, 200, "application/json", item.toString());
            } else send(x, 405, "text/plain", "Method not allowed");
        } else send(x, 404, "text/plain", "Not found");
    }

    /** Serves a stored file; with ?s=N an image is scaled down to fit N x N. */
    void file(HttpExchange x, Blob f) throws Exception {
        if (f == null) { send(x, 404, "text/plain", "Not found"); return; }
        String q = x.getRequestURI().getQuery();
        byte[] data = f.data;
        int s = q != null && q.matches("(.*&)?s=\\d+(&.*)?") ? Integer.parseInt(q.replaceAll("(.*&)?s=(\\d+).*", "$2")) : 0;
        BufferedImage img = s > 0 ? ImageIO.read(new ByteArrayInputStream(data)) : null;
        if (img != null && Math.max(img.getWidth(), img.getHeight()) > s) {
            double k = (double) s / Math.max(img.getWidth(), img.getHeight());
            boolean png = f.type.contains("png");
            BufferedImage out = new BufferedImage(Math.max(1, (int) (img.getWidth() * k)), Math.max(1, (int) (img.getHeight() * k)),
                    png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            out.createGraphics().drawImage(img.getScaledInstance(out.getWidth(), out.getHeight(), java.awt.Image.SCALE_SMOOTH), 0, 0, null);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(out, png ? "png" : "jpg", bytes);
            data = bytes.toByteArray();
        }
        x.getResponseHeaders().set("Content-Type", f.type);
        x.sendResponseHeaders(200, data.length);
        x.getResponseBody().write(data);
    }

    /** The offers page: shows what it was asked for (path and parameters; a Base64 user name is named). */
    void offers(HttpExchange x) throws Exception {
        StringBuilder h = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Offers</title></head><body><h1>Offers</h1><p>Asked for: ")
                .append(esc(x.getRequestURI().toString())).append("</p><ul>");
        List<String> parts = new ArrayList<>(Arrays.asList(x.getRequestURI().getPath().substring(7).split("/")));
        if (x.getRequestURI().getRawQuery() != null) parts.addAll(Arrays.asList(x.getRequestURI().getRawQuery().split("&")));
        for (String part : parts) {
            if (part.isEmpty()) continue;
            String v = URLDecoder.decode(part, StandardCharsets.UTF_8), user = null;
            try {
                user = new String(Base64.getDecoder().decode(v.substring(v.indexOf('=') + 1)), StandardCharsets.UTF_8);
            } catch (Exception ignored) {
            }
            h.append("<li>").append(esc(v)).append(accounts.containsKey(user) ? " (user " + esc(user) + ")" : "").append("</li>");
        }
        send(x, 200, "text/html; charset=utf-8", h.append("</ul></body></html>").toString());
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    String basicUser(HttpExchange x) {
        String h = x.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Basic ")) return null;
        String up = new String(Base64.getMimeDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
        int i = up.indexOf(':');
        Account a = i < 0 ? null : accounts.get(up.substring(0, i));
        return a != null && a.password.equals(up.substring(i + 1)) ? up.substring(0, i) : null;
    }

    static void send(HttpExchange x, int code, String type, String body) throws Exception {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
    }
}
