// Stand-in for WebRTC's JavaAudioDeviceModule (native): the publisher builds one and releases it;
// no audio is captured.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
  public static Builder builder(Context context) { return new Builder(); }

  public static class Builder {
    public Builder setUseHardwareAcousticEchoCanceler(boolean enable) { return this; }
    public Builder setUseHardwareNoiseSuppressor(boolean enable) { return this; }
    public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
  }

  @Override public long getNativeAudioDeviceModulePointer() { return 0; }
  @Override public void release() {}
  @Override public void setSpeakerMute(boolean mute) {}
  @Override public void setMicrophoneMute(boolean mute) {}
}
