// Stand-in for WebRTC's SurfaceViewRenderer, which draws with EGL: a SurfaceView that takes the
// track's frames and keeps the size and count of what it was given.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  private volatile boolean initialized;
  private volatile int frameWidth, frameHeight;
  private volatile long frames;

  public SurfaceViewRenderer(Context context) { super(context); }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) { initialized = true; }

  public void setScalingType(RendererCommon.ScalingType scalingType) {}

  public void setEnableHardwareScaler(boolean enabled) {}

  public void release() { initialized = false; }

  @Override public void onFrame(VideoFrame frame) {
    if (!initialized) return;
    frameWidth = frame.getRotatedWidth();
    frameHeight = frame.getRotatedHeight();
    frames++;
  }
}
