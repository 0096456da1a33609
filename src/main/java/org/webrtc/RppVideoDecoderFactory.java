/*
 * Builds decoders through the default factory, except for H.264 and H.265 above 30 fps on API 23
 * or later. In that case a hardware MediaCodec decoder paced by a semaphore becomes the primary
 * decoder, with the default one as its fallback. The paced decoder and its RealtimeCodec share one
 * Semaphore. onFrame releases a permit after each delivered frame. After a rendered output buffer,
 * RealtimeCodec waits up to 50 ms for that permit before dequeuing the next output. Codec
 * configuration also sets frame rate, operating rate and priority from the factory's fps.
 */
package org.webrtc;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class RppVideoDecoderFactory implements VideoDecoderFactory {

  /**
   * Configures the codec for the target frame rate and, after a rendered output buffer, waits
   * briefly for that frame to be delivered before dequeuing the next one.
   */
  public static final class RealtimeCodec implements MediaCodecWrapper {
    private final MediaCodecWrapper codec;
    private final Semaphore delivered;
    private final int fps;
    /**
     * Set by a rendered release and cleared by the next dequeueOutputBuffer, whether or not the
     * wait succeeded.
     */
    private boolean pending;

    public RealtimeCodec(MediaCodecWrapper codec, int fps, Semaphore delivered) {
      this.codec = codec;
      this.fps = fps;
      this.delivered = delivered;
    }

    @Override
    public void configure(MediaFormat mediaFormat, Surface surface, MediaCrypto crypto, int flags) {
      // MediaFormat priority 0 requests realtime scheduling, and the operating rate asks the codec
      // to sustain fps frames per second.
      mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
      mediaFormat.setFloat(MediaFormat.KEY_OPERATING_RATE, fps);
      mediaFormat.setInteger(MediaFormat.KEY_PRIORITY, 0);
      codec.configure(mediaFormat, surface, crypto, flags);
    }

    @Override
    public void start() {
      codec.start();
    }

    @Override
    public void flush() {
      codec.flush();
    }

    @Override
    public void stop() {
      codec.stop();
    }

    @Override
    public void release() {
      codec.release();
    }

    @Override
    public int dequeueInputBuffer(long timeoutUs) {
      return codec.dequeueInputBuffer(timeoutUs);
    }

    @Override
    public void queueInputBuffer(
        int index, int offset, int size, long presentationTimeUs, int flags) {
      codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    @Override
    public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
      if (pending) {
        try {
          // The wait is bounded and its result ignored. If the frame is not delivered within 50
          // ms, the dequeue goes ahead, so a stalled sink delays each following output by at most
          // 50 ms instead of blocking it.
          delivered.tryAcquire(50, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
          // Restores the interrupt flag so the calling thread can still see it, and the dequeue
          // continues.
          Thread.currentThread().interrupt();
        }
        pending = false;
      }
      return codec.dequeueOutputBuffer(info, timeoutUs);
    }

    @Override
    public void releaseOutputBuffer(int index, boolean render) {
      if (render) {
        // Clears permits left over from earlier frames, so the next wait counts only this frame's
        // delivery.
        delivered.drainPermits();
        pending = true;
      }
      codec.releaseOutputBuffer(index, render);
    }

    @Override
    public MediaFormat getOutputFormat() {
      return codec.getOutputFormat();
    }

    @Override
    public MediaFormat getOutputFormat(int index) {
      return codec.getOutputFormat(index);
    }

    @Override
    public ByteBuffer getInputBuffer(int index) {
      return codec.getInputBuffer(index);
    }

    @Override
    public ByteBuffer getOutputBuffer(int index) {
      return codec.getOutputBuffer(index);
    }

    @Override
    public MediaFormat getInputFormat() {
      return codec.getInputFormat();
    }

    @Override
    public MediaCodecInfo getCodecInfo() {
      return codec.getCodecInfo();
    }

    @Override
    public Surface createInputSurface() {
      return codec.createInputSurface();
    }

    @Override
    public void setParameters(Bundle params) {
      codec.setParameters(params);
    }
  }

  private final EglBase.Context context;
  private final int fps;
  private final DefaultVideoDecoderFactory fallback;
  private final HardwareVideoDecoderFactory hardware;

  public RppVideoDecoderFactory(EglBase.Context context, int fps) {
    this.context = context;
    this.fps = fps;
    fallback = new DefaultVideoDecoderFactory(context);
    hardware = new HardwareVideoDecoderFactory(context);
  }

  @SuppressWarnings("deprecation")
  @Override
  public VideoDecoder createDecoder(VideoCodecInfo info) {
    VideoDecoder fallbackDecoder = fallback.createDecoder(info);
    // For example, fps 30, API 22 or VP8 all return the default decoder unchanged.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
        || fps <= 30
        || (!info.name.equals("H264") && !info.name.equals("H265"))) {
      return fallbackDecoder;
    }
    VideoDecoder hardwareDecoder = hardware.createDecoder(info);
    if (hardwareDecoder == null) {
      return fallbackDecoder;
    }
    String implementationName = hardwareDecoder.getImplementationName();
    VideoCodecMimeType mime = VideoCodecMimeType.valueOf(info.name);
    // Looks up the MediaCodecInfo whose name matches the hardware decoder's implementation, to
    // choose a decoder color format. If no codec matches, the method falls through to the default
    // decoder.
    for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
      if (!codec.getName().equals(implementationName)) continue;
      Integer color = MediaCodecUtils.selectColorFormat(
          MediaCodecUtils.DECODER_COLOR_FORMATS, codec.getCapabilitiesForType(mime.mimeType()));
      if (color == null) return fallbackDecoder;
      // Starts with zero permits, so a wait succeeds only after a frame has been delivered.
      Semaphore delivered = new Semaphore(0);
      VideoDecoder decoder = new AndroidVideoDecoder(new v_2(this, delivered),
          implementationName, mime, color, context) {
        @Override
        public VideoCodecStatus decode(
            EncodedImage frame, DecodeInfo data) {
          RppHevcTrace trace = null;
          if (trace != null) trace.frame(frame);
          VideoCodecStatus status = super.decode(frame, data);
          if (trace != null && status != VideoCodecStatus.OK) {
            Log.i("RpHevc", "decoder=" + implementationName + " status=" + status
                + " localCaptureNs=" + frame.captureTimeNs);
          }
          return status;
        }

        @Override
        public void onFrame(VideoFrame frame) {
          try {
            super.onFrame(frame);
          } finally {
            // The permit is released in finally, so the codec's wait ends even if delivery throws.
            delivered.release();
          }
        }
      };
      // With VideoDecoderFallback, the paced decoder is primary and the default decoder takes over
      // if it fails.
      return fallbackDecoder == null
          ? decoder
          : new VideoDecoderFallback(fallbackDecoder, decoder);
    }
    return fallbackDecoder;
  }

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    // Advertises only the default factory's codecs.
    return fallback.getSupportedCodecs();
  }

  /** The codec factory of the paced decoder (v_2): each codec is wrapped in a RealtimeCodec. */
  static MediaCodecWrapper a(RppVideoDecoderFactory factory, Semaphore delivered, String codecName)
      throws IOException {
    // Each codec gets the factory's fps and its decoder's semaphore, so both configuration and
    // output pacing belong to that decoder.
    return new RealtimeCodec(
        new MediaCodecWrapperFactoryImpl().createByCodecName(codecName), factory.fps, delivered);
  }
}
