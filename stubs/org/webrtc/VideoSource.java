/* Stand-in for the WebRTC engine (io.github.webrtc-sdk:android), whose native code runs on Android devices only; it does no media work. */
package org.webrtc;

public class VideoSource extends MediaSource {
  private final CapturerObserver observer = new CapturerObserver() {};
  public CapturerObserver getCapturerObserver() { return observer; }
}
