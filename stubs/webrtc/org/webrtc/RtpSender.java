// Stand-in for WebRTC's RtpSender (native): keeps the parameters the publisher sets.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpSender {
  private RtpParameters parameters;

  RtpSender(List<RtpParameters.Encoding> encodings) {
    parameters = new RtpParameters("0", null, null, new ArrayList<>(), new ArrayList<>(encodings), new ArrayList<>());
  }

  public RtpParameters getParameters() { return parameters; }

  public boolean setParameters(RtpParameters parameters) {
    this.parameters = parameters;
    return true;
  }
}
