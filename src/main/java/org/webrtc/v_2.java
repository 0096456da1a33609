/*
 * Serves two callback roles, and which method is called fixes what its two untyped fields must
 * hold. As a codec factory, it sends a decoder factory, a semaphore and the codec name to
 * RppVideoDecoderFactory.a. As an encoder callback, it sends an encoder, a callback and the frame
 * to RppHevcTraceEncoder.a.
 */
package org.webrtc;

import java.io.IOException;
import java.util.concurrent.Semaphore;

public final class v_2 implements MediaCodecWrapperFactory, VideoEncoder.Callback {
  public final Object a;
  public final Object b;

  public v_2(Object first, Object second) {
    a = first;
    b = second;
  }

  @Override public final MediaCodecWrapper createByCodecName(String codecName) throws IOException {
    return RppVideoDecoderFactory.a(
        (RppVideoDecoderFactory) a, (Semaphore) b, codecName);
  }

  @Override public final void onEncodedFrame(EncodedImage encodedImage, VideoEncoder.CodecSpecificInfo codecSpecificInfo) {
    RppHevcTraceEncoder.a(
        (RppHevcTraceEncoder) a, (VideoEncoder.Callback) b, encodedImage, codecSpecificInfo);
  }
}
