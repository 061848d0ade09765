package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.List;

/**
 * H264 encoder factory backed by a MediaCodec encoder.
 *
 * <p>Lives in {@code org.webrtc} so it can use the package-private
 * {@link MediaCodecUtils}, {@link H264Utils#isSameH264Profile} and
 * {@link HardwareVideoEncoder}.
 *
 * <ul>
 *   <li>Encoder selection prefers a hardware-accelerated, non-software-only
 *       AVC encoder and falls back to the first software one.</li>
 *   <li>Supported profiles = High (when the encoder reports it) and
 *       Constrained Baseline.</li>
 * </ul>
 */
public class N5H264EncoderFactory implements VideoEncoderFactory {
  private static final String MIME = "video/avc";
  // Key frame interval handed to HardwareVideoEncoder, in seconds.
  private static final int KEY_FRAME_INTERVAL_S = 3600;

  private final MediaCodecInfo codec;

  public N5H264EncoderFactory(EglBase.Context sharedContext) {
    // Only an EglBase14 context is passed on to the encoder; anything else becomes null.
    this.sharedContext = sharedContext instanceof EglBase14.Context
        ? (EglBase14.Context) sharedContext
        : null;
    // Chosen once; null when no H264 encoder accepts a texture color format, after which no
    // encoder is offered.
    this.codec = findEncoder();
  }

  public String encoderName() {
    return codec == null ? null : codec.getName();
  }

  /**
   * False when no encoder was found, and also for a fallback that is neither software-only nor
   * hardware-accelerated.
   */
  public boolean isSoftware() {
    return codec != null && codec.isSoftwareOnly();
  }

  private final EglBase14.Context sharedContext;

  /** Find an H264 encoder in {@link MediaCodecList}, preferring hardware-accelerated
   * encoders over software-only ones. */
  private static MediaCodecInfo findEncoder() {
    MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
    MediaCodecInfo fallback = null;
    for (MediaCodecInfo info : codecList.getCodecInfos()) {
      // Aliases are skipped so one codec is not picked under a second name.
      if (!info.isEncoder() || info.isAlias()) continue;
      boolean supportsH264 = false;
      for (String mime : info.getSupportedTypes()) {
        if (mime.equalsIgnoreCase(MIME)) {
          supportsH264 = true;
          break;
        }
      }
      if (!supportsH264) continue;
      // Need a texture color format the encoder accepts.
      MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(MIME);
      // Hardware encoders without a texture color format are skipped too, so a non-null codec
      // always yields a non-null surfaceColor in createEncoder.
      if (MediaCodecUtils.selectColorFormat(MediaCodecUtils.TEXTURE_COLOR_FORMATS, caps) == null) {
        continue;
      }
      if (!info.isSoftwareOnly() && info.isHardwareAccelerated()) {
        return info; // first non-software is good
      }
      // Keeps the first usable encoder in list order; it is returned only if no
      // hardware-accelerated one follows.
      if (fallback == null) fallback = info;
    }
    return fallback;
  }

  private boolean supportsHigh() {
    if (codec == null) return false;
    MediaCodecInfo.CodecCapabilities caps = codec.getCapabilitiesForType(MIME);
    for (MediaCodecInfo.CodecProfileLevel pl : caps.profileLevels) {
      if (pl.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh) return true;
    }
    return false;
  }

  @Override
  public VideoEncoder createEncoder(VideoCodecInfo input) {
    if (codec == null || !input.getName().equalsIgnoreCase("H264")) return null;
    boolean high = H264Utils.isSameH264Profile(
        input.params, MediaCodecUtils.getCodecProperties(VideoCodecMimeType.H264, true));
    boolean baseline = H264Utils.isSameH264Profile(
        input.params, MediaCodecUtils.getCodecProperties(VideoCodecMimeType.H264, false));
    // Only High and Constrained Baseline params are accepted; any other profile gets null.
    if (!high && !baseline) return null;
    // High is refused unless the encoder reports AVCProfileHigh, matching what getSupportedCodecs
    // advertises.
    if (high && !supportsHigh()) return null;
    MediaCodecInfo.CodecCapabilities caps = codec.getCapabilitiesForType(MIME);
    Integer surfaceColor =
        MediaCodecUtils.selectColorFormat(MediaCodecUtils.TEXTURE_COLOR_FORMATS, caps);
    Integer yuvColor =
        MediaCodecUtils.selectColorFormat(MediaCodecUtils.ENCODER_COLOR_FORMATS, caps);
    return new HardwareVideoEncoder(
        new MediaCodecWrapperFactoryImpl(),
        codec.getName(),
        VideoCodecMimeType.H264,
        surfaceColor,
        yuvColor,
        input.params,
        KEY_FRAME_INTERVAL_S,
        0,
        new BaseBitrateAdjuster(),
        sharedContext);
  }

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    // With no encoder nothing is advertised, and createEncoder returns null as well.
    if (codec == null) return new VideoCodecInfo[0];
    List<VideoCodecInfo> out = new ArrayList<>();
    if (supportsHigh()) {
      out.add(
          new VideoCodecInfo(
              "H264", MediaCodecUtils.getCodecProperties(VideoCodecMimeType.H264, true), new ArrayList<>()));
    }
    out.add(
        new VideoCodecInfo(
            "H264", MediaCodecUtils.getCodecProperties(VideoCodecMimeType.H264, false), new ArrayList<>()));
    return out.toArray(new VideoCodecInfo[0]);
  }
}
