/*
 * Handles an answer tap by checking the push intent and its expiry and reporting the answer to
 * TelecomCalls. It then forwards the same intent, marked as an answer, to the locked-screen or
 * main activity and closes itself.
 */
package app.prilebex.android;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;

public class CallAnswerActivity extends Activity {

@Override
public void onCreate(Bundle state) {
  super.onCreate(state);
  Intent intent = getIntent();
  if (!PushService.validTarget(this, intent) ||
    intent.getLongExtra("pushExpires", 0) <= System.currentTimeMillis()) { finish(); return; }
  TelecomCalls.answerRequested(intent.getStringExtra("pushId"));
  KeyguardManager keyguard = getSystemService(KeyguardManager.class);
  // A missing keyguard service counts as locked, so the locked-screen activity is chosen.
  boolean locked = keyguard == null || keyguard.isKeyguardLocked();
  startActivity(new Intent(intent).setClass(this, locked ? LockedCallActivity.class : MainActivity.class)
    .putExtra("pushAction", "answer").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
  finish();
}
}
