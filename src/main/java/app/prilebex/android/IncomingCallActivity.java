/*
 * Full-screen ringing screen for a push-delivered call, shown over the lock screen. onCreate
 * checks the launching intent through PushService and turns away calls that have expired or
 * already ended. It then builds the caller view with Decline and Answer buttons. Decline forwards
 * the intent as a broadcast to CallNotificationReceiver, Answer starts CallAnswerActivity, and
 * both then finish this screen. The screen also closes itself when the preferences record this
 * call id under "ended", or when the call's time runs out.
 */
package app.prilebex.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IncomingCallActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences preferences;
    private String callId;
    /**
     * Kept in a field because SharedPreferences holds change listeners only weakly; a listener
     * passed inline could be garbage-collected and stop firing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener =
        (prefs, key) -> { if ("ended".equals(key) && callId.equals(prefs.getString("ended", ""))) finish(); };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        Intent target = getIntent();
        if (!PushService.validTarget(this, target)) { finish(); return; }
        callId = target.getStringExtra("pushId");
        preferences = PushService.prefs(this);
        // pushExpires is an absolute millisecond time. A missing extra reads 0, which always gives
        // a negative remaining time and closes the screen.
        long remaining = target.getLongExtra("pushExpires", 0) - System.currentTimeMillis();
        // Also finishes when the call ended before this screen opened, since the listener
        // registered later sees only new changes.
        if (remaining <= 0 || callId.equals(preferences.getString("ended", ""))) { finish(); return; }
        PushService.diagnostic(this, callId, "incoming-screen");

        // Lets the activity appear above the keyguard, wake the display and keep it on while
        // ringing.
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(28), dp(48), dp(28), dp(48));
        root.setBackgroundColor(Color.rgb(19, 23, 11));
        root.addView(label("PRILEBEX", 18, CallIconButton.ACCENT));
        TextView caller = label(target.getStringExtra("pushCaller"), 32, 0xffffffff);
        caller.setTypeface(null, android.graphics.Typeface.BOLD);
        caller.setPadding(0, dp(48), 0, dp(12));
        root.addView(caller);
        root.addView(label("Incoming voice call", 18, 0xffcccccc));

        LinearLayout controls = new LinearLayout(this);
        controls.setGravity(Gravity.CENTER);
        controls.setPadding(0, dp(56), 0, 0);
        CallIconButton decline = new CallIconButton(this, "end", "Decline call");
        CallIconButton answer = new CallIconButton(this, "answer", "Answer call");
        for (CallIconButton control : new CallIconButton[] {decline, answer}) {
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(dp(80), dp(80));
            cp.setMargins(dp(22), 0, dp(22), 0);
            control.setLayoutParams(cp);
        }
        controls.addView(decline);
        controls.addView(answer);
        root.addView(controls);
        setContentView(root);

        decline.setOnClickListener(v -> {
            // Copying the launching intent carries all its push extras to the receiver, and the
            // action carries the call id.
            sendBroadcast(new Intent(target)
                .setClass(this, CallNotificationReceiver.class)
                .setAction("prilebex.decline." + callId));
            finish();
        });
        answer.setOnClickListener(v -> {
            // CLEAR_TOP with SINGLE_TOP reuses an existing CallAnswerActivity in the task instead
            // of stacking a new one, and pushAction marks the intent as an answer.
            startActivity(new Intent(target).setClass(this, CallAnswerActivity.class)
                .setAction("prilebex.answer." + callId)
                .putExtra("pushAction", "answer")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        });
        preferences.registerOnSharedPreferenceChangeListener(listener);
        // Close the ringing screen when the call expires, at most after 45 seconds
        handler.postDelayed(this::finish, Math.min(remaining, 45_000));
    }

    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView label(String text, int size, int color) {
        TextView v = new TextView(this);
        // A missing caller name falls back to a generic label.
        v.setText(text == null ? "PRILEBEX caller" : text);
        v.setTextColor(color);
        v.setTextSize(size);
        v.setGravity(Gravity.CENTER);
        return v;
    }
    @Override protected void onDestroy() {
        // Drops the pending timed finish so it does not fire after destruction.
        handler.removeCallbacksAndMessages(null);
        // preferences is still null when onCreate finished early, before the listener was
        // registered.
        if (preferences != null) preferences.unregisterOnSharedPreferenceChangeListener(listener);
        super.onDestroy();
    }
}
