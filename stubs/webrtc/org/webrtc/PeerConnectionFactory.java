// Stand-in for WebRTC's PeerConnectionFactory, whose engine is native and can't load on the
// Robolectric host: it makes sources, tracks and peer connections, and advertises the codecs of
// the encoder factory it was built with.
package org.webrtc;

import android.content.Context;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
  private static volatile boolean initialized;
  private final VideoEncoderFactory encoderFactory;

  public static class InitializationOptions {
    final Context applicationContext;

    private InitializationOptions(Context context) { applicationContext = context; }

    public static Builder builder(Context context) { return new Builder(context); }

    public static class Builder {
      private final Context context;

      Builder(Context context) { this.context = context; }

      public InitializationOptions createInitializationOptions() { return new InitializationOptions(context); }
    }
  }

  public static class Builder {
    private VideoEncoderFactory encoderFactory;

    /**
     * The module is dropped here, while WebRTC's builder passes it to the native factory it
     * creates.
     */
    public Builder setAudioDeviceModule(AudioDeviceModule module) { return this; }
    public Builder setVideoEncoderFactory(VideoEncoderFactory factory) { encoderFactory = factory; return this; }
    public Builder setVideoDecoderFactory(VideoDecoderFactory factory) { return this; }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
      return new PeerConnectionFactory(encoderFactory);
    }
  }

  /**
   * Only notes whether a context was given, while WebRTC's initialize also loads and sets up its
   * native library.
   */
  public static void initialize(InitializationOptions options) { initialized = options.applicationContext != null; }

  public static Builder builder() { return new Builder(); }

  private PeerConnectionFactory(VideoEncoderFactory encoderFactory) { this.encoderFactory = encoderFactory; }

  public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }

  public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id, source); }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
    return new PeerConnection(config, observer, this);
  }

  /** The encoder factory's codecs, then rtx, red and ulpfec, as a real factory lists them. */
  public RtpCapabilities getRtpSenderCapabilities(MediaStreamTrack.MediaType type) {
    List<RtpCapabilities.CodecCapability> codecs = new ArrayList<>();
    // Audio gets no codecs in this stub, while WebRTC's factory lists its audio codecs, such as
    // Opus.
    if (type == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
      VideoCodecInfo[] supported = encoderFactory == null ? new VideoCodecInfo[0] : encoderFactory.getSupportedCodecs();
      for (VideoCodecInfo info : supported) codecs.add(codec(info.name, info.params));
      for (String name : new String[] {"rtx", "red", "ulpfec"}) codecs.add(codec(name, new HashMap<>()));
    }
    return new RtpCapabilities(codecs, new ArrayList<>());
  }

  private static RtpCapabilities.CodecCapability codec(String name, java.util.Map<String, String> params) {
    RtpCapabilities.CodecCapability c = new RtpCapabilities.CodecCapability();
    c.name = name;
    c.kind = MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
    c.clockRate = 90000;
    c.mimeType = "video/" + name;
    c.parameters = params;
    return c;
  }

  public void dispose() {}
}
