/*
 * Checks the rules that the app's flows depend on, mostly by calling static methods with fixed
 * inputs. These cover release version order, audio route choice, the call lifecycle's end
 * handling, the in-app alert conditions, screen-share scaling, the trusted home origin and which
 * shortcut links open in a browser. Only the shortcut test launches MainActivity. It registers
 * fake resolutions, built by browser, on the shadow package manager so that ShortcutLinks has apps
 * to pick from.
 */
package app.prilebex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import app.prilebex.android.TelecomCallLifecycle.Phase;
import app.prilebex.android.TelecomRoutePolicy.Route;

import java.util.EnumSet;

import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest extends AppTest {
  /**
   * Parts compare as numbers, so 1.10.0 beats 1.9.3 because 10 > 9. An equal or lower version is
   * not newer. A two-part version and one with a suffix are refused even when they look higher.
   */
  @Test public void releasesCompareAsStrictNumericVersions() {
    assertTrue(AppUpdates.newer("1.10.0", "1.9.3"));
    assertTrue(AppUpdates.newer("0.1.31", "0.1.30"));
    assertFalse(AppUpdates.newer("0.1.30", "0.1.30"));
    assertFalse(AppUpdates.newer("0.1.29", "0.1.30"));
    assertFalse(AppUpdates.newer("0.2", "0.1.30"));
    assertFalse(AppUpdates.newer("0.1.31-beta", "0.1.30"));
  }

  /**
   * EARPIECE and SPEAKER follow the speaker flag. In the three-argument form, a null second
   * argument lets the third choose SPEAKER, while false keeps EARPIECE. Bluetooth wins over wired
   * and speaker, wired wins over the earpiece, a speaker request falls back to EARPIECE when no
   * speaker is offered, and a set with only OTHER gives null.
   */
  @Test public void routesPreferHeadsetsThenThePhone() {
    EnumSet<Route> phone = EnumSet.of(Route.EARPIECE, Route.SPEAKER);
    assertEquals(Route.EARPIECE, TelecomRoutePolicy.choose(phone, false));
    assertEquals(Route.SPEAKER, TelecomRoutePolicy.choose(phone, true));
    assertEquals(Route.SPEAKER, TelecomRoutePolicy.choose(phone, null, true));
    assertEquals(Route.EARPIECE, TelecomRoutePolicy.choose(phone, false, true));
    assertEquals(Route.BLUETOOTH, TelecomRoutePolicy.choose(EnumSet.of(Route.BLUETOOTH, Route.WIRED, Route.SPEAKER), null, true));
    assertEquals(Route.WIRED, TelecomRoutePolicy.choose(EnumSet.of(Route.WIRED, Route.EARPIECE), false));
    assertEquals(Route.EARPIECE, TelecomRoutePolicy.choose(EnumSet.of(Route.EARPIECE), true));
    assertNull(TelecomRoutePolicy.choose(EnumSet.of(Route.OTHER), true));
  }

  /**
   * After end(), answer, accepted and media leave the phase at ENDED. A later "answered" signal
   * still reports an end, and live() is false.
   */
  @Test public void endedCallsStayEnded() {
    TelecomCallLifecycle call = new TelecomCallLifecycle(true);
    call.end(); call.answer(); call.accepted(); call.media();
    assertEquals(Phase.ENDED, call.phase);
    assertTrue(call.signalEnd("answered"));
    assertFalse(call.live());
  }

  /**
   * "answered" ends only an incoming call that is still ringing. After answer() the phase stays
   * CONNECTING, an outgoing call ignores it, and after media and accepted the phase stays ACTIVE.
   * "declined" still ends the active call.
   */
  @Test public void answeredElsewhereEndsOnlyAnUnansweredRingingIncomingCall() {
    TelecomCallLifecycle ringing = new TelecomCallLifecycle(true);
    assertTrue(ringing.signalEnd("answered"));
    TelecomCallLifecycle answered = new TelecomCallLifecycle(true);
    answered.answer();
    assertFalse(answered.signalEnd("answered"));
    assertEquals(Phase.CONNECTING, answered.phase);
    TelecomCallLifecycle outgoing = new TelecomCallLifecycle(false);
    assertFalse(outgoing.signalEnd("answered"));
    TelecomCallLifecycle active = new TelecomCallLifecycle(true);
    active.media(); active.accepted();
    assertFalse(active.signalEnd("answered"));
    assertEquals(Phase.ACTIVE, active.phase);
    assertTrue(active.signalEnd("declined"));
    // ownsMedia is false for empty channels or a false flag, and true for matching channels with
    // the flag set.
    assertFalse(TelecomCallLifecycle.ownsMedia("", "", true));
    assertFalse(TelecomCallLifecycle.ownsMedia("dm:a:b", "dm:a:b", false));
    assertTrue(TelecomCallLifecycle.ownsMedia("dm:a:b", "dm:a:b", true));
  }

  /**
   * The first argument set is the only one shown to allow the in-app alert. Flipping any single
   * one of its five values refuses it.
   */
  @Test public void inAppAlertNeedsEveryCondition() {
    assertTrue(CallAlertPolicy.useInAppAlert(true, true, false, true, false));
    assertFalse(CallAlertPolicy.useInAppAlert(false, true, false, true, false));
    assertFalse(CallAlertPolicy.useInAppAlert(true, false, false, true, false));
    assertFalse(CallAlertPolicy.useInAppAlert(true, true, true, true, false));
    assertFalse(CallAlertPolicy.useInAppAlert(true, true, false, false, false));
    assertFalse(CallAlertPolicy.useInAppAlert(true, true, false, true, true));
  }

  /**
   * 2400 is scaled to 1280 and 1080 by the same 1280/2400 factor, giving 576. 2560x1440 halves to
   * 1280x720. The odd side 1001 drops to 1000 unscaled, and in 3x1 the side of 1 is raised to 2.
   */
  @Test public void screenSizeScalesDownToEvenSides() {
    assertArrayEquals(new int[] { 576, 1280 }, ScreenShareService.dimensions(1080, 2400));
    assertArrayEquals(new int[] { 1280, 720 }, ScreenShareService.dimensions(2560, 1440));
    assertArrayEquals(new int[] { 1000, 700 }, ScreenShareService.dimensions(1001, 700));
    assertArrayEquals(new int[] { 2, 2 }, ScreenShareService.dimensions(3, 1));
  }

  /**
   * An explicit default port with a path and query still matches the home origin. Plain http,
   * another port, user info, the home host as a prefix of a longer host, the home host only in the
   * query, and null are all refused.
   */
  @Test public void onlyTheHomeOriginIsTrusted() {
    assertTrue(MainActivity.trusted(MainActivity.HOME));
    assertTrue(MainActivity.trusted("https://server.example:443/channels?x=1"));
    assertFalse(MainActivity.trusted("http://server.example/"));
    assertFalse(MainActivity.trusted("https://server.example:8443/"));
    assertFalse(MainActivity.trusted("https://user@server.example/"));
    assertFalse(MainActivity.trusted("https://server.example.evil.test/"));
    assertFalse(MainActivity.trusted("https://evil.test/?server.example"));
    assertFalse(MainActivity.trusted(null));
  }

  @Test public void shortcutLinksOpenOnlyBareSiteHomesInABrowser() {
    MainActivity a = launch().get();
    assertFalse(ShortcutLinks.open(a, Uri.parse("https://www.youtube.com/watch?v=1")));
    assertFalse(ShortcutLinks.open(a, Uri.parse("https://www.youtube.com/feed")));
    assertFalse(ShortcutLinks.open(a, Uri.parse("https://www.youtube.com/#top")));
    assertFalse(ShortcutLinks.open(a, Uri.parse("http://www.youtube.com/")));
    assertFalse(ShortcutLinks.open(a, Uri.parse("https://www.youtube.com:443/")));
    assertFalse(ShortcutLinks.open(a, Uri.parse("https://youtube.com/")));
    a.external(Uri.parse("https://www.reddit.com/"));
    assertEquals("No browser is available", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

    // Both resolutions answer a browsable view of an unrelated host. The app that claims the
    // site's host is passed over, and the generic browser package opens the exact link.
    Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.invalid/")).addCategory(Intent.CATEGORY_BROWSABLE);
    shadowOf(a.getPackageManager()).addResolveInfoForIntent(probe, browser("org.site.app", "www.reddit.com"));
    shadowOf(a.getPackageManager()).addResolveInfoForIntent(probe, browser("org.browser", null));
    assertTrue(ShortcutLinks.open(a, Uri.parse("https://www.reddit.com/")));
    Intent opened = shadowOf(a).getNextStartedActivity();
    assertEquals("org.browser", opened.getPackage());
    assertEquals("https://www.reddit.com/", opened.getDataString());
  }

  /**
   * Builds a resolution for pkg's ".Browser" activity with a VIEW filter. A non-null host adds a
   * data authority without a port, so the entry claims that host.
   */
  static ResolveInfo browser(String pkg, String host) {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo(); info.activityInfo.packageName = pkg; info.activityInfo.name = pkg + ".Browser";
    info.filter = new IntentFilter(Intent.ACTION_VIEW);
    if (host != null) info.filter.addDataAuthority(host, null);
    return info;
  }
}
