package app.prilebex.android;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;

/**
 * Starts the app under Robolectric as Android does from the launcher and prints what it shows:
 * mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTest {
  @Test public void start() {
    MainActivity activity = launch().get();
    idle();
    System.out.println("PRILEBEX started: " + activity.getClass().getSimpleName());
    System.out.println("  loading:     " + shadowOf(activity.web).getLastLoadedUrl());
    System.out.println("  user agent:  " + activity.web.getSettings().getUserAgentString());
    System.out.println("  web view:    " + (activity.web.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
    System.out.println("  offline:     " + (activity.offline.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
    System.out.println("  page polled: " + sent("localStream.active").size() + " time(s) by callWatch");
  }
}
