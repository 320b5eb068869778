/*
 * Stand-in for the PRILEBEX server and its update server, which can't be had here: a plain HTTP
 * server on this machine's loopback with only the endpoints the app calls. route() points every
 * https URL the app opens at it (same path and query), so the app's own hosts stay in its code.
 */
package app.prilebex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class PrilebexServer {
  private static volatile PrilebexServer current;
  private static boolean routed;
  private final HttpServer http;
  private volatile boolean running = true;
  /** Session token to user id. */
  private final Map<String, String> sessions = new ConcurrentHashMap<>();
  /** Channel to its messages, oldest first. */
  private final Map<String, List<JSONObject>> messages = new ConcurrentHashMap<>();
  private final Set<String> endedCalls = new HashSet<>();
  /** Binding to the call events waiting for its stream, and to that stream: the newest one. */
  private final Map<String, BlockingDeque<JSONObject>> streams = new ConcurrentHashMap<>();
  private final Map<String, Object> streamOwners = new ConcurrentHashMap<>();
  private final Map<String, byte[]> images = new ConcurrentHashMap<>();
  private volatile byte[] release;
  private volatile String releaseVersion, releaseNotes;

  private PrilebexServer() throws IOException {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "prilebex-server"); t.setDaemon(true); return t; }));
    http.createContext("/", exchange -> {
      try { handle(exchange); } catch (Exception e) { respond(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); }
      finally { exchange.close(); }
    });
    http.start();
  }

  /** Starts a server on a free loopback port and makes it the one that https URLs reach. */
  public static synchronized PrilebexServer start() throws IOException {
    if (!routed) { URL.setURLStreamHandlerFactory(PrilebexServer::route); routed = true; }
    return current = new PrilebexServer();
  }

  private static URLStreamHandler route(String protocol) {
    if (!"https".equals(protocol)) return null;
    return new URLStreamHandler() {
      @Override protected URLConnection openConnection(URL url) throws IOException {
        PrilebexServer server = current;
        if (server == null) throw new IOException("No server for " + url);
        return new URL("http", server.http.getAddress().getHostString(), server.http.getAddress().getPort(), url.getFile()).openConnection();
      }
    };
  }

  public void stop() { running = false; http.stop(0); if (current == this) current = null; }

  /** Signs a user in and returns the session cookie the page would hold. */
  public String signIn(String user) { String token = UUID.randomUUID().toString(); sessions.put(token, user); return "session=" + token; }

  public List<JSONObject> messages(String channel) { return messages.getOrDefault(channel, new ArrayList<>()); }

  public boolean ended(String callId) { synchronized (endedCalls) { return endedCalls.contains(callId); } }

  /** Queues a call event for a binding's stream, as when another user calls. */
  public void call(String binding, JSONObject event) { queue(binding).add(event); }

  public void image(String path, byte[] bytes) { images.put(path, bytes); }

  public void release(String version, String notes, byte[] apk) { releaseVersion = version; releaseNotes = notes; release = apk; }

  private BlockingDeque<JSONObject> queue(String binding) { return streams.computeIfAbsent(binding, b -> new LinkedBlockingDeque<>()); }

  private String user(HttpExchange exchange) {
    String cookies = exchange.getRequestHeaders().getFirst("Cookie");
    if (cookies != null) for (String cookie : cookies.split(";\\s*"))
      if (cookie.startsWith("session=") && sessions.containsKey(cookie.substring(8))) return sessions.get(cookie.substring(8));
    return null;
  }

  private void handle(HttpExchange exchange) throws Exception {
    String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
    if (method.equals("GET") && images.containsKey(path)) { respond(exchange, 200, "image/png", images.get(path)); return; }
    if (method.equals("GET") && path.equals("/downloads/releases.json") && release != null) {
      StringBuilder hash = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(release)) hash.append(String.format("%02x", b & 255));
      JSONObject android = new JSONObject().put("version", releaseVersion).put("sha256", hash).put("notes", releaseNotes);
      respond(exchange, 200, "application/json", new JSONObject().put("android", android).toString().getBytes(StandardCharsets.UTF_8));
      return;
    }
    if (method.equals("GET") && path.equals("/downloads/android") && release != null) {
      respond(exchange, 200, "application/vnd.android.package-archive", release); return;
    }
    boolean api = path.startsWith("/api/");
    String user = api ? user(exchange) : null;
    if (api && user == null) { respond(exchange, 401, "text/plain", "Signed out".getBytes(StandardCharsets.UTF_8)); return; }
    if (method.equals("POST") && path.equals("/api/messages")) {
      JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      String channel = body.optString("channel"), text = body.optString("body").trim();
      if (!channel.startsWith("dm:") || !List.of(channel.split(":")).contains(user) || text.isEmpty()
        || !user.equals(body.optString("notificationUser"))) { respond(exchange, 400, "text/plain", new byte[0]); return; }
      JSONObject message = new JSONObject().put("id", UUID.randomUUID().toString()).put("channel", channel).put("from", user).put("body", text);
      messages.computeIfAbsent(channel, c -> new ArrayList<>()).add(message);
      respond(exchange, 200, "application/json", message.toString().getBytes(StandardCharsets.UTF_8));
    } else if (method.equals("POST") && path.equals("/api/direct-call/end")) {
      String id = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).optString("id");
      boolean first; synchronized (endedCalls) { first = endedCalls.add(id); }
      respond(exchange, first ? 200 : 409, "application/json", new JSONObject().put("id", id).put("ended", true).toString().getBytes(StandardCharsets.UTF_8));
    } else if (method.equals("GET") && path.equals("/api/push/call-stream")) {
      String query = exchange.getRequestURI().getQuery();
      String binding = query != null && query.startsWith("binding=") ? query.substring(8) : "";
      exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
      exchange.sendResponseHeaders(200, 0);
      OutputStream out = exchange.getResponseBody();
      out.write(": connected\n\n".getBytes(StandardCharsets.UTF_8)); out.flush();
      BlockingDeque<JSONObject> queue = queue(binding);
      Object stream = new Object();
      streamOwners.put(binding, stream);
      // Held open between events, with a comment as heartbeat, until the client goes, a newer
      // stream for the binding takes over or the server stops; an event not sent waits for the next.
      while (running) {
        JSONObject event = queue.poll(200, TimeUnit.MILLISECONDS);
        if (streamOwners.get(binding) != stream) { if (event != null) queue.addFirst(event); return; }
        try { out.write((event == null ? ": ping\n\n" : "event: call\ndata: " + event + "\n\n").getBytes(StandardCharsets.UTF_8)); out.flush(); }
        catch (IOException gone) { if (event != null) queue.addFirst(event); return; }
      }
    } else respond(exchange, 404, "text/plain", new byte[0]);
  }

  private static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
  }
}
