// Stand-in for WebRTC's H264Utils, whose profile comparison is native: the default H.264
// parameters and a profile comparison on profile-level-id (level ignored), done in Java.
package org.webrtc;

import java.util.HashMap;
import java.util.Map;

class H264Utils {
  public static final String H264_FMTP_PROFILE_LEVEL_ID = "profile-level-id";
  public static final String H264_FMTP_LEVEL_ASYMMETRY_ALLOWED = "level-asymmetry-allowed";
  public static final String H264_FMTP_PACKETIZATION_MODE = "packetization-mode";
  public static final String H264_PROFILE_CONSTRAINED_BASELINE = "42e0";
  public static final String H264_PROFILE_CONSTRAINED_HIGH = "640c";
  public static final String H264_LEVEL_3_1 = "1f";

  public static Map<String, String> getDefaultH264Params(boolean isHighProfile) {
    Map<String, String> params = new HashMap<>();
    params.put(H264_FMTP_LEVEL_ASYMMETRY_ALLOWED, "1");
    params.put(H264_FMTP_PACKETIZATION_MODE, "1");
    params.put(H264_FMTP_PROFILE_LEVEL_ID,
        (isHighProfile ? H264_PROFILE_CONSTRAINED_HIGH : H264_PROFILE_CONSTRAINED_BASELINE) + H264_LEVEL_3_1);
    return params;
  }

  /** Same profile_idc and profile-iop (the first four hex digits); a missing id is constrained baseline. */
  public static boolean isSameH264Profile(Map<String, String> params1, Map<String, String> params2) {
    return profile(params1).equals(profile(params2));
  }

  private static String profile(Map<String, String> params) {
    String id = params.get(H264_FMTP_PROFILE_LEVEL_ID);
    if (id == null) id = H264_PROFILE_CONSTRAINED_BASELINE + H264_LEVEL_3_1;
    return id.length() == 6 ? id.substring(0, 4).toLowerCase() : id;
  }
}
