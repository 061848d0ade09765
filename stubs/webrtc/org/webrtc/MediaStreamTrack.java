// Stand-in for WebRTC's MediaStreamTrack (native): an id and a kind.
package org.webrtc;

public class MediaStreamTrack {
  public static final String VIDEO_TRACK_KIND = "video";

  public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

  private final String id;
  private final String kind;

  MediaStreamTrack(String id, String kind) { this.id = id; this.kind = kind; }

  public String id() { return id; }

  public String kind() { return kind; }

  public void dispose() {}
}
