/*
 * Shows a setup dialog that guides the user through three system settings needed for calls to ring
 * in the background: battery optimisation exemption, full-screen intent permission and
 * notifications. show builds the dialog once and stores it with its three buttons. refresh
 * rewrites the button labels from live permission checks, so it can be called again after the user
 * returns from Settings. Automatic prompts are throttled by the callSetupNextV2 time in
 * PushService.prefs, while manual calls skip both the readiness check and the throttle.
 */
package app.prilebex.android;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

final class CallSetup {
    private final MainActivity activity;

    /**
     * Non-null exactly while the dialog exists, because the dismiss listener clears it. show,
     * refresh and isShowing all depend on it, and the three buttons are assigned only together
     * with it.
     */
    private AlertDialog dialog;
    private Button battery;
    private Button fullScreen;
    private Button notifications;

    CallSetup(MainActivity activity) { this.activity = activity; }

    private boolean batteryReady() {
        return activity.getSystemService(PowerManager.class)
            .isIgnoringBatteryOptimizations(activity.getPackageName());
    }

    private boolean screenReady() {
        // Below API 34 there is no separate full-screen intent permission, so the short-circuit
        // counts it as granted and never calls canUseFullScreenIntent there.
        return Build.VERSION.SDK_INT < 34 || activity.getSystemService(NotificationManager.class)
            .canUseFullScreenIntent();
    }

    private boolean notificationsReady() {
        return activity.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    void show(boolean manual) {
        // Never prompts over a LockedCallActivity, on an activity that is not resumed or is
        // disposed, during an active call, or while a pushTarget is pending.
        if (activity instanceof LockedCallActivity || !activity.resumed || activity.disposed
            || activity.callActive || activity.pushTarget != null) return;
        // A second show while the dialog is open only updates the labels instead of stacking
        // another dialog.
        if (dialog != null) { refresh(); return; }
        if (!manual) {
            // Automatic prompts stop once everything is granted. A missing key reads 0, so the
            // first automatic check is never throttled; if the stored time is three days ahead,
            // nothing shows until it passes.
            if (batteryReady() && screenReady() && notificationsReady()) return;
            if (System.currentTimeMillis() < PushService.prefs(activity)
                .getLong("callSetupNextV2", 0)) return;
        }
        // Do not prompt again automatically for a week
        PushService.prefs(activity).edit()
            .putLong("callSetupNextV2", System.currentTimeMillis() + 7L * 24 * 60 * 60 * 1000)
            .apply();

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(24), dp(22), dp(24), dp(10));
        TextView title = text("Don't miss a call", 23);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setTextColor(CallIconButton.ACCENT);
        body.addView(title);
        body.addView(text("Let PRILEBEX ring when your phone is locked or the app is closed.", 16));
        // Buttons start with empty text because the refresh at the end of show fills in their
        // labels from the current state.
        battery = button(body, "", () -> open(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + activity.getPackageName()))));
        body.addView(text("In app settings, choose Battery → Unrestricted (or allow background usage).", 14));
        fullScreen = button(body, "", () -> {
            // The guard keeps this button inert below API 34, where this settings action does not
            // exist. refresh also disables it whenever screenReady is true.
            if (Build.VERSION.SDK_INT >= 34) open(new Intent(
                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:" + activity.getPackageName())));
        });
        body.addView(text("Full-screen alerts show Answer and Decline on your lock screen.", 14));
        notifications = button(body, "", () -> open(new Intent(
            Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())));

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        dialog = new AlertDialog.Builder(activity).setView(scroll)
            .setPositiveButton("Done", (d, w) -> {})
            .setNegativeButton("Later", (d, w) -> {}).create();
        // Clears the field on every dismissal, including the Done and Later buttons whose
        // listeners do nothing, so the next show builds a fresh dialog.
        dialog.setOnDismissListener(d -> dialog = null);
        dialog.show();
        // Styling comes after show because AlertDialog.getButton returns the buttons only once the
        // dialog has been shown.
        GradientDrawable radius = new GradientDrawable();
        radius.setColor(Color.rgb(25, 29, 17));
        radius.setCornerRadius(dp(24));
        dialog.getWindow().setBackgroundDrawable(radius);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(CallIconButton.ACCENT);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xffcccccc);
        refresh();
    }

    boolean isShowing() { return dialog != null; }

    void refresh() {
        if (dialog == null) return;
        battery.setText(batteryReady() ? "✓ Background battery access enabled"
            : "Set battery to Unrestricted");
        fullScreen.setText(screenReady() ? "✓ Full-screen call alerts enabled"
            : "Enable full-screen call alerts");
        // Once full-screen alerts are allowed there is nothing left to open, so this button is
        // disabled. The other two buttons stay clickable even when their setting is granted.
        fullScreen.setEnabled(!screenReady());
        notifications.setText(notificationsReady() ? "✓ Notifications enabled" : "Enable notifications");
    }

    void close() { if (dialog != null) dialog.dismiss(); }

    private void open(Intent intent) {
        // If the target settings screen is missing or refuses to open, a toast tells the user
        // where to change the setting by hand.
        try { activity.startActivity(intent); }
        catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(activity, "Open Settings → Apps → PRILEBEX to change this setting.",
                Toast.LENGTH_LONG).show();
        }
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds; for example, 24 dp at density 2.75 gives 66.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int size) {
        TextView v = new TextView(activity);
        v.setText(value);
        v.setTextSize(size);
        v.setTextColor(Color.rgb(229, 234, 213));
        v.setPadding(0, dp(6), 0, dp(12));
        return v;
    }

    /**
     * Adds the button to parent at full width with a 5 dp top margin, then returns it so refresh
     * can relabel it later.
     */
    private Button button(LinearLayout parent, String value, Runnable action) {
        Button b = new Button(activity);
        b.setText(value);
        b.setAllCaps(false);
        b.setTextSize(16);
        b.setTextColor(CallIconButton.ACCENT);
        b.setMinHeight(dp(52));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(5), 0, 0);
        parent.addView(b, lp);
        b.setOnClickListener(v -> action.run());
        return b;
    }
}
