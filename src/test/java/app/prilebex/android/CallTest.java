package app.prilebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Intent;
import android.os.OutcomeReceiver;
import android.os.ParcelUuid;
import android.telecom.CallEndpoint;
import android.telecom.CallEndpointException;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnection;

/** Jobs 8, 9, 17 and 18: the voice service, Telecom calls, answering and the lock-screen call. */
@Config(shadows = CallTest.Telecom.class)
public class CallTest extends AppTest {
  static final List<CallEndpoint> requested = new ArrayList<>();

  /** Telecom's side of an audio route request: it records the endpoint and switches to it. */
  @Implements(Connection.class) public static class Telecom extends ShadowConnection {
    @Implementation protected void requestCallEndpointChange(CallEndpoint endpoint, Executor executor, OutcomeReceiver<Void, CallEndpointException> result) {
      requested.add(endpoint); result.onResult(null);
    }
  }
  static final String WATCH = "localStream.active";

  String direct(String id, String status) {
    return "{\"id\":\"" + id + "\",\"incoming\":true,\"user\":\"u1\",\"status\":\"" + status + "\",\"channel\":\"dm:u1:u2\","
      + "\"title\":\"Ann\",\"expires\":" + (System.currentTimeMillis() + 60_000) + "}";
  }
  Intent callIntent(Class<?> target, String id, long expires) {
    return new Intent(app, target).putExtra("pushUser", "u1").putExtra("pushBinding", "b1").putExtra("pushId", id)
      .putExtra("pushType", "call").putExtra("pushChannel", "dm:u1:u2").putExtra("pushCaller", "Ann").putExtra("pushExpires", expires);
  }

  /** Job 8: an active call runs CallService until Disconnect or the call's end; 15 s back-off. */
  @Test public void activeCallRunsVoiceService() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    MainActivity a = launch().get();
    answer(WATCH, "{\"active\":true,\"cinema\":true,\"room\":\"r1\"}");
    assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    Intent start = shadowOf(app).getNextStartedService();
    assertEquals(CallService.class.getName(), start.getComponent().getClassName());
    ServiceController<CallService> voice = Robolectric.buildService(CallService.class, start).create().startCommand(0, 1);
    Notification.Action disconnect = shadowOf(voice.get()).getLastForegroundNotification().actions[0];
    assertEquals("Disconnect", disconnect.title.toString());
    voice.withIntent(shadowOf(disconnect.actionIntent).getSavedIntent()).startCommand(0, 2); idle();
    assertTrue(shadowOf(voice.get()).isStoppedBySelf());
    assertEquals(1, sent("leaveCall();").size());

    advance(1000); answer(WATCH, "{\"active\":true,\"room\":\"r1\"}");
    assertNull(shadowOf(app).getNextStartedService());
    advance(15000); answer(WATCH, "{\"active\":true,\"room\":\"r1\"}");
    assertEquals(CallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    nextStopped(CallService.class);
    advance(1000); answer(WATCH, "{\"active\":false}");
    assertTrue(nextStopped(CallService.class) != null);
  }

  /** Job 9: a direct call becomes a self-managed connection that answers, routes, mutes and ends. */
  @Test public void directCallBecomesTelecomConnection() {
    MainActivity a = launch().get(); signIn("u1", "b1");
    TelecomManager telecom = app.getSystemService(TelecomManager.class);
    answer(WATCH, "{\"active\":false,\"direct\":" + direct("d9", "ringing") + "}");
    PrilebexConnection call = (PrilebexConnection) shadowOf(telecom).allowIncomingCall(shadowOf(telecom).getLastIncomingCall());
    assertEquals(Connection.STATE_RINGING, call.getState());
    call.onAnswer();
    assertEquals(CallAnswerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertEquals(TelecomCallLifecycle.Phase.CONNECTING, call.entry.life.phase);
    answer(WATCH, "{\"active\":true,\"room\":\"dm:u1:u2\",\"direct\":" + direct("d9", "accepted") + "}");
    assertEquals(Connection.STATE_ACTIVE, call.getState());

    CallEndpoint earpiece = new CallEndpoint("Phone", CallEndpoint.TYPE_EARPIECE, new ParcelUuid(UUID.randomUUID()));
    CallEndpoint speaker = new CallEndpoint("Speaker", CallEndpoint.TYPE_SPEAKER, new ParcelUuid(UUID.randomUUID()));
    call.onAvailableCallEndpointsChanged(List.of(earpiece, speaker));
    assertEquals(speaker, requested.get(requested.size() - 1));
    call.onCallEndpointChanged(speaker);
    assertTrue(TelecomCalls.speaker(false));
    assertEquals(earpiece, requested.get(requested.size() - 1));

    call.onMuteStateChanged(true);
    assertEquals(1, sent("muted=true;updateMicGate()").size());
    call.onDisconnect();
    assertEquals(Connection.STATE_DISCONNECTED, call.getState());
    assertEquals(TelecomCallLifecycle.Phase.ENDED, call.entry.life.phase);
    assertEquals(1, sent("void api('/direct-call/end'").size());

    advance(1000); answer(WATCH, "{\"active\":false,\"direct\":" + direct("d9b", "ringing") + "}");
    PrilebexConnection second = (PrilebexConnection) shadowOf(telecom).allowIncomingCall(shadowOf(telecom).getLastIncomingCall());
    second.onReject();
    assertEquals(DisconnectCause.REJECTED, second.getDisconnectCause().getCode());
    assertEquals(TelecomCallLifecycle.Phase.ENDED, second.entry.life.phase);
  }

  /** Job 17: Answer opens the lock-screen call when locked, the app otherwise, nothing once expired. */
  @Test public void answerOpensCallScreenByLockState() {
    launch(); signIn("u1", "b1");
    long later = System.currentTimeMillis() + 60_000;
    shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
    CallAnswerActivity locked = Robolectric.buildActivity(CallAnswerActivity.class, callIntent(CallAnswerActivity.class, "c17", later)).create().get();
    Intent next = shadowOf(locked).getNextStartedActivity();
    assertEquals(LockedCallActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("answer", next.getStringExtra("pushAction"));
    shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
    CallAnswerActivity open = Robolectric.buildActivity(CallAnswerActivity.class, callIntent(CallAnswerActivity.class, "c17", later)).create().get();
    assertEquals(MainActivity.class.getName(), shadowOf(open).getNextStartedActivity().getComponent().getClassName());
    CallAnswerActivity expired = Robolectric.buildActivity(CallAnswerActivity.class,
      callIntent(CallAnswerActivity.class, "c17", System.currentTimeMillis() - 1)).create().get();
    assertNull(shadowOf(expired).getNextStartedActivity());
    assertTrue(expired.isFinishing());
  }

  List<String> texts(LockedCallActivity call) {
    return views(call.root, TextView.class).stream().map(t -> t.getText().toString()).collect(Collectors.toList());
  }

  /** Job 18: the overlay shows the caller, enables its controls once accepted, and ends with the call. */
  @Test public void lockScreenCallFollowsThePage() throws Exception {
    launch(); signIn("u1", "b1");
    server.image("/avatars/ann.png", Files.readAllBytes(Path.of("src/main/res/drawable/prilebex_icon.png")));
    LockedCallActivity call = Robolectric.buildActivity(LockedCallActivity.class,
      callIntent(LockedCallActivity.class, "c18", System.currentTimeMillis() + 60_000)).setup().get();
    List<CallIconButton> controls = views(call.root, CallIconButton.class);
    assertTrue(texts(call).contains("A"));
    assertFalse(controls.get(0).isEnabled());
    idle();
    answer("p.pc.connectionState", "{\"same\":true,\"accepted\":true,\"connected\":false,\"name\":\"Ann Lee\",\"avatar\":\"/avatars/ann.png\"}");
    assertTrue(texts(call).containsAll(List.of("Ann Lee", "AL", "Connecting audio…")));
    assertTrue(controls.get(0).isEnabled() && controls.get(1).isEnabled());
    ImageView portrait = views(call.root, ImageView.class).stream().filter(v -> v.getClass() == ImageView.class).findFirst().get();
    await(() -> portrait.getDrawable() != null);
    advance(500);
    answer("p.pc.connectionState", "{\"same\":false}");
    assertTrue(texts(call).contains("Call ended"));
    advance(900);
    assertTrue(call.isFinishing());
  }

  /** Job 18: a call the page never accepts gives up after 45 seconds. */
  @Test public void lockScreenCallGivesUpAfter45Seconds() {
    launch(); signIn("u1", "b1");
    LockedCallActivity call = Robolectric.buildActivity(LockedCallActivity.class,
      callIntent(LockedCallActivity.class, "c18b", System.currentTimeMillis() + 60_000)).setup().get();
    advance(44_000);
    assertFalse(texts(call).contains("Could not connect"));
    advance(1_500);
    assertTrue(texts(call).contains("Could not connect"));
  }
}
