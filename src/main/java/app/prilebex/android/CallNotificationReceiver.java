/*
 * Declines a call from its notification. It ends the call locally and removes the notification at
 * once, then posts the end request to the server on a worker thread using the web session cookies.
 * goAsync keeps the broadcast alive until that thread finishes, and any failure shows a toast.
 */
package app.prilebex.android;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class CallNotificationReceiver extends BroadcastReceiver {

@Override
public void onReceive(Context c, Intent in) {
  if (!PushService.validTarget(c, in)) return;
  // Ending locally comes first, so the call stops on the device even when the server request later
  // fails.
  String id = in.getStringExtra("pushId"); TelecomCalls.localEnd(id);
  c.getSystemService(NotificationManager.class)
    .cancel("push:" + id, 0);
  // A null cookie string means no session; the worker turns it into the failure toast.
  String cookies = CookieManager.getInstance()
      .getCookie(MainActivity.HOME);
  final var pending = goAsync();
  new Thread(() -> {
    HttpURLConnection connection = null;
    try {
      if (cookies == null) throw new Exception("Signed out");
      connection = (HttpURLConnection) new URL(MainActivity.HOME + "/api/direct-call/end")
          .openConnection();
      // Redirects are not followed, so a redirect status falls into the failure branch below.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(3000); connection.setReadTimeout(3000);
      connection.setRequestMethod("POST"); connection.setDoOutput(true);
      connection.setRequestProperty("Cookie", cookies);
      connection.setRequestProperty("Origin", MainActivity.HOME);
      String client = in.getStringExtra("pushClient");
      if (client != null && client.matches("[a-zA-Z0-9-]{1,80}"))
        connection.setRequestProperty("X-Prilebex-Client", client);
      connection.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(new JSONObject().put("id", id)
            .toString().getBytes(StandardCharsets.UTF_8));
      }
      int status = connection.getResponseCode();
      // 409 is handled like 200; any other status, redirects included, throws and shows the toast.
      if (status != 200 && status != 409)
        throw new Exception("Call decline failed");
      // Cancels again after success, clearing any notification posted under the same tag
      // meanwhile.
      c.getSystemService(NotificationManager.class)
          .cancel("push:" + id, 0);
    } catch (Exception e) {
      // Toasts must be shown from the main looper, not this worker thread.
      new Handler(Looper.getMainLooper()).post(() ->
          Toast.makeText(c, "Could not decline. Open PRILEBEX to check the call.",
              Toast.LENGTH_LONG).show());
    } finally {
      if (connection != null) connection.disconnect();
      // In finally, so the pending broadcast result is released even after an exception.
      pending.finish();
    }
  }, "prilebex-decline-call").start();
}
}
