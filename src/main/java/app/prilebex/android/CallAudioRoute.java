/*
 * Forwards call audio requests to TelecomCalls; start and stabilize both re-run the route.
 */
package app.prilebex.android;

import android.content.Context;

final class CallAudioRoute {
  static void start(Context context) { TelecomCalls.route(); }
  static boolean speaker(Context context, boolean enabled) { return TelecomCalls.speaker(enabled); }
  static void stabilize() { TelecomCalls.route(); }
  static void stop() { TelecomCalls.mediaStopped(); }
}
