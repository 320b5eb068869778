/*
 * Keeps one server-sent-events connection to the call-stream endpoint open and passes checked call
 * and call_end events to PushService.nativeCall on the main thread. A single static instance,
 * changed only under the class lock in start, stop and resume, runs on a daemon thread. When the
 * connection drops, it reconnects with jittered exponential backoff. Network changes or resume
 * wake it early. It ends when shut down, or when the user or binding stored in PushService prefs
 * no longer match its own.
 */
package app.prilebex.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class NativeCallStream implements Runnable {
  /**
   * The one running stream; start replaces it whenever user, binding or cookie differ.
   */
  private static NativeCallStream current;
  private final Context app;
  private final ConnectivityManager networks;
  private final String user;
  private final String binding;
  private final String cookie;
  /**
   * Monitor for the backoff wait; generation is read and changed only while holding it.
   */
  private final Object wake = new Object();
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Both gaining and losing a network call reconnect, so the stream is rebuilt on whichever
   * default network is current.
   */
  private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
    @Override public void onAvailable(Network network) { reconnect(); }
    @Override public void onLost(Network network) { reconnect(); }
  };
  private volatile boolean stopped;
  /**
   * Volatile so that reconnect, running on another thread, can disconnect the connection the
   * worker is blocked reading.
   */
  private volatile HttpURLConnection connection;
  /**
   * Set only after callback registration succeeds, so run unregisters only in that case.
   */
  private boolean observing;
  /**
   * Counts reconnect requests. Each attempt records the value at its start, and the backoff wait
   * is skipped if it has changed since.
   */
  private long generation;

  private NativeCallStream(Context context, String user, String binding, String cookie) {
    app = context;
    this.user = user; this.binding = binding; this.cookie = cookie;
    networks = app.getSystemService(ConnectivityManager.class);
  }

  static synchronized void start(Context context, String user, String binding, String cookie) {
    if (cookie == null || cookie.isEmpty()) { stop(); return; }
    // A repeated start with unchanged values does nothing, so callers can invoke it freely without
    // dropping a working connection.
    if (current != null && current.user.equals(user) && current.binding.equals(binding) && current.cookie.equals(cookie)) return;
    stop();
    // The application context is held so the long-lived thread keeps no activity alive.
    current = new NativeCallStream(context.getApplicationContext(), user, binding, cookie);
    Thread thread = new Thread(current, "PRILEBEX-call-stream");
    thread.setDaemon(true); thread.start();
  }

  static synchronized void stop() { if (current != null) { current.shutdown(); current = null; } }
  static synchronized void resume() { if (current != null) current.reconnect(); }

  // Wakes any pending backoff wait and drops the open connection
  private void reconnect() {
    // Bumping generation under the lock makes a worker about to wait skip the wait, and notifyAll
    // ends a wait already in progress. Disconnecting makes a blocked connect or read throw, which
    // ends the current attempt.
    synchronized (wake) { generation++; wake.notifyAll(); }
    HttpURLConnection active = connection; if (active != null) active.disconnect();
  }

  /**
   * stopped is set before reconnect, so the worker's next valid() returns false and run exits
   * instead of retrying.
   */
  private void shutdown() { stopped = true; reconnect(); }

  /**
   * Because prefs are read on every check, a change of stored user or binding ends the stream
   * without an explicit stop.
   */
  private boolean valid() {
    return !stopped && user.equals(PushService.prefs(app).getString("user", ""))
      && binding.equals(PushService.prefs(app).getString("binding", ""));
  }

  private void event(String type) { PushService.diagnostic(app, "stream", type); }

  @Override public void run() {
    // The delay doubles after each attempt, capped at 60 s: 1, 2, 4, 8, 16, 32, then 60 s, each
    // plus up to 250 ms of jitter.
    long backoff = 1000L;
    try { networks.registerDefaultNetworkCallback(callback); observing = true; } catch (RuntimeException ignored) {}
    try {
      while (valid()) {
        long attemptGeneration;
        long connectedAt = 0;
        synchronized (wake) { attemptGeneration = generation; }
        try {
          connection = (HttpURLConnection) new URL(MainActivity.HOME + "/api/push/call-stream?binding=" + binding)
            .openConnection();
          HttpURLConnection active = connection;
          active.setInstanceFollowRedirects(false);
          active.setConnectTimeout(10000);
          active.setReadTimeout(40000);
          active.setRequestProperty("Cookie", cookie);
          active.setRequestProperty("Accept", "text/event-stream");
          active.setRequestProperty("Cache-Control", "no-cache");
          // Rechecked just before getResponseCode, which performs the blocking connect.
          if (!valid()) return;
          if (active.getResponseCode() != 200 || !active.getContentType().startsWith("text/event-stream"))
            throw new IOException();
          connectedAt = SystemClock.elapsedRealtime(); event("stream-connected");
          // Server-sent events: a blank line dispatches the accumulated event
          try (BufferedReader reader = new BufferedReader(new InputStreamReader(active.getInputStream(), StandardCharsets.UTF_8))) {
            String type = "";
            StringBuilder data = new StringBuilder();
            String line;
            while (valid() && (line = readLine(reader)) != null) {
              // A blank line dispatches only "call" events that carry data, and type and data are
              // cleared either way. Malformed JSON throws, which ends this connection and is
              // caught below.
              if (line.isEmpty()) { if (type.equals("call") && data.length() != 0) receive(new JSONObject(data.toString())); type = ""; data.setLength(0); continue; }
              if (line.startsWith("event:")) type = line.substring(6).trim();
              else if (line.startsWith("data:")) { data.append(line.substring(5).trim()); if (data.length() > 8192) throw new IOException(); }
            }
          }
        } catch (Exception ignored) {
        } finally {
          // The field is cleared first, so a concurrent reconnect finds nothing left to
          // disconnect.
          HttpURLConnection active = connection; connection = null;
          if (active != null) active.disconnect();
        }
        if (!valid()) return;
        event("stream-disconnected");
        // If the stream stayed up for over 30 s, backoff resets to 1 s. The wait below is then 1
        // s, and the doubling after it makes the next delay 2 s.
        if (connectedAt != 0 && SystemClock.elapsedRealtime() - connectedAt > 30000L) backoff = 1000L;
        synchronized (wake) {
          // The wait is skipped when reconnect ran during the attempt, so network changes and
          // resume retry at once.
          if (valid() && generation == attemptGeneration)
            try { wake.wait(backoff + (long) (Math.random() * 250.0)); } catch (InterruptedException ignored) {}
        }
        backoff = Math.min(60000L, backoff * 2L);
      }
    } finally {
      if (observing) try { networks.unregisterNetworkCallback(callback); } catch (RuntimeException ignored) {}
    }
  }

  /**
   * Lines are read one character at a time, so the 8192 limit applies before a huge line is
   * buffered. LF ends a line and CR is dropped, so both CRLF and LF work. At end of stream a
   * partial line is returned, but an empty one gives null.
   */
  private static String readLine(Reader reader) throws IOException {
    StringBuilder line = new StringBuilder();
    int value;
    while ((value = reader.read()) != -1) {
      if (value == '\n') return line.toString();
      if (value != '\r') line.append((char) value);
      if (line.length() > 8192) throw new IOException();
    }
    return line.length() == 0 ? null : line.toString();
  }

  private void receive(JSONObject payload) {
    // The payload must name this stream's own user and binding.
    if (!valid() || !user.equals(payload.optString("user")) || !binding.equals(payload.optString("binding"))) return;
    String type = payload.optString("type"), id = payload.optString("id");
    // Only call and call_end types pass, and the id must be 1 to 80 letters, digits or hyphens.
    if ((!type.equals("call") && !type.equals("call_end")) || !id.matches("[a-zA-Z0-9-]{1,80}")) return;
    // validity is checked again on the main thread, because the stream may have stopped between
    // the post and the run.
    main.post(() -> { if (valid()) PushService.nativeCall(app, payload); });
  }
}
