// Stand-in for WebRTC's PeerConnection, whose engine is native and can't load on the Robolectric
// host. It writes an SDP offer from its transceivers and their codecs, takes an answer that
// matches it, then reports CONNECTED, and gives stats from what the publisher configured and the
// time that has passed since. No media is sent.
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PeerConnection {
  static final List<String> FEC_AND_RTX = Arrays.asList("rtx", "red", "ulpfec", "flexfec-03");

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }
  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
  public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
  public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }
  public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
  public enum TcpCandidatePolicy { ENABLED, DISABLED }
  public enum CandidateNetworkPolicy { ALL, LOW_COST }

  public static class IceServer {
    public final List<String> urls;

    private IceServer(List<String> urls) { this.urls = urls; }

    public static Builder builder(String uri) { return new Builder(uri); }

    public static class Builder {
      private final String uri;

      Builder(String uri) { this.uri = uri; }

      public IceServer createIceServer() { return new IceServer(Arrays.asList(uri)); }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
    public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
    public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
    public CandidateNetworkPolicy candidateNetworkPolicy = CandidateNetworkPolicy.ALL;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
    public int iceCandidatePoolSize;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

    public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);
    void onIceConnectionChange(IceConnectionState newState);
    void onIceConnectionReceivingChange(boolean receiving);
    void onIceGatheringChange(IceGatheringState newState);
    void onIceCandidate(IceCandidate candidate);
    void onIceCandidatesRemoved(IceCandidate[] candidates);
    void onAddStream(MediaStream stream);
    void onRemoveStream(MediaStream stream);
    void onDataChannel(DataChannel dataChannel);
    void onRenegotiationNeeded();
    default void onConnectionChange(PeerConnectionState newState) {}
    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
  }

  private static final SecureRandom RANDOM = new SecureRandom();

  private final RTCConfiguration config;
  private final Observer observer;
  private final PeerConnectionFactory factory;
  private final List<RtpTransceiver> transceivers = new ArrayList<>();
  private final Map<String, String> payloadTypes = new HashMap<>(); // "mid:pt" -> codec name
  private volatile SessionDescription localDescription;
  private volatile SessionDescription remoteDescription;
  private volatile PeerConnectionState state = PeerConnectionState.NEW;
  private volatile IceGatheringState gathering = IceGatheringState.NEW;
  private volatile long connectedAtNs;
  private volatile Integer currentBitrateBps;

  PeerConnection(RTCConfiguration config, Observer observer, PeerConnectionFactory factory) {
    this.config = config;
    this.observer = observer;
    this.factory = factory;
  }

  public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
    // The mid is the transceiver's index and is set as soon as it is added, while WebRTC gives a
    // transceiver a mid only once negotiation assigns one.
    RtpTransceiver t = new RtpTransceiver(track, init, String.valueOf(transceivers.size()));
    t.codecs = factory.getRtpSenderCapabilities(t.getMediaType()).codecs;
    transceivers.add(t);
    return t;
  }

  /** One m= section a transceiver, with its preferred codecs in order; rtx follows each media codec. */
  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    // Calls the observer at once on the caller's thread, while WebRTC delivers onCreateSuccess or
    // onCreateFailure later on its signaling thread.
    if (transceivers.isEmpty()) { sdpObserver.onCreateFailure("no transceivers"); return; }
    String ufrag = randomText(4), pwd = randomText(22);
    StringBuilder fingerprint = new StringBuilder();
    // The fingerprint is random bytes, while WebRTC takes it from the DTLS certificate of the
    // connection.
    for (int i = 0; i < 32; i++) fingerprint.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
    StringBuilder mids = new StringBuilder();
    for (RtpTransceiver t : transceivers) mids.append(' ').append(t.mid);
    StringBuilder sdp = new StringBuilder()
        .append("v=0\r\n")
        .append("o=- ").append(Math.abs(RANDOM.nextLong())).append(" 2 IN IP4 127.0.0.1\r\n")
        .append("s=-\r\nt=0 0\r\n")
        .append(config.bundlePolicy == BundlePolicy.MAXBUNDLE ? "a=group:BUNDLE" + mids + "\r\n" : "")
        .append("a=msid-semantic: WMS\r\n");
    payloadTypes.clear();
    for (RtpTransceiver t : transceivers) {
      int pt = 96;
      StringBuilder pts = new StringBuilder(), attrs = new StringBuilder();
      for (RtpCapabilities.CodecCapability c : t.codecs) {
        if (c.name.equalsIgnoreCase("rtx")) continue;
        int mediaPt = pt++;
        pts.append(' ').append(mediaPt);
        payloadTypes.put(t.mid + ":" + mediaPt, c.name);
        attrs.append("a=rtpmap:").append(mediaPt).append(' ').append(c.name).append('/').append(c.clockRate).append("\r\n");
        if (FEC_AND_RTX.contains(c.name.toLowerCase())) continue;
        attrs.append("a=rtcp-fb:").append(mediaPt).append(" nack\r\n")
            .append("a=rtcp-fb:").append(mediaPt).append(" nack pli\r\n");
        if (!c.parameters.isEmpty()) attrs.append("a=fmtp:").append(mediaPt).append(' ').append(fmtp(c.parameters)).append("\r\n");
        for (RtpCapabilities.CodecCapability rtx : t.codecs) {
          if (!rtx.name.equalsIgnoreCase("rtx")) continue;
          int rtxPt = pt++;
          pts.append(' ').append(rtxPt);
          payloadTypes.put(t.mid + ":" + rtxPt, "rtx");
          attrs.append("a=rtpmap:").append(rtxPt).append(" rtx/90000\r\n")
              .append("a=fmtp:").append(rtxPt).append(" apt=").append(mediaPt).append("\r\n");
        }
      }
      String streams = String.join(" ", t.init.streamIds);
      sdp.append("m=").append(t.track.kind()).append(" 9 UDP/TLS/RTP/SAVPF").append(pts).append("\r\n")
          .append("c=IN IP4 127.0.0.1\r\n")
          .append("a=candidate:1 1 udp 2122260223 127.0.0.1 ").append(9000 + RANDOM.nextInt(1000)).append(" typ host\r\n")
          .append("a=end-of-candidates\r\n")
          .append("a=ice-ufrag:").append(ufrag).append("\r\n")
          .append("a=ice-pwd:").append(pwd).append("\r\n")
          .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
          .append("a=setup:actpass\r\n")
          .append("a=mid:").append(t.mid).append("\r\n")
          .append("a=").append(direction(t.init.direction)).append("\r\n")
          .append("a=msid:").append(streams.isEmpty() ? "-" : streams).append(' ').append(t.track.id()).append("\r\n")
          .append(config.rtcpMuxPolicy == RtcpMuxPolicy.REQUIRE ? "a=rtcp-mux\r\n" : "")
          .append("a=rtcp-rsize\r\n")
          .append(attrs);
    }
    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
    localDescription = description;
    // The offer carries its one host candidate, so gathering is complete at once.
    gathering = IceGatheringState.COMPLETE;
    // Only COMPLETE is reported and onIceCandidate is never called, while WebRTC reports GATHERING
    // first and hands each candidate it gathers to onIceCandidate.
    observer.onIceGatheringChange(gathering);
    sdpObserver.onSetSuccess();
  }

  /**
   * Takes an answer whose m= sections match the offer's mids, each with ICE credentials, a
   * fingerprint and a payload type the offer listed; the peer then reports CONNECTED.
   */
  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
    String error = checkAnswer(description);
    if (error != null) { sdpObserver.onSetFailure(error); return; }
    remoteDescription = description;
    sdpObserver.onSetSuccess();
    // Both states are set before this method returns, and onIceConnectionChange and
    // onSignalingChange never fire, while WebRTC reaches CONNECTED only after ICE and DTLS succeed
    // with the remote peer.
    setState(PeerConnectionState.CONNECTING);
    connectedAtNs = System.nanoTime();
    setState(PeerConnectionState.CONNECTED);
  }

  private String checkAnswer(SessionDescription d) {
    if (localDescription == null) return "no local description";
    if (d.type != SessionDescription.Type.ANSWER) return "not an answer";
    String[] sections = d.description.split("\r\nm=");
    if (!sections[0].startsWith("v=0")) return "SDP must start with v=0";
    if (sections.length - 1 != transceivers.size()) return "the answer has " + (sections.length - 1) + " m= sections, the offer " + transceivers.size();
    for (int i = 1; i < sections.length; i++) {
      String s = sections[i], mid = value(s, "a=mid:");
      if (mid == null || !mid.equals(transceivers.get(i - 1).mid)) return "m= section " + i + " has the wrong mid";
      if (value(s, "a=ice-ufrag:") == null || value(s, "a=ice-pwd:") == null) return "no ICE credentials";
      if (value(s, "a=fingerprint:") == null) return "no DTLS fingerprint";
      String[] mline = s.split("\r\n")[0].split(" ");
      boolean known = false;
      for (int j = 3; j < mline.length; j++) known |= payloadTypes.containsKey(mid + ":" + mline[j].trim());
      if (!known) return "no payload type of the offer in the answer";
    }
    return null;
  }

  public SessionDescription getLocalDescription() { return localDescription; }

  public SessionDescription getRemoteDescription() { return remoteDescription; }

  public IceGatheringState iceGatheringState() { return gathering; }

  public PeerConnectionState connectionState() { return state; }

  public boolean setBitrate(Integer min, Integer current, Integer max) {
    // Keeps only the current value, ignores min and max, and always returns true, while WebRTC
    // hands all three to its bandwidth estimation and reports whether that succeeded; here the
    // value only drives bytesSent in getStats.
    currentBitrateBps = current;
    return true;
  }

  /**
   * Outbound video at the source's format and the sender's bitrate cap over the time connected,
   * the nominated local UDP candidate, and no loss (the stand-in loses nothing).
   */
  public void getStats(RTCStatsCollectorCallback callback) {
    long nowUs = System.currentTimeMillis() * 1000;
    Map<String, RTCStats> stats = new HashMap<>();
    if (state == PeerConnectionState.CONNECTED) {
      for (RtpTransceiver t : transceivers) {
        if (!(t.track instanceof VideoTrack)) continue;
        VideoSource source = ((VideoTrack) t.track).source;
        Integer cap = null;
        for (RtpParameters.Encoding e : t.getSender().getParameters().encodings) if (e.maxBitrateBps != null) cap = e.maxBitrateBps;
        Integer bps = currentBitrateBps != null ? currentBitrateBps : cap;
        double seconds = (System.nanoTime() - connectedAtNs) / 1e9;
        Map<String, Object> out = new HashMap<>();
        out.put("kind", "video");
        out.put("frameWidth", (long) source.width);
        out.put("frameHeight", (long) source.height);
        out.put("framesPerSecond", (double) source.fps);
        // bytesSent is computed, not counted: with 2,000,000 bps and 3 s since CONNECTED it is
        // floor(2,000,000 × 3 / 8) = 750,000, while WebRTC counts the bytes it actually sent.
        out.put("bytesSent", bps == null ? 0.0 : Math.floor(bps * seconds / 8));
        out.put("qualityLimitationReason", "none");
        stats.put("OT" + t.mid, new RTCStats(nowUs, "outbound-rtp", "OT" + t.mid, out));
        Map<String, Object> remote = new HashMap<>();
        remote.put("kind", "video");
        remote.put("fractionLost", 0.0);
        stats.put("RI" + t.mid, new RTCStats(nowUs, "remote-inbound-rtp", "RI" + t.mid, remote));
      }
      Map<String, Object> pair = new HashMap<>();
      pair.put("state", "succeeded");
      pair.put("nominated", true);
      pair.put("localCandidateId", "IL1");
      stats.put("CP1", new RTCStats(nowUs, "candidate-pair", "CP1", pair));
      Map<String, Object> local = new HashMap<>();
      local.put("protocol", "udp");
      stats.put("IL1", new RTCStats(nowUs, "local-candidate", "IL1", local));
    }
    // The report is delivered synchronously on the caller's thread, while WebRTC delivers it later
    // on another thread.
    callback.onStatsDelivered(new RTCStatsReport(nowUs, stats));
  }

  public void close() { setState(PeerConnectionState.CLOSED); }

  /**
   * Only closes here, while WebRTC's dispose also frees the native peer connection.
   */
  public void dispose() { close(); }

  private void setState(PeerConnectionState s) {
    state = s;
    observer.onConnectionChange(s);
  }

  private static String direction(RtpTransceiver.RtpTransceiverDirection d) {
    switch (d) {
      case SEND_ONLY: return "sendonly";
      case RECV_ONLY: return "recvonly";
      case INACTIVE: case STOPPED: return "inactive";
      default: return "sendrecv";
    }
  }

  private static String fmtp(Map<String, String> params) {
    StringBuilder b = new StringBuilder();
    for (String k : new java.util.TreeSet<>(params.keySet())) b.append(b.length() == 0 ? "" : ";").append(k).append('=').append(params.get(k));
    return b.toString();
  }

  private static String value(String section, String prefix) {
    for (String line : section.split("\r\n")) if (line.startsWith(prefix)) return line.substring(prefix.length()).trim();
    return null;
  }

  private static String randomText(int n) {
    String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < n; i++) b.append(abc.charAt(RANDOM.nextInt(abc.length())));
    return b.toString();
  }
}
