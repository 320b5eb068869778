/* Stand-in for the WebRTC engine (io.github.webrtc-sdk:android), whose native code runs on Android devices only; it does no media work. */
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
  public DefaultVideoEncoderFactory(EglBase.Context context, boolean intelVp8, boolean h264HighProfile) {}
}
