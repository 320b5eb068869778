/*
 * Plays flows that reach the server through the app: replying from a DM notification, declining a
 * call, calls delivered over the stream, and update download and install. action finds a
 * notification button by title, and reply fills in its remote input and sends it as a tap would.
 * checkForUpdate publishes release 0.1.31 and opens the update dialog from the page. The tests
 * wait for background work with await and then check the server's records, notifications, toasts
 * and dialog state.
 */
package app.prilebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowToast;

/** Jobs that end at the server, played by the stand-in in stubs/. */
public class ServerJobsTest extends AppTest {
  /**
   * contentEquals compares the CharSequence title by text. The method returns null when no action
   * has that title.
   */
  Notification.Action action(Notification n, String title) {
    for (Notification.Action a : n.actions) if (title.contentEquals(a.title)) return a;
    return null;
  }

  /**
   * Puts the text under the "reply" result key through RemoteInput and sends the action's intent
   * with that fill-in, as a typed reply would.
   */
  void reply(Notification.Action action, String text) throws Exception {
    Intent fillIn = new Intent(); Bundle typed = new Bundle(); typed.putCharSequence("reply", text);
    RemoteInput.addResultsToIntent(action.getRemoteInputs(), fillIn, typed);
    action.actionIntent.send(app, 0, fillIn);
  }

  /** Job 14: Reply on a DM notification posts it with the session; signed out, nothing goes. */
  @Test public void replyFromNotificationReachesServer() throws Exception {
    launch(); signIn("u1", "b1");
    push("type", "dm", "id", "m1", "user", "u1", "binding", "b1", "channel", "dm:u1:u2", "title", "Ann Lee", "body", "hello");
    // The spaces around the typed text are trimmed before sending. The notification then shows
    // "Reply sent" and the server holds one message from u1.
    reply(action(notification("push:m1"), "Reply"), " see you ");
    await(() -> "Reply sent".contentEquals(notification("push:m1").extras.getCharSequence(Notification.EXTRA_TEXT)));
    assertEquals(1, server.messages("dm:u1:u2").size());
    assertEquals("see you", server.messages("dm:u1:u2").get(0).getString("body"));
    assertEquals("u1", server.messages("dm:u1:u2").get(0).getString("from"));

    // The second Reply action is captured before signing out, so the late reply is sent with no
    // account stored.
    push("type", "dm", "id", "m2", "user", "u1", "binding", "b1", "channel", "dm:u1:u2", "title", "Ann Lee", "body", "again");
    Notification.Action second = action(notification("push:m2"), "Reply");
    bridge("PrilebexPushBridge", "{\"type\":\"sync\",\"user\":\"\"}");
    reply(second, "late");
    // The fixed wait gives any background send time to land, yet the server still holds only the
    // first message.
    Thread.sleep(300); idle();
    assertEquals(1, server.messages("dm:u1:u2").size());
  }

  /** Job 16: Decline ends the call on the server; a second decline gets 409 and still counts. */
  @Test public void declineEndsCallOnServer() throws Exception {
    // Pausing first keeps the app out of front, so showing the call UI posts a notification with a
    // Decline button.
    ActivityController<MainActivity> main = launch(); signIn("u1", "b1"); main.pause();
    push("type", "call", "id", "c16", "user", "u1", "binding", "b1", "channel", "dm:u1:u2", "title", "Ann",
      "expires", String.valueOf(System.currentTimeMillis() + 60_000));
    TelecomManager telecom = app.getSystemService(TelecomManager.class);
    PrilebexConnection connection = (PrilebexConnection) shadowOf(telecom).allowIncomingCall(shadowOf(telecom).getLastIncomingCall());
    connection.onShowIncomingCallUi();
    PendingIntent decline = action(notification("push:c16"), "Decline").actionIntent;
    decline.send();
    // Decline both removes the notification and ends the call on the server. No toast follows, and
    // the connection is disconnected.
    await(() -> notification("push:c16") == null && server.ended("c16"));
    Thread.sleep(200); idle();
    assertNull(ShadowToast.getLatestToast());
    assertEquals(android.telecom.Connection.STATE_DISCONNECTED, connection.getState());
    // Sending the same Decline again raises no toast.
    decline.send();
    Thread.sleep(500); idle();
    assertNull(ShadowToast.getLatestToast());
  }

  /** Job 19: after the page's sync, a call queued on the server reaches Telecom through the stream. */
  @Test public void callStreamDeliversCallsToTelecom() throws Exception {
    ActivityController<MainActivity> main = launch(); signIn("u1", "b1");
    TelecomManager telecom = app.getSystemService(TelecomManager.class);
    for (String id : new String[] { "c19", "c19b" }) {
      // connects is 1 for "c19" and 2 for "c19b". Splitting with limit -1 gives one more piece
      // than there are "stream-connected" entries, so the wait ends after that many connections.
      int connects = id.length() - 2;
      await(() -> PushService.prefs(app).getString("diagnostics", "").split("stream-connected", -1).length > connects);
      // The call is queued for binding b1 only after the stream is up, and the wait ends when
      // Telecom has an incoming call with that id.
      server.call("b1", new JSONObject().put("type", "call").put("id", id).put("user", "u1").put("binding", "b1")
        .put("title", "Ann").put("channel", "dm:u1:u2").put("expires", System.currentTimeMillis() + 60_000));
      await(() -> shadowOf(telecom).getAllIncomingCalls().stream().anyMatch(call -> id.equals(call.extras.getString("prilebexId"))));
      // Coming back to the app drops the stream, which connects again at once.
      main.pause().resume();
    }
  }

  /**
   * Publishes 0.1.31 with the given file, launches the app, asks for an update check from the page
   * and returns the dialog that appears.
   */
  AlertDialog checkForUpdate(byte[] apk) throws Exception {
    server.release("0.1.31", "Faster calls", apk);
    launch();
    bridge("PrilebexPushBridge", "{\"type\":\"updates\"}");
    await(() -> ShadowDialog.getLatestDialog() != null);
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /** Job 20: a manual check finds 0.1.31, downloads it with progress, verifies it and installs it. */
  @Test public void manualUpdateDownloadsVerifiesAndInstalls() throws Exception {
    byte[] apk = "release 0.1.31".getBytes();
    AlertDialog dialog = checkForUpdate(apk);
    // The archive and signers as Android's package manager would read them.
    SigningInfo signers = Shadow.newInstanceOf(SigningInfo.class);
    ((ShadowSigningInfo) Shadow.extract(signers)).setSignatures(new Signature[] { new Signature("0a0b") });
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signers;
    PackageInfo candidate = new PackageInfo();
    candidate.packageName = app.getPackageName(); candidate.versionName = "0.1.31"; candidate.setLongVersionCode(131); candidate.signingInfo = signers;
    shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(app.getCacheDir(), "updates/update.part").getPath(), candidate);
    // The first click downloads. The button then offers "Install update" with progress at 100.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    await(() -> "Install update".contentEquals(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()));
    assertEquals(100, views(dialog.getWindow().getDecorView(), ProgressBar.class).get(0).getProgress());
    // With installs allowed, the second click starts a view of the saved archive with the
    // package-archive MIME type.
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Intent install = shadowOf(MainActivity.current.get()).getNextStartedActivity();
    assertEquals("content://app.prilebex.android.updates/updates/PRILEBEX.apk", install.getData().toString());
    assertEquals("application/vnd.android.package-archive", install.getType());
  }

  /** Job 20: a file that changed after the release was announced fails the SHA-256 check. */
  @Test public void changedUpdateFailsHashCheck() throws Exception {
    AlertDialog dialog = checkForUpdate("release 0.1.31".getBytes());
    // Swapping the file after the dialog opens makes the downloaded bytes differ from the
    // announced release.
    server.release("0.1.31", "Faster calls", "tampered".getBytes());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The failed check turns the button into "Retry download", shows the verification message and
    // leaves no final archive behind.
    await(() -> "Retry download".contentEquals(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()));
    assertTrue(views(dialog.getWindow().getDecorView(), TextView.class).stream()
      .anyMatch(t -> t.getText().toString().startsWith("Download couldn’t be verified")));
    assertTrue(!new File(app.getCacheDir(), "updates/PRILEBEX.apk").exists());
  }
}
