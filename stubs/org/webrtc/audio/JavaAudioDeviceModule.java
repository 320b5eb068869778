/* Stand-in for the WebRTC engine (io.github.webrtc-sdk:android), whose native code runs on Android devices only; it does no media work. */
package org.webrtc.audio;

import android.content.Context;

import java.nio.ByteBuffer;

public class JavaAudioDeviceModule implements AudioDeviceModule {
  public interface AudioBufferCallback {
    long onBuffer(ByteBuffer buffer, int audioFormat, int channelCount, int sampleRate, int bytesRead, long captureTimeNs);
  }

  public static class Builder {
    public Builder setSampleRate(int rate) { return this; }
    public Builder setUseStereoInput(boolean stereo) { return this; }
    public Builder setUseHardwareAcousticEchoCanceler(boolean use) { return this; }
    public Builder setUseHardwareNoiseSuppressor(boolean use) { return this; }
    /**
     * The callback is dropped here and never called, while the library calls it with captured
     * audio buffers.
     */
    public Builder setAudioBufferCallback(AudioBufferCallback callback) { return this; }
    public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
  }

  public static Builder builder(Context context) { return new Builder(); }
  public void setAudioRecordEnabled(boolean enabled) {}
  public void release() {}
}
