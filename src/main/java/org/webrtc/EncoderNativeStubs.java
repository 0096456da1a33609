/*
 * Static entry points marked for native callers. They answer encoder queries with fixed values,
 * except rate control, which converts the parameters and passes them to the encoder's
 * setRateAllocation.
 */
package org.webrtc;

public final class EncoderNativeStubs {

  @CalledByNative
  public static long createEncoderNative(VideoEncoder encoder, long nativeEncoderAdapter) {
    return 0L;
  }

  @CalledByNative
  public static VideoEncoder.EncoderInfo getEncoderInfo(VideoEncoder encoder) {
    return new VideoEncoder.EncoderInfo(1, false);
  }

  @CalledByNative
  public static VideoEncoder.ResolutionBitrateLimits[] getResolutionBitrateLimits(VideoEncoder encoder) {
    return new VideoEncoder.ResolutionBitrateLimits[0];
  }

  @CalledByNative
  public static boolean isHardwareEncoder(VideoEncoder encoder) {
    return true;
  }

  @CalledByNative
  public static VideoCodecStatus applyRateControl(VideoEncoder encoder,
      VideoEncoder.RateControlParameters parameters) {
    // The frame rate is rounded up before the cast, so 29.97 fps becomes 30 and 30.0 stays 30.
    int framerateFps = (int) Math.ceil(parameters.framerateFps);
    return encoder.setRateAllocation(parameters.bitrate, framerateFps);
  }
}
