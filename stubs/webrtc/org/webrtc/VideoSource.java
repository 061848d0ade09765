// Stand-in for WebRTC's VideoSource (native): keeps the format the publisher asks for and hands
// each captured frame to the sinks of its tracks.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
  final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
  volatile int width, height, fps;
  volatile long frames;

  private final CapturerObserver observer = new CapturerObserver() {
    @Override public void onCapturerStarted(boolean success) {}
    @Override public void onCapturerStopped() {}
    @Override public void onFrameCaptured(VideoFrame frame) {
      frames++;
      for (VideoSink sink : sinks) sink.onFrame(frame);
    }
  };

  public void adaptOutputFormat(int width, int height, int fps) {
    this.width = width;
    this.height = height;
    this.fps = fps;
  }

  public CapturerObserver getCapturerObserver() { return observer; }

  public void dispose() { sinks.clear(); }
}
