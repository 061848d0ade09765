// Stand-in for WebRTC's DefaultVideoDecoderFactory (its software part is native). The publisher
// only sends video, so it offers no decoder.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}

  @Override public VideoDecoder createDecoder(VideoCodecInfo codecInfo) { return null; }

  @Override public VideoCodecInfo[] getSupportedCodecs() { return new VideoCodecInfo[0]; }
}
