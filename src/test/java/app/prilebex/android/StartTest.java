/*
 * Checks that a launch loads HOME in a visible WebView with the app's user-agent suffix, hides the
 * offline view, and polls the page once on idle and once more after one second.
 */
package app.prilebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;

public class StartTest extends AppTest {
  /** Job 1: the launcher intent opens the full-screen WebView on HOME with callWatch polling. */
  @Test public void launcherLoadsHomeWithAppUserAgent() {
    MainActivity activity = launch().get();
    assertEquals(MainActivity.HOME, shadowOf(activity.web).getLastLoadedUrl());
    assertTrue(activity.web.getSettings().getUserAgentString().endsWith(" PRILEBEXAndroid/0.1.30"));
    assertEquals(View.GONE, activity.offline.getVisibility());
    assertEquals(View.VISIBLE, activity.web.getVisibility());
    idle();
    assertEquals(1, sent("localStream.active").size());
    advance(1000);
    assertEquals(2, sent("localStream.active").size());
  }
}
