/* Stand-in for the WebRTC engine (io.github.webrtc-sdk:android), whose native code runs on Android devices only; it does no media work. */
package org.webrtc;

public interface EglBase {
  interface Context {}
  static EglBase create() { Context context = new Context() {}; return new EglBase() {
    public Context getEglBaseContext() { return context; }
    public void release() {}
  }; }
  Context getEglBaseContext();
  void release();
}
