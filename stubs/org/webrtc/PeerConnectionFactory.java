/* Stand-in for the WebRTC engine (io.github.webrtc-sdk:android), whose native code runs on Android devices only; it does no media work. */
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
  private static boolean initialized;
  private boolean disposed;

  public static class InitializationOptions {
    public static class Builder {
      public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
    }
    public static Builder builder(Context context) { return new Builder(); }
  }

  public static class Builder {
    /**
     * This stub ignores the arguments of these setters, while the library's builder hands the
     * audio module and codec factories to the factory it creates.
     */
    public Builder setAudioDeviceModule(AudioDeviceModule module) { return this; }
    public Builder setVideoEncoderFactory(VideoEncoderFactory factory) { return this; }
    public Builder setVideoDecoderFactory(VideoDecoderFactory factory) { return this; }
    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
      return new PeerConnectionFactory();
    }
  }

  public static synchronized void initialize(InitializationOptions options) { initialized = true; }
  public static Builder builder() { return new Builder(); }

  private void check() { if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed"); }
  public VideoSource createVideoSource(boolean screencast) { check(); return new VideoSource(); }
  public VideoTrack createVideoTrack(String id, VideoSource source) { check(); return new VideoTrack(id); }
  public AudioSource createAudioSource(MediaConstraints constraints) { check(); return new AudioSource(); }
  public AudioTrack createAudioTrack(String id, AudioSource source) { check(); return new AudioTrack(id); }
  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
    check(); return new PeerConnection(observer);
  }
  public void dispose() { disposed = true; }
}
