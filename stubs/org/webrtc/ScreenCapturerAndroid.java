/* Stand-in for the WebRTC engine (io.github.webrtc-sdk:android), whose native code runs on Android devices only; it does no media work. */
package org.webrtc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

/** Takes the MediaProjection from the consent result as the real capturer does; captures nothing. */
public class ScreenCapturerAndroid {
  private final Intent permission;
  private Context context;
  private MediaProjection projection;
  private boolean capturing;

  public ScreenCapturerAndroid(Intent permission, MediaProjection.Callback callback) { this.permission = permission; }

  public synchronized void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) { this.context = context; }

  public synchronized void startCapture(int width, int height, int framerate) {
    if (context == null) throw new IllegalStateException("Not initialized");
    projection = context.getSystemService(MediaProjectionManager.class).getMediaProjection(Activity.RESULT_OK, permission);
    capturing = true;
  }

  public synchronized void changeCaptureFormat(int width, int height, int framerate) {}
  public MediaProjection getMediaProjection() { return projection; }
  public synchronized void stopCapture() { capturing = false; if (projection != null) projection.stop(); }
  public synchronized void dispose() { stopCapture(); }
}
