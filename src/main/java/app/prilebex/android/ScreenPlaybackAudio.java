/*
 * Records other apps' media, game and unknown-usage playback through a MediaProjection and serves
 * it as fixed-size 48 kHz stereo 16-bit PCM buffers. start must succeed before fill returns real
 * audio. fill blocks until a buffer is full, and when capture falls short it pads with silence and
 * waits out the rest of the buffer's duration. stop ends reading, and release frees the recorder.
 */
package app.prilebex.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.os.Process;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.LockSupport;

final class ScreenPlaybackAudio {
  private AudioRecord record;
  private volatile boolean stopped;
  private byte[] pcm;

  void start(Context context, MediaProjection projection) {
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
      throw new SecurityException("Audio permission is required for playback capture");
    AudioPlaybackCaptureConfiguration config = new AudioPlaybackCaptureConfiguration.Builder(projection)
      .addMatchingUsage(AudioAttributes.USAGE_MEDIA).addMatchingUsage(AudioAttributes.USAGE_GAME)
      .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN).excludeUid(Process.myUid()).build();
    int minimum = AudioRecord.getMinBufferSize(48_000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
    record = new AudioRecord.Builder().setAudioFormat(new AudioFormat.Builder()
      .setSampleRate(48_000).setChannelMask(AudioFormat.CHANNEL_IN_STEREO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
      .setBufferSizeInBytes(Math.max(minimum, 4_800 * 4)).setAudioPlaybackCaptureConfig(config).build();
    if (record.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException("Playback audio unavailable");
    record.startRecording();
  }

  long fill(ByteBuffer target, int encoding, int channels, int rate, int bytesPerFrame, long deadline) {
    long started = System.nanoTime();
    ((Buffer) target).clear();
    // The scratch array is reused across calls and reallocated only when the target capacity
    // changes.
    if (pcm == null || pcm.length != target.capacity()) pcm = new byte[target.capacity()];
    int read = 0;
    // Any other requested format gets a buffer of pure silence. A RuntimeException from read keeps
    // whatever bytes were already read.
    if (!stopped && record != null && encoding == AudioFormat.ENCODING_PCM_16BIT && channels == 2 && rate == 48_000) try {
      while (!stopped && read < pcm.length) {
        int count = record.read(pcm, read, pcm.length - read, AudioRecord.READ_BLOCKING);
        // A zero or negative count, whether an error code or nothing available, ends filling
        // early.
        if (count <= 0) break;
        read += count;
      }
    } catch (RuntimeException ignored) {}
    // Pad with silence when capture delivered less than a full buffer
    target.put(pcm, 0, read);
    while (target.hasRemaining()) target.put((byte) 0);
    ((Buffer) target).rewind();
    // A full buffer returns at once, because the blocking read already took real time. For
    // example, a 19,200-byte buffer lasts 100 ms, so if reading took 30 ms, the call parks for the
    // remaining 70 ms.
    if (read < pcm.length) {
      // Pace to real time: 48 kHz stereo 16-bit is 192000 bytes per second
      long duration = (long) target.capacity() * 1_000_000_000L / 192_000L;
      long delay = duration - (System.nanoTime() - started);
      if (delay > 0) LockSupport.parkNanos(delay);
    }
    // The return value is the completion time in System.nanoTime units.
    return System.nanoTime();
  }

  void stop() {
    // Setting stopped first makes fill's loop end after its current read and skip capture on later
    // calls.
    stopped = true;
    if (record != null) try { record.stop(); } catch (RuntimeException ignored) {}
  }

  void release() {
    // After release, record is null, so any later fill returns silence.
    if (record != null) { record.release(); record = null; }
  }
}
