package app.prilebex.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import app.prilebex.stubs.PrilebexServer;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Base of the app's tests: starts the app as Android does and plays the web client, which answers
 * the app's evaluateJavascript calls and posts bridge messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppTest.Feature.class, AppTest.Compat.class, AppTest.Page.class })
public abstract class AppTest {
  static final Map<String, WebViewCompat.WebMessageListener> bridges = new HashMap<>();
  static final List<Object[]> scripts = new ArrayList<>();
  static final List<Throwable> uncaught = new ArrayList<>();
  final android.app.Application app = RuntimeEnvironment.getApplication();
  PrilebexServer server;

  @Implements(WebViewFeature.class) public static class Feature {
    @Implementation public static boolean isFeatureSupported(String feature) { return true; }
  }
  @Implements(WebViewCompat.class) public static class Compat {
    @Implementation public static void addWebMessageListener(WebView view, String name, Set<String> rules, WebViewCompat.WebMessageListener listener) { bridges.put(name, listener); }
  }
  @Implements(WebView.class) public static class Page extends ShadowWebView {
    @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      super.evaluateJavascript(script, callback); synchronized (scripts) { scripts.add(new Object[] { script, callback }); }
    }
  }

  /** Each test starts as a new process would: no observers, crash handler, streams or calls. */
  @Before public void freshProcess() throws Exception {
    bridges.clear(); scripts.clear(); uncaught.clear();
    for (Class<?> type : new Class<?>[] { DeliveryDiagnostics.class, CrashDiagnostics.class }) {
      java.lang.reflect.Field flag = type.getDeclaredField(type == CrashDiagnostics.class ? "installed" : "observing");
      flag.setAccessible(true); flag.set(null, false);
    }
    for (String name : new String[] { "entries", "closed" }) {
      java.lang.reflect.Field calls = TelecomCalls.class.getDeclaredField(name); calls.setAccessible(true);
      Object value = calls.get(null); if (value instanceof Map) ((Map<?, ?>) value).clear(); else ((Set<?>) value).clear();
    }
    NativeCallStream.stop();
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { synchronized (uncaught) { uncaught.add(error); } });
    server = PrilebexServer.start();
  }

  @After public void stopServer() { NativeCallStream.stop(); server.stop(); }

  static ActivityController<MainActivity> launch() {
    Context app = RuntimeEnvironment.getApplication();
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    return Robolectric.buildActivity(MainActivity.class, launcher).setup();
  }

  /** Signs the page in: its session cookie, then its "sync" message with account and binding. */
  void signIn(String user, String binding) {
    android.webkit.CookieManager.getInstance().setCookie(MainActivity.HOME, server.signIn(user));
    bridge("PrilebexPushBridge", "{\"type\":\"sync\",\"user\":\"" + user + "\",\"binding\":\"" + binding + "\"}");
  }

  static void bridge(String name, String json) {
    MainActivity activity = MainActivity.current.get();
    bridges.get(name).onPostMessage(activity.web, new WebMessageCompat(json), Uri.parse(MainActivity.HOME), true, null);
  }

  /** The scripts sent to the page that contain the given text, oldest first. */
  static List<String> sent(String contains) {
    List<String> found = new ArrayList<>();
    synchronized (scripts) { for (Object[] s : scripts) if (((String) s[0]).contains(contains)) found.add((String) s[0]); }
    return found;
  }

  /** Answers the newest script containing the given text, as the page's evaluation would. */
  @SuppressWarnings("unchecked")
  static void answer(String contains, String json) {
    Object[] last = null;
    synchronized (scripts) { for (Object[] s : scripts) if (((String) s[0]).contains(contains)) last = s; }
    ((ValueCallback<String>) last[1]).onReceiveValue(json);
  }

  /** Delivers a push to PushService as the push service does. */
  void push(String... pairs) {
    android.os.Bundle data = new android.os.Bundle();
    for (int i = 0; i < pairs.length; i += 2) data.putString(pairs[i], pairs[i + 1]);
    Robolectric.buildService(PushService.class).create().get().onMessageReceived(new RemoteMessage(data));
    idle();
  }

  /** The app's posted notification with the given tag, or null. */
  android.app.Notification notification(String tag) {
    for (android.service.notification.StatusBarNotification n : app.getSystemService(android.app.NotificationManager.class).getActiveNotifications())
      if (tag.equals(n.getTag())) return n.getNotification();
    return null;
  }

  /** The next stop of the given service that the app asked Android for, or null. */
  Intent nextStopped(Class<?> service) {
    for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null;) if (i.getComponent().getClassName().equals(service.getName())) return i;
    return null;
  }

  /** The views of a type in a view tree, in drawing order. */
  static <T extends android.view.View> List<T> views(android.view.View root, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(root)) found.add(type.cast(root));
    if (root instanceof android.view.ViewGroup)
      for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) found.addAll(views(((android.view.ViewGroup) root).getChildAt(i), type));
    return found;
  }

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
  static void advance(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

  /** Runs the main looper until the condition holds, for work done on background threads. */
  static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) { Thread.sleep(25); idle(); }
    org.junit.Assert.assertTrue("condition not reached", condition.getAsBoolean());
  }
}
