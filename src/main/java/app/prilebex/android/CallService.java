/*
 * Keeps a voice call in the foreground. Each start posts an ongoing call notification with
 * tap-to-return and Disconnect actions, enters foreground and starts audio routing. It also takes
 * a partial wake lock. A leave start asks the current MainActivity to leave voice and stops the
 * service; onDestroy releases audio, lock and foreground state.
 */
package app.prilebex.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public class CallService extends Service {

/**
 * Created once per instance and held for at most 6 × 60 × 60 × 1000 = 21,600,000 ms.
 */
PowerManager.WakeLock wake;

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
  // The Disconnect action lands here; leaveVoice is posted to the activity's UI thread.
  if (intent != null && "leave".equals(intent.getAction())) {
    MainActivity activity = MainActivity.current.get();
    if (activity != null) activity.runOnUiThread(activity::leaveVoice);
    stopSelf();
    return START_NOT_STICKY;
  }
  try {
    NotificationManager nm = getSystemService(NotificationManager.class);
    nm.createNotificationChannel(new NotificationChannel("voice", "Voice connection", NotificationManager.IMPORTANCE_LOW));
    MainActivity active = MainActivity.current.get();
    // Tapping reopens the locked-screen activity with its own intent when it is current, otherwise
    // MainActivity.
    Intent open = active instanceof LockedCallActivity
        ? new Intent(active.getIntent()).setClass(this, LockedCallActivity.class)
        : new Intent(this, MainActivity.class);
    PendingIntent tap = PendingIntent.getActivity(this, 0,
        open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent disconnect = PendingIntent.getService(this, 1, new Intent(this, CallService.class).setAction("leave"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification n = new Notification.Builder(this, "voice")
        .setSmallIcon(android.R.drawable.ic_btn_speak_now)
        .setContentTitle("PRILEBEX voice connected").setContentText("Tap to return to your call")
        .setContentIntent(tap).setOngoing(true).setCategory(Notification.CATEGORY_CALL)
        .addAction(new Notification.Action.Builder(null, "Disconnect", disconnect).build())
        .build();
    // The microphone type needs API 30; older devices start with the phone-call type only.
    if (Build.VERSION.SDK_INT >= 30)
      startForeground(69, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE |
          ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
    else startForeground(69, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
    CallAudioRoute.start(this);
    // Repeated starts reuse the held lock instead of acquiring another.
    if (wake == null) {
      wake = getSystemService(PowerManager.class)
          .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PRILEBEX:Voice");
      wake.acquire(6 * 60 * 60 * 1000L);
    }
    return START_NOT_STICKY;
  } catch (RuntimeException e) {
    CrashDiagnostics.record(this, "Voice foreground service failed: " + e);
    MainActivity active = MainActivity.current.get();
    if (active != null) active.voiceServiceFailed(e);
    stopSelf();
    return START_NOT_STICKY;
  }
}

@Override
public void onDestroy() {
  CallAudioRoute.stop();
  if (wake != null && wake.isHeld()) wake.release();
  stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy();
}
@Override public IBinder onBind(Intent i) { return null; }
/**
 * Removing the task stops the service, and onDestroy then releases audio and the lock.
 */
@Override public void onTaskRemoved(Intent r) { stopSelf(); super.onTaskRemoved(r); }
}
