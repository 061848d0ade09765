// Stand-in for WebRTC's VideoTrack (native): the sinks added here get the frames of its source.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
  final VideoSource source;

  VideoTrack(String id, VideoSource source) {
    super(id, VIDEO_TRACK_KIND);
    this.source = source;
  }

  public void addSink(VideoSink sink) { source.sinks.add(sink); }

  public void removeSink(VideoSink sink) { source.sinks.remove(sink); }
}
