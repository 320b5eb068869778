package app.prilebex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.Map;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 7: what the WebView's clients do with the page's loads, links, media and files. */
public class PageTest extends AppTest {
  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
  static WebViewClient client(MainActivity a) { return shadowOf(a.web).getWebViewClient(); }
  static WebChromeClient chrome(MainActivity a) { return shadowOf(a.web).getWebChromeClient(); }

  /** The page's camera or microphone request; remembers what was granted. */
  static class Media extends PermissionRequest {
    final String[] resources; String[] granted; boolean denied;
    Media(String... resources) { this.resources = resources; }
    public Uri getOrigin() { return Uri.parse(MainActivity.HOME + "/"); }
    public String[] getResources() { return resources; }
    public void grant(String[] resources) { granted = resources; }
    public void deny() { denied = true; }
  }

  /** Job 2: a failed main-frame load shows the offline screen until "Try again" reloads HOME. */
  @Test public void failedLoadShowsOfflineScreenAndRetryReloadsHome() {
    MainActivity a = launch().get();
    WebViewClient client = client(a);
    client.onReceivedError(a.web, request(MainActivity.HOME + "/img.png", false), null);
    assertEquals(View.GONE, a.offline.getVisibility());
    a.web.loadUrl(MainActivity.HOME + "/channels");
    client.onReceivedError(a.web, request(MainActivity.HOME + "/channels", true), null);
    client.onPageFinished(a.web, MainActivity.HOME + "/channels");
    assertEquals(View.VISIBLE, a.offline.getVisibility());
    assertEquals(View.GONE, a.web.getVisibility());
    assertNotNull(nextStopped(CallService.class));
    views(a.offline, Button.class).get(0).performClick();
    assertEquals(MainActivity.HOME, shadowOf(a.web).getLastLoadedUrl());
    client.onPageStarted(a.web, MainActivity.HOME, null);
    client.onPageFinished(a.web, MainActivity.HOME);
    assertEquals(View.GONE, a.offline.getVisibility());

    client.onReceivedHttpError(a.web, request(MainActivity.HOME, true), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
    assertEquals(View.GONE, a.offline.getVisibility());
    client.onReceivedHttpError(a.web, request(MainActivity.HOME, true), new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
    assertEquals(View.VISIBLE, a.offline.getVisibility());
    boolean[] cancelled = { false };
    client.onPageStarted(a.web, MainActivity.HOME, null);
    client.onReceivedSslError(a.web, new SslErrorHandler() { public void cancel() { cancelled[0] = true; } }, (SslError) null);
    assertTrue(cancelled[0]);
    assertEquals(View.VISIBLE, a.offline.getVisibility());
  }

  /** Job 3: trusted links stay, a popup to HOME loads in the main view, others leave the app. */
  @Test public void linksAreRoutedByTrust() {
    MainActivity a = launch().get();
    assertFalse(client(a).shouldOverrideUrlLoading(a.web, request(MainActivity.HOME + "/invite/x", true)));
    assertTrue(client(a).shouldOverrideUrlLoading(a.web, request("https://docs.example/guide", true)));
    Intent browser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://docs.example/guide", browser.getDataString());

    Message popup = Message.obtain(new Handler(Looper.getMainLooper()));
    popup.obj = a.web.new WebViewTransport();
    assertTrue(chrome(a).onCreateWindow(a.web, false, true, popup));
    WebView window = ((WebView.WebViewTransport) popup.obj).getWebView();
    shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, request(MainActivity.HOME + "/invite/y", true));
    assertEquals(MainActivity.HOME + "/invite/y", shadowOf(a.web).getLastLoadedUrl());
    assertFalse(chrome(a).onCreateWindow(a.web, false, false, Message.obtain()));

    assertTrue(client(a).shouldOverrideUrlLoading(a.web, request("steam://run/1", true)));
    assertEquals("This link needs the desktop app", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(a).getNextStartedActivity());
  }

  /** Job 4: only media whose Android permission is held is granted, after asking with code 102. */
  @Test public void mediaRequestsFollowAndroidPermissions() {
    ActivityController<MainActivity> controller = launch(); MainActivity a = controller.get();
    Media both = new Media(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    chrome(a).onPermissionRequest(both); idle();
    assertEquals(102, shadowOf(a).getLastRequestedPermission().requestCode);
    assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA }, shadowOf(a).getLastRequestedPermission().requestedPermissions);
    controller.pause(); // the system dialog pauses the activity; its result comes before onResume
    shadowOf(a).grantPermissions(Manifest.permission.RECORD_AUDIO);
    a.onRequestPermissionsResult(102, new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA }, new int[] { 0, -1 });
    controller.resume(); idle();
    assertArrayEquals(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE }, both.granted);

    Media mic = new Media(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome(a).onPermissionRequest(mic); idle();
    assertArrayEquals(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE }, mic.granted);

    controller.pause();
    Media paused = new Media(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome(a).onPermissionRequest(paused); idle();
    assertTrue(paused.denied);
  }

  /** Job 5: the picker's content URIs go back to the page; a cancelled pick answers null. */
  @Test public void fileChooserHandsBackPickedContent() {
    MainActivity a = launch().get();
    Uri[][] answer = new Uri[1][];
    boolean[] answered = { false };
    ValueCallback<Uri[]> callback = uris -> { answer[0] = uris; answered[0] = true; };
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN_MULTIPLE; }
      public String[] getAcceptTypes() { return new String[] { "image/*" }; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return null; }
    };
    assertTrue(chrome(a).onShowFileChooser(a.web, callback, params));
    org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(101, pick.requestCode);
    Intent picker = pick.intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    ClipData picked = ClipData.newRawUri("", Uri.parse("content://docs/1"));
    picked.addItem(new ClipData.Item(Uri.parse("file:///sdcard/2")));
    picked.addItem(new ClipData.Item(Uri.parse("content://docs/3")));
    Intent result = new Intent(); result.setClipData(picked);
    shadowOf(a).receiveResult(picker, Activity.RESULT_OK, result);
    assertArrayEquals(new Uri[] { Uri.parse("content://docs/1"), Uri.parse("content://docs/3") }, answer[0]);

    answered[0] = false;
    chrome(a).onShowFileChooser(a.web, callback, params);
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertTrue(answered[0]);
    assertNull(answer[0]);
  }

  /** Job 6: a trusted download goes to DownloadManager with the session cookie and a file name. */
  @Test public void trustedDownloadIsEnqueuedWithSession() {
    MainActivity a = launch().get();
    CookieManager.getInstance().setCookie(MainActivity.HOME, "session=abc");
    shadowOf(a.web).getDownloadListener().onDownloadStart(MainActivity.HOME + "/files/report.pdf", "ua", null, "application/pdf", 10);
    DownloadManager downloads = a.getSystemService(DownloadManager.class);
    ShadowDownloadManager.ShadowRequest request = org.robolectric.shadow.api.Shadow.extract(shadowOf(downloads).getRequest(0));
    assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
    assertEquals("report.pdf", request.getTitle().toString());
    assertEquals(MainActivity.HOME + "/files/report.pdf", request.getUri().toString());
  }

  /** Job 7: a fullscreen view covers the page; back leaves it, then asks the page, then goes back. */
  @Test public void fullscreenAndBack() {
    MainActivity a = launch().get();
    View video = new View(a);
    boolean[] hidden = { false };
    chrome(a).onShowCustomView(video, () -> hidden[0] = true);
    assertEquals(a.root, video.getParent());
    assertEquals(View.GONE, a.web.getVisibility());
    a.onBackPressed();
    assertTrue(hidden[0]);
    assertNull(video.getParent());
    assertEquals(View.VISIBLE, a.web.getVisibility());

    a.onBackPressed();
    answer("dialog[open]", "true");
    assertFalse(shadowOf(a).isTaskMovedToBack());
    a.onBackPressed();
    answer("dialog[open]", "false");
    assertTrue(shadowOf(a).isTaskMovedToBack());
  }
}
