/*
 * Runs the push and page-bridge flows through Robolectric. Each test launches MainActivity, signs
 * in account u1 on binding b1, and then feeds in pushes or bridge messages. It checks PushService
 * preferences, posted notifications, Telecom incoming calls and the scripts sent to the page.
 * lastPushEvent reads back the page events, and call sends call pushes. Sign-in comes before any
 * push, because a push for an account other than the stored one is dropped.
 */
package app.prilebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;

/** Jobs 11 to 13, 15 and 23: the push side and the page. */
public class PushTest extends AppTest {
  /**
   * Takes the newest script that begins a receive call with the given type and parses the text
   * between its first '(' and last ')' as JSON. For example, a receive call of
   * {"type":"state",...} yields that state object. If no such script was sent, get(-1) throws and
   * the test fails.
   */
  static JSONObject lastPushEvent(String type) throws Exception {
    java.util.List<String> events = sent("PrilebexAndroidPush?.receive({\"type\":\"" + type + "\"");
    String script = events.get(events.size() - 1);
    return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
  }
  /**
   * Sends a call push for the given account on binding b1 and the u1/u2 DM channel, and returns
   * the id for later lookups. The expiry is a millisecond timestamp, and every caller passes the
   * current time plus 60_000, one minute ahead.
   */
  String call(String id, String user, long expires) {
    push("type", "call", "id", id, "user", user, "binding", "b1", "channel", "dm:u1:u2", "title", "Ann Lee", "expires", String.valueOf(expires));
    return id;
  }

  /** Job 11: "sync" stores account and binding and answers with the state; bad ids are ignored. */
  @Test public void syncStoresAccountAndAnswersState() throws Exception {
    MainActivity activity = launch().get();
    signIn("u1", "b1");
    // After sign-in, the account and binding are stored under "user" and "binding" in
    // PushService's preferences.
    assertEquals("u1", PushService.prefs(app).getString("user", ""));
    assertEquals("b1", PushService.prefs(app).getString("binding", ""));
    // With no push token, the state reply carries an empty token along with the diagnostics array
    // and the network object.
    JSONObject state = lastPushEvent("state");
    assertEquals("", state.getString("token"));
    assertNotNull(state.getJSONArray("diagnostics"));
    assertNotNull(state.getJSONObject("network"));

    // "u2!" is refused as an account id, so the stored user stays u1.
    bridge("PrilebexPushBridge", "{\"type\":\"sync\",\"user\":\"u2!\",\"binding\":\"b2\"}");
    assertEquals("u1", PushService.prefs(app).getString("user", ""));

    // The permission request uses code 105. Granting it and passing the result back to the
    // activity sends exactly one refresh to the page.
    bridge("PrilebexPushBridge", "{\"type\":\"permission\"}");
    assertEquals(105, shadowOf(activity).getLastRequestedPermission().requestCode);
    shadowOf(activity).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    activity.onRequestPermissionsResult(105, new String[] { Manifest.permission.POST_NOTIFICATIONS }, new int[] { 0 });
    idle();
    assertEquals(1, sent("{\"type\":\"refresh\"}").size());

    // A sync with an empty user signs out and clears both the user and the binding.
    bridge("PrilebexPushBridge", "{\"type\":\"sync\",\"user\":\"\"}");
    assertEquals("", PushService.prefs(app).getString("user", ""));
    assertEquals("", PushService.prefs(app).getString("binding", ""));
  }

  /** Job 12: a DM posts its notification; a call reaches Telecom; another account's push is dropped. */
  @Test public void pushesPostMessagesAndRingCalls() throws Exception {
    launch(); signIn("u1", "b1");
    push("type", "dm", "id", "m12", "user", "u1", "binding", "b1", "channel", "dm:u1:u2", "title", "Ann Lee", "body", "hello");
    // Notifications are looked up by "push:" plus the push id.
    Notification dm = notification("push:m12");
    assertEquals(R.layout.notification_dm, dm.contentView.getLayoutId());
    assertEquals(R.layout.notification_dm_expanded, dm.bigContentView.getLayoutId());
    // The expanded card is inflated to read the sender, the body and the two initials taken from
    // the two-word title.
    View card = dm.bigContentView.apply(app, null);
    assertEquals("Ann Lee", ((TextView) card.findViewById(R.id.dm_sender)).getText().toString());
    assertEquals("hello", ((TextView) card.findViewById(R.id.dm_body)).getText().toString());
    assertEquals("AL", ((TextView) card.findViewById(R.id.dm_avatar)).getText().toString());
    // The first action is the reply, and its remote input's result key is "reply".
    assertEquals("reply", dm.actions[0].getRemoteInputs()[0].getResultKey());
    // Tapping opens MainActivity with pushAction "open", and validTarget accepts that intent.
    Intent open = shadowOf(dm.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("open", open.getStringExtra("pushAction"));
    assertTrue(PushService.validTarget(app, open));

    TelecomManager telecom = app.getSystemService(TelecomManager.class);
    // The call id reaches Telecom in the "prilebexId" extra of the incoming call.
    call("c12", "u1", System.currentTimeMillis() + 60_000);
    assertEquals("c12", shadowOf(telecom).getLastIncomingCall().extras.getString("prilebexId"));

    // u9 is not the signed-in account, so its DM posts nothing and its call is not handed to
    // Telecom, even on the same binding. The incoming call count stays at 1.
    push("type", "dm", "id", "m99", "user", "u9", "binding", "b1", "channel", "dm:u9:u2", "title", "Eve", "body", "x");
    call("c99", "u9", System.currentTimeMillis() + 60_000);
    assertNull(notification("push:m99"));
    assertEquals(1, shadowOf(telecom).getAllIncomingCalls().size());
  }

  /** Job 13: the tapped notification's target goes to the page on every resume until "opened". */
  @Test public void notificationTargetIsSentUntilOpened() throws Exception {
    launch(); signIn("u1", "b1");
    push("type", "dm", "id", "m13", "user", "u1", "binding", "b1", "channel", "dm:u1:u2", "title", "Ann", "body", "hi");
    // The content intent's saved intent is what a tap would start, so building a second
    // MainActivity from it simulates the tap.
    Intent tap = shadowOf(notification("push:m13").contentIntent).getSavedIntent();
    ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, tap).setup();
    // The tap delivers the channel and message id to the page as an "open" event and cancels the
    // notification.
    JSONObject target = lastPushEvent("open");
    assertEquals("dm:u1:u2", target.getString("channel"));
    assertEquals("m13", target.getString("id"));
    assertNull(notification("push:m13"));
    // Each pause and resume sends the open target again, so the count rises by exactly one.
    int before = sent("{\"type\":\"open\"").size();
    opened.pause().resume();
    assertEquals(before + 1, sent("{\"type\":\"open\"").size());
    // Once the page answers "opened", the target is dropped and a further resume adds nothing.
    bridge("PrilebexPushBridge", "{\"type\":\"opened\"}");
    opened.pause().resume();
    assertEquals(before + 1, sent("{\"type\":\"open\"").size());
  }

  /** Job 15: in the background a ringing call gets the full-screen alert; in front it waits for pause. */
  @Test public void ringingCallAlertsInAppOrByFullScreenNotification() throws Exception {
    // Window focus plus the resumed state puts the app in front.
    ActivityController<MainActivity> main = launch(); signIn("u1", "b1");
    main.windowFocusChanged(true);
    TelecomManager telecom = app.getSystemService(TelecomManager.class);
    // The call reaches Telecom, and the shadow then lets it in. Showing the incoming UI on the
    // resulting connection is what triggers the alert choice.
    call("c15", "u1", System.currentTimeMillis() + 60_000);
    ((PrilebexConnection) shadowOf(telecom).allowIncomingCall(shadowOf(telecom).getLastIncomingCall())).onShowIncomingCallUi();
    // In front, the alert goes to the page as a "telecom-ui" event and no notification is posted.
    assertEquals("c15", lastPushEvent("telecom-ui").getString("id"));
    assertNull(notification("push:c15"));
    // Pausing moves the alert to a notification with CATEGORY_CALL, whose full-screen intent opens
    // IncomingCallActivity.
    main.pause();
    Notification alert = notification("push:c15");
    assertEquals(Notification.CATEGORY_CALL, alert.category);
    Intent screen = shadowOf(alert.fullScreenIntent).getSavedIntent();
    assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
    IncomingCallActivity incoming = Robolectric.buildActivity(IncomingCallActivity.class, screen).setup().get();
    assertFalse(incoming.isFinishing());
    // A cancelled call_end closes the ringing screen, removes the notification and adds the id to
    // the "endedCalls" set.
    push("type", "call_end", "id", "c15", "user", "u1", "binding", "b1", "reason", "cancelled");
    assertTrue(incoming.isFinishing());
    assertNull(notification("push:c15"));
    assertTrue(PushService.prefs(app).getStringSet("endedCalls", null).contains("c15"));
  }

  /** Job 23: a network event is recorded and reaches the page in the next state reply. */
  @Test public void networkEventReachesPageInState() throws Exception {
    launch();
    // Blocked status is reported to every network callback before sign-in, so the event must be
    // kept until the sign-in's state reply.
    for (ConnectivityManager.NetworkCallback callback : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks())
      callback.onBlockedStatusChanged(ShadowNetwork.newInstance(1), true);
    signIn("u1", "b1");
    org.json.JSONArray diagnostics = lastPushEvent("state").getJSONArray("diagnostics");
    JSONObject event = null;
    // The loop keeps the last diagnostics entry keyed "network". If there is none, event stays
    // null and the next line throws.
    for (int i = 0; i < diagnostics.length(); i++) if ("network".equals(diagnostics.getJSONObject(i).getString("key"))) event = diagnostics.getJSONObject(i);
    assertEquals("network-blocked", event.getString("event"));
    assertTrue(event.getJSONObject("detail").getBoolean("blocked"));
  }
}
