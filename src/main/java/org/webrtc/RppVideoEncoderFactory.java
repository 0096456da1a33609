/*
 * Offers only H.264 and H.265 encoders. The standard hardware factory supplies them where it can.
 * For a type it lacks, a MediaCodec encoder found at construction time is used, provided it passes
 * the profile, playback-feature and color-format checks. The fallback map is filled once in the
 * constructor and read by both createEncoder and getSupportedCodecs, so the offered codecs stay
 * fixed for the factory's lifetime.
 */
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * H.264 and H.265 hardware encoders only, falling back to another capable encoder for a type
 * the standard factory does not offer.
 */
@SuppressWarnings("deprecation")
public final class RppVideoEncoderFactory implements VideoEncoderFactory {
  private final HardwareVideoEncoderFactory standard;
  /**
   * Null unless the given context is an EglBase14 context; it is passed only to fallback encoders.
   */
  private final EglBase14.Context context;
  private final Map<VideoCodecMimeType, MediaCodecInfo> fallbacks =
      new EnumMap<>(VideoCodecMimeType.class);

  public RppVideoEncoderFactory(EglBase.Context context) {
    standard = new HardwareVideoEncoderFactory(context, true, false);
    this.context = context instanceof EglBase14.Context ? (EglBase14.Context) context : null;
    for (VideoCodecMimeType mime :
        new VideoCodecMimeType[] {VideoCodecMimeType.H264, VideoCodecMimeType.H265}) {
      boolean standardAvailable = false;
      for (VideoCodecInfo info : standard.getSupportedCodecs()) {
        if (info.name.equals(mime.name())) standardAvailable = true;
      }
      // A type the standard factory lists never gets a fallback entry.
      if (standardAvailable) continue;
      MediaCodecInfo fallback = findFallback(mime);
      if (fallback != null) fallbacks.put(mime, fallback);
    }
  }

  private static MediaCodecInfo findFallback(VideoCodecMimeType mime) {
    // Returns the first qualifying encoder in MediaCodecList order, or null if none qualifies.
    for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
      if (!info.isEncoder()
          || !Arrays.asList(info.getSupportedTypes()).contains(mime.mimeType())) {
        continue;
      }
      try {
        MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(mime.mimeType());
        boolean base = false;
        for (MediaCodecInfo.CodecProfileLevel profile : caps.profileLevels) {
          // At least one profile level must report profile 1.
          if (profile.profile == 1) base = true;
        }
        // Codecs that require secure or tunneled playback are skipped. Both a texture and a
        // byte-buffer color format must be available, because the encoder is built with both.
        if (base && !caps.isFeatureRequired(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback)
            && !caps.isFeatureRequired(MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback)
            && MediaCodecUtils.selectColorFormat(
                   MediaCodecUtils.TEXTURE_COLOR_FORMATS, caps) != null
            && MediaCodecUtils.selectColorFormat(MediaCodecUtils.ENCODER_COLOR_FORMATS, caps)
                != null) {
          return info;
        }
      } catch (IllegalArgumentException ignored) {
      }
    }
    return null;
  }

  @Override
  public VideoEncoder createEncoder(VideoCodecInfo info) {
    if (!info.name.equals("H264") && !info.name.equals("H265")) return null;
    // The standard factory is tried first, even for a type that has a fallback entry.
    VideoEncoder encoder = standard.createEncoder(info);
    VideoCodecMimeType mime = VideoCodecMimeType.valueOf(info.name);
    MediaCodecInfo fallback = fallbacks.get(mime);
    if (encoder == null && fallback != null) {
      MediaCodecInfo.CodecCapabilities caps =
          fallback.getCapabilitiesForType(mime.mimeType());
      // Both color formats are reselected from the same capabilities that findFallback required to
      // yield non-null results.
      encoder = new HardwareVideoEncoder(new MediaCodecWrapperFactoryImpl(), fallback.getName(),
          mime, MediaCodecUtils.selectColorFormat(MediaCodecUtils.TEXTURE_COLOR_FORMATS, caps),
          MediaCodecUtils.selectColorFormat(MediaCodecUtils.ENCODER_COLOR_FORMATS, caps),
          info.params, 1, 0, new BaseBitrateAdjuster(), context);
    }
    // Null when neither the standard factory nor a fallback covers the type.
    return encoder;
  }

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    List<VideoCodecInfo> codecs = new ArrayList<>();
    for (VideoCodecInfo info : standard.getSupportedCodecs()) {
      if (info.name.equals("H264") || info.name.equals("H265")) codecs.add(info);
    }
    for (VideoCodecMimeType mime : fallbacks.keySet()) {
      // A fallback type is advertised with the properties from getCodecProperties with the flag
      // false, and an empty list as the third argument.
      codecs.add(new VideoCodecInfo(mime.name(),
          MediaCodecUtils.getCodecProperties(mime, false), new ArrayList<>()));
    }
    return codecs.toArray(new VideoCodecInfo[0]);
  }
}
