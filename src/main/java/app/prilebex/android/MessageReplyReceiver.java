/*
 * Handles an inline reply typed into a direct-message notification by checking the intent and
 * reply text, then posting the reply to the server's messages endpoint with the WebView session
 * cookie. The post runs on a worker thread, and goAsync keeps the broadcast alive until that
 * thread finishes. The worker then rebuilds the matching active notification to show whether the
 * server answered 200. PushService.validTarget is checked before the thread starts, again before
 * the request, and again before the notification is updated.
 */
package app.prilebex.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class MessageReplyReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // Broadcasts that fail PushService.validTarget, or that are not tagged as a "dm" push, are
    // dropped without any feedback.
    if (!PushService.validTarget(context, intent) || !"dm".equals(intent.getStringExtra("pushType"))) return;
    Bundle input = RemoteInput.getResultsFromIntent(intent);
    CharSequence reply = input == null ? null : input.getCharSequence("reply");
    // A reply of only whitespace is ignored, so nothing is posted and the notification stays
    // unchanged.
    if (reply == null || reply.toString().trim().isEmpty()) return;
    String body = reply.toString().trim();
    String channel = intent.getStringExtra("pushChannel"), user = intent.getStringExtra("pushUser"), id = intent.getStringExtra("pushId");
    // The pattern allows exactly three colon-separated parts, such as "dm:alice-1:bob-2", so the
    // split below always has indexes 1 and 2.
    if (channel == null || !channel.matches("dm:[a-zA-Z0-9-]{1,80}:[a-zA-Z0-9-]{1,80}")) return;
    // Only reply in a direct channel the notified user belongs to
    String[] parts = channel.split(":");
    if (!user.equals(parts[1]) && !user.equals(parts[2])) return;
    // The cookie is read here, before the worker starts. A null cookie makes the worker skip the
    // request and report the reply as not confirmed.
    String cookie = CookieManager.getInstance().getCookie(MainActivity.HOME);
    // The worker's inner finally calls pending.finish exactly once, even when the request or the
    // notification update throws.
    PendingResult pending = goAsync();
    new Thread(() -> {
      boolean sent = false;
      HttpURLConnection connection = null;
      try {
        // Throwing here sends control through the same path as a failed request, so the user sees
        // "not confirmed" rather than nothing.
        if (cookie == null || !PushService.validTarget(context, intent)) throw new Exception("Signed out");
        connection = (HttpURLConnection) new URL(MainActivity.HOME + "/api/messages").openConnection();
        // Redirects are not followed, so a redirect response gives a non-200 code and counts as
        // not sent.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(3000); connection.setReadTimeout(4000); connection.setRequestMethod("POST"); connection.setDoOutput(true);
        connection.setRequestProperty("Cookie", cookie); connection.setRequestProperty("Origin", MainActivity.HOME); connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) { out.write(new JSONObject().put("channel", channel).put("body", body).put("notificationUser", user).toString().getBytes(StandardCharsets.UTF_8)); }
        sent = connection.getResponseCode() == 200;
        connection.disconnect();
      } catch (Exception error) { if (connection != null) connection.disconnect(); } finally {
        // Update the originating notification with the delivery outcome
        try { if (PushService.validTarget(context, intent)) {
          NotificationManager manager = context.getSystemService(NotificationManager.class);
          // Only the first active notification tagged "push:" plus the id is rebuilt. If none is
          // showing, the outcome is not displayed anywhere.
          for (StatusBarNotification existing : manager.getActiveNotifications()) if (("push:" + id).equals(existing.getTag())) {
            Notification.Builder builder = Notification.Builder.recoverBuilder(context, existing.getNotification());
            // Clearing the custom views makes the rebuilt notification use the standard template,
            // so the BigTextStyle text and content text are shown.
            builder.setCustomContentView(null).setCustomBigContentView(null).setCustomHeadsUpContentView(null)
              .setStyle(new Notification.BigTextStyle().bigText(sent ? "You: " + body : "Could not confirm delivery. Open PRILEBEX to check before retrying.\n\n" + body))
              .setContentText(sent ? "Reply sent" : "Reply not confirmed — open PRILEBEX")
              .setRemoteInputHistory(new CharSequence[] { body }).setOnlyAlertOnce(true);
            // Posting under the same tag with id 0 replaces the original when it used that pair;
            // setOnlyAlertOnce keeps the update from alerting again.
            manager.notify(existing.getTag(), 0, builder.build()); break;
          }
        }} finally { pending.finish(); }
      }
    }, "prilebex-message-reply").start();
  }
}
