/*
 * Passes decoder and encoder frame callbacks on to a callback that VideoDecoderWrapper or
 * VideoEncoderWrapper builds from the stored native pointer, so one object can stand in for either
 * kind of callback.
 */
package org.webrtc;

public final class CallbackBridge implements VideoDecoder.Callback, VideoEncoder.Callback {
  public final long nativePointer;

  public CallbackBridge(long nativePointer) {
    this.nativePointer = nativePointer;
  }

  @Override
  public final void onDecodedFrame(
      VideoFrame frame, Integer decodeTimeMs, Integer qp) {
    // The callback is requested from nativePointer on every frame, and nothing is kept between
    // calls.
    VideoDecoderWrapper.createDecoderCallback(nativePointer).onDecodedFrame(frame, decodeTimeMs, qp);
  }

  @Override
  public final void onEncodedFrame(EncodedImage image, VideoEncoder.CodecSpecificInfo info) {
    VideoEncoderWrapper.createEncoderCallback(nativePointer).onEncodedFrame(image, info);
  }
}
