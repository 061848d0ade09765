// Stand-in for WebRTC's EglBase on the Robolectric host, which has no EGL: a shared context
// object that the renderer, the texture helper and the encoder factory pass around.
package org.webrtc;

public interface EglBase {
  interface Context {
    long NO_CONTEXT = 0;

    long getNativeEglContext();
  }

  static EglBase create() {
    Context context = () -> Context.NO_CONTEXT;
    return new EglBase() {
      @Override public Context getEglBaseContext() { return context; }
      @Override public void release() {}
    };
  }

  Context getEglBaseContext();

  void release();
}
