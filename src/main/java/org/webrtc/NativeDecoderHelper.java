/*
 * Native-callable decoder creation hook that returns 0 for any decoder and adapter.
 */
package org.webrtc;

public final class NativeDecoderHelper {

  @CalledByNative
  public static long createDecoderNative(VideoDecoder decoder, long nativeDecoderAdapter) {
    return 0L;
  }
}
