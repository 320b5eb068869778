/* Stand-in for the WebRTC engine (io.github.webrtc-sdk:android), whose native code runs on Android devices only; it does no media work. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
  public static class KeyValuePair {
    public KeyValuePair(String key, String value) {}
  }
  public final List<KeyValuePair> mandatory = new ArrayList<>();
}
