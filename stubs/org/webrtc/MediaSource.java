/* Stand-in for the WebRTC engine (io.github.webrtc-sdk:android), whose native code runs on Android devices only; it does no media work. */
package org.webrtc;

public class MediaSource {
  public void dispose() {}
}
