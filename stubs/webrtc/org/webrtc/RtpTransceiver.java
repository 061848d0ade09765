// Stand-in for WebRTC's RtpTransceiver (native): its track, direction, sender and the codec
// preferences the offer is written from.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RtpTransceiver {
  public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }

  public static final class RtpTransceiverInit {
    final RtpTransceiverDirection direction;
    final List<String> streamIds;
    final List<RtpParameters.Encoding> sendEncodings;

    public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds, List<RtpParameters.Encoding> sendEncodings) {
      this.direction = direction;
      this.streamIds = new ArrayList<>(streamIds);
      this.sendEncodings = new ArrayList<>(sendEncodings);
    }
  }

  final MediaStreamTrack track;
  final RtpTransceiverInit init;
  final String mid;
  private final RtpSender sender;
  List<RtpCapabilities.CodecCapability> codecs = Collections.emptyList();

  RtpTransceiver(MediaStreamTrack track, RtpTransceiverInit init, String mid) {
    this.track = track;
    this.init = init;
    this.mid = mid;
    this.sender = new RtpSender(init.sendEncodings);
  }

  public RtpSender getSender() { return sender; }

  public String getMid() { return mid; }

  public MediaStreamTrack.MediaType getMediaType() {
    // Read from the track's kind, so a transceiver without a track throws here, while WebRTC asks
    // the native side.
    return MediaStreamTrack.VIDEO_TRACK_KIND.equals(track.kind())
        ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
  }

  /** Like the real one, refuses a list without a media codec. */
  public void setCodecPreferences(List<RtpCapabilities.CodecCapability> codecs) {
    boolean media = false;
    for (RtpCapabilities.CodecCapability c : codecs) {
      if (!PeerConnection.FEC_AND_RTX.contains(c.name.toLowerCase())) media = true;
    }
    // An empty list throws here too, whereas WebRTC takes it as clearing the preferences.
    if (!media) throw new IllegalArgumentException("no media codec in the preferences");
    this.codecs = new ArrayList<>(codecs);
  }
}
