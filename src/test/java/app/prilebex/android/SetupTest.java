/*
 * Checks two behaviours under Robolectric. First, the call-setup dialog's three buttons show the
 * battery, full-screen alert and notification states, and they change when the activity resumes.
 * Second, an uncaught error on another thread reaches stability.log, which must stay within 32768
 * bytes and keep the newest record.
 */
package app.prilebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.os.PowerManager;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 21 and 22: call setup and the crash log. */
public class SetupTest extends AppTest {
  /** Job 21: a manual call setup opens the dialog whose three buttons tell the live state. */
  @Test public void callSetupButtonsFollowLiveChecks() {
    ActivityController<MainActivity> main = launch();
    // The battery exemption is set before the dialog opens, so the first button should already
    // show the tick.
    shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    bridge("PrilebexPushBridge", "{\"type\":\"call-setup\"}");
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    List<Button> buttons = views(dialog.getWindow().getDecorView(), Button.class);
    assertEquals("✓ Background battery access enabled", buttons.get(0).getText().toString());
    assertEquals("Enable full-screen call alerts", buttons.get(1).getText().toString());
    assertTrue(buttons.get(1).isEnabled());
    assertEquals("✓ Notifications enabled", buttons.get(2).getText().toString());
    shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    // The same button objects are read after pause and resume, so the dialog is expected to update
    // its text in place rather than open a new dialog.
    main.pause().resume();
    assertEquals("Enable notifications", buttons.get(2).getText().toString());
  }

  /** Job 22: an uncaught background error lands in stability.log, which stays under 32 KB. */
  @Test public void uncaughtErrorsAreLoggedAndLogIsCapped() throws Exception {
    launch();
    Thread worker = new Thread(() -> { throw new IllegalStateException("worker failed"); }, "worker");
    // The uncaught handler runs on the dying worker thread, so join() makes sure the log is
    // written before it is read.
    worker.start(); worker.join();
    File log = new File(app.getFilesDir(), "stability.log");
    String text = Files.readString(log.toPath());
    assertTrue(text.contains("Uncaught worker") && text.contains("IllegalStateException: worker failed"));
    assertEquals(1, uncaught.size());
    // Each record is just over 1000 characters, so 40 of them come to about 40 KB, which is past
    // the 32768-byte cap and forces older text out.
    for (int i = 0; i < 40; i++) CrashDiagnostics.record(app, "x".repeat(1000) + " record " + i);
    assertTrue(log.length() <= 32768);
    assertTrue(Files.readString(log.toPath()).endsWith(" record 39\n"));
  }
}
