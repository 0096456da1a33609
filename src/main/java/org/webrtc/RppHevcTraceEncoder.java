/*
 * Wraps a VideoEncoder and delegates every call unchanged while logging three things: the
 * implementation name at init, each encode request that asks for a key frame, and sampled output
 * through an RppHevcTrace. initEncode hands the wrapped encoder a callback that routes each frame
 * through the static helper, which traces it and then forwards it. Output tracing therefore only
 * happens after initEncode has run.
 */
package org.webrtc;

import android.util.Log;

import java.util.Arrays;

/** Adds targeted encoder trace logs without changing encoder behavior. */
public final class RppHevcTraceEncoder implements VideoEncoder {
  private static final String TAG = "RpHevc";
  private final VideoEncoder encoder;
  /**
   * One trace per wrapper, so the sampling counters are per encoder.
   */
  private final RppHevcTrace trace = new RppHevcTrace("encoder-out");

  public RppHevcTraceEncoder(VideoEncoder encoder) {
    this.encoder = encoder;
  }

  @Override
  public VideoCodecStatus initEncode(Settings settings, Callback callback) {
    Log.i(TAG, "encoder=" + encoder.getImplementationName());
    return encoder.initEncode(settings, new v_2(this, callback));
  }

  /** The callback given to the wrapped encoder (v_2). */
  static void a(RppHevcTraceEncoder wrapper, Callback callback, EncodedImage image,
      CodecSpecificInfo info) {
    // Tracing runs before forwarding, and describe does not move the buffer position, so the
    // caller receives the image unchanged.
    wrapper.trace.frame(image);
    callback.onEncodedFrame(image, info);
  }

  @Override
  @CalledByNative
  public VideoCodecStatus release() {
    return encoder.release();
  }

  @Override
  public VideoCodecStatus encode(VideoFrame frame, EncodeInfo info) {
    // A frame counts as a key request if any entry of frameTypes is a key type. The input
    // timestamp is logged so it can be matched with localCaptureNs in the output logs.
    if (Arrays.asList(info.frameTypes).contains(EncodedImage.FrameType.VideoFrameKey)) {
      Log.i(TAG, "encoder-key-request localCaptureNs=" + frame.getTimestampNs());
    }
    return encoder.encode(frame, info);
  }

  @Override
  public VideoCodecStatus setRates(VideoEncoder.RateControlParameters parameters) {
    return encoder.setRates(parameters);
  }

  @Override
  public VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int framerate) {
    return encoder.setRateAllocation(allocation, framerate);
  }

  @Override
  @CalledByNative
  public ScalingSettings getScalingSettings() {
    return encoder.getScalingSettings();
  }

  @Override
  @CalledByNative
  public String getImplementationName() {
    return encoder.getImplementationName();
  }

  @Override
  public EncoderInfo getEncoderInfo() {
    return encoder.getEncoderInfo();
  }

  @Override
  public ResolutionBitrateLimits[] getResolutionBitrateLimits() {
    return encoder.getResolutionBitrateLimits();
  }

  @Override
  public boolean isHardwareEncoder() {
    return encoder.isHardwareEncoder();
  }
}
