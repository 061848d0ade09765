// Stand-in for WebRTC's SurfaceViewRenderer, which draws with EGL: a SurfaceView that takes the
// track's frames and draws nothing.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  public SurfaceViewRenderer(Context context) { super(context); }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {}

  public void setScalingType(RendererCommon.ScalingType scalingType) {}

  public void setEnableHardwareScaler(boolean enabled) {}

  public void release() {}

  @Override public void onFrame(VideoFrame frame) {}
}
