/*
 * Chooses an in-app call alert only when the app is resumed, interactive, unlocked, focused and
 * not failed.
 */
package app.prilebex.android;

final class CallAlertPolicy {

static boolean useInAppAlert(boolean resumed,
                             boolean interactive,
                             boolean locked,
                             boolean focused,
                             boolean failed) {
  return resumed && interactive && !locked
      && focused && !failed;
}
}
