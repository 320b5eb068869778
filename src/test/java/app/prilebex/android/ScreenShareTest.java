/*
 * Drives one screen-share session through the phone bridge, with every message carrying the
 * SESSION id. A start with no active voice call is refused. Once the page reports room r1 and
 * audio is granted, capture consent starts ScreenShareService, which sends an offer and
 * candidates, applies the page's candidate and answer, and stops on "stop".
 */
package app.prilebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.webrtc.SessionDescription;

/** Job 10: screen sharing from the page's "start" to "stop", through the WebRTC stand-in. */
public class ScreenShareTest extends AppTest {
  static final String SESSION = "share-0000000000000010";

  @Test public void pageSharesScreenUntilStop() throws Exception {
    MainActivity activity = launch().get();
    bridge("PrilebexPhoneBridge", "{\"id\":\"" + SESSION + "\",\"type\":\"start\"}");
    idle();
    // The first start gets an error asking to join a voice call, since no active local stream was
    // reported.
    assertTrue(sent("\"type\":\"error\"").get(0).contains("Join a voice call"));

    // From here, the page reports an active local stream in room r1, which lets a start go ahead.
    answer("localStream.active", "{\"active\":true,\"room\":\"r1\"}");
    shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
    bridge("PrilebexPhoneBridge", "{\"id\":\"" + SESSION + "\",\"type\":\"start\",\"audio\":true}");
    // The capture consent request uses code 104. A RESULT_OK reply leads to a service start, which
    // is then built and started by hand.
    org.robolectric.shadows.ShadowActivity.IntentForResult consentRequest = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(104, consentRequest.requestCode);
    Intent consent = consentRequest.intent;
    shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, new Intent());
    ServiceController<ScreenShareService> share = Robolectric.buildService(ScreenShareService.class,
      shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    // By the time the first candidate is sent, an offer with a video section has also been sent.
    await(() -> !sent("\"type\":\"candidate\"").isEmpty());
    assertTrue(sent("\"type\":\"offer\"").get(0).contains("m=video"));
    // The host has no playback capture, so phone audio falls back to video only with a warning.
    assertEquals(1, sent("Phone audio could not start").size());

    // The page's candidate is applied to the peer, and the answer becomes its remote description.
    String candidate = "{\"candidate\":\"candidate:2 1 udp 1 10.0.0.2 5000 typ host\",\"sdpMid\":\"0\",\"sdpMLineIndex\":0}";
    bridge("PrilebexPhoneBridge", "{\"id\":\"" + SESSION + "\",\"type\":\"candidate\",\"candidate\":" + candidate + "}");
    bridge("PrilebexPhoneBridge", "{\"id\":\"" + SESSION + "\",\"type\":\"answer\",\"sdp\":\"v=0\"}");
    await(() -> share.get().peer.remoteCandidates.size() == 1);
    assertEquals(SessionDescription.Type.ANSWER, share.get().peer.getRemoteDescription().type);

    bridge("PrilebexPhoneBridge", "{\"id\":\"" + SESSION + "\",\"type\":\"stop\"}");
    // "stop" stops the service. Destroying it sends one "stopped" event and clears
    // ScreenShareService.active.
    assertEquals(ScreenShareService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    share.destroy(); idle();
    assertEquals(1, sent("\"type\":\"stopped\"").size());
    assertNull(ScreenShareService.active);
  }
}
