/*
 * Queries the platform codec list to find out which encoders can handle a cast option, and builds
 * the options the device can actually encode. createCastOptions walks the resolution, frame-rate
 * and codec combinations from highest to lowest. For each combination it sizes an option against
 * each encoder's alignment, then confirms it through findCapableEncoders, which applies the full
 * capability checks. Failures from the codec framework are caught per encoder or per call and
 * treated as "not supported" rather than passed on.
 */
package app.media.codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Range;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.Result;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class CodecSelector {
    public static final CodecSelector INSTANCE = new CodecSelector();

    /**
     * Returns the names of encoders that pass every check for this option, in the order set by
     * PreferredCodecComparator. If listing or sorting fails, it returns an empty list.
     */
    public final List<String> findCapableEncoders(CastVideoOption option) {
        Object result;
        try {
            // The 0 flag requests the regular codec list, as opposed to every codec.
            MediaCodecInfo[] codecInfos = new MediaCodecList(0).getCodecInfos();
            List<MediaCodecInfo> capableEncoders = new ArrayList<>();
            for (MediaCodecInfo codecInfo : codecInfos) {
                if (codecInfo.isEncoder()) {
                    String[] supportedTypes = codecInfo.getSupportedTypes();
                    int length = supportedTypes.length;
                    boolean canEncodeCodec = false;
                    for (int typeIndex = 0; typeIndex < length; typeIndex++) {
                        // Compares MIME types without regard to case, because codecs may report
                        // them in mixed case.
                        if (StringsKt.equals(supportedTypes[typeIndex], mimeTypeFor(option.getCodec()), true)) {
                            canEncodeCodec = true;
                            break;
                        }
                    }
                    if (canEncodeCodec) {
                        Object supported;
                        try {
                            MediaCodecInfo.CodecCapabilities capabilitiesForType = codecInfo.getCapabilitiesForType(mimeTypeFor(option.getCodec()));
                            boolean matches = false;
                            // Encoders that require secure or tunneled playback are left out.
                            if (!capabilitiesForType.isFeatureRequired("secure-playback") && !capabilitiesForType.isFeatureRequired("tunneled-playback")) {
                                // profile 1 is AVC Baseline / HEVC Main
                                boolean hasProfile = false;
                                for (MediaCodecInfo.CodecProfileLevel profileLevel : capabilitiesForType.profileLevels) {
                                    if (profileLevel.profile == 1) {
                                        hasProfile = true;
                                        break;
                                    }
                                }
                                if (hasProfile) {
                                    MediaCodecInfo.VideoCapabilities videoCapabilities = capabilitiesForType.getVideoCapabilities();
                                    // Accepts the size either as given or, on the named encoders,
                                    // through the rotated fallback in supportsRotatedSize.
                                    if (supportsVideoOption(videoCapabilities, option) || supportsRotatedSize(codecInfo, videoCapabilities, option)) {
                                        // the encoder must accept surface input
                                        boolean hasSurfaceFormat = false;
                                        for (int colorFormat : capabilitiesForType.colorFormats) {
                                            if (2130708361 == colorFormat) {
                                                hasSurfaceFormat = true;
                                                break;
                                            }
                                        }
                                        // The target bitrate must also lie inside the encoder's
                                        // own bitrate range.
                                        matches = hasSurfaceFormat && capabilitiesForType.getVideoCapabilities().getBitrateRange().contains(Integer.valueOf(option.getBitrate()));
                                    }
                                }
                            }
                            supported = matches;
                        } catch (Throwable e) {
                            // An exception from a single encoder's capability query only drops
                            // that encoder; the scan carries on with the rest.
                            supported = new Result.Failure(e);
                        }
                        Boolean bool = Boolean.FALSE;
                        if (supported instanceof Result.Failure) {
                            supported = bool;
                        }
                        if (((Boolean) supported).booleanValue()) {
                            capableEncoders.add(codecInfo);
                        }
                    }
                }
            }
            Iterable<MediaCodecInfo> sortedEncoders = CollectionsKt.sortedWith(capableEncoders, new PreferredCodecComparator<>(this));
            List<String> names = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sortedEncoders, 10));
            for (MediaCodecInfo sortedEncoder : sortedEncoders) {
                names.add(sortedEncoder.getName());
            }
            result = names;
        } catch (Throwable e2) {
            result = new Result.Failure(e2);
        }
        // on failure an empty list is returned
        EmptyList fallback = EmptyList.INSTANCE;
        if (result instanceof Result.Failure) {
            result = fallback;
        }
        return (List<String>) result;
    }

    /**
     * Produces at most one option per resolution, fps and codec combination, skipping resolutions
     * above maxResolution and rates above maxFps. The list comes out ordered 1080 before 720, 60
     * before 30 and HEVC before AVC.
     */
    public final ArrayList<CastVideoOption> createCastOptions(int maxWidth, int maxHeight, int maxResolution, int maxFps, boolean enableHevc, String preset) {
        List<MediaCodecInfo> sortedEncoders;
        ArrayList<CastVideoOption> options = new ArrayList<>();
        MediaCodecInfo[] codecInfos = new MediaCodecList(0).getCodecInfos();
        List<MediaCodecInfo> encoders = new ArrayList<>();
        for (MediaCodecInfo codecInfo : codecInfos) {
            if (codecInfo.isEncoder()) {
                encoders.add(codecInfo);
            }
        }
        // The comparator order decides which encoder's alignment is tried first for each
        // combination.
        sortedEncoders = CollectionsKt.sortedWith(encoders, new DefaultCodecComparator<>());
        for (Iterator resolutionIterator = CollectionsKt.listOf(new Integer[]{1080, 720}).iterator(); resolutionIterator.hasNext();) {
            int resolution = ((Number) resolutionIterator.next()).intValue();
            if (resolution <= maxResolution) {
                for (Iterator fpsIterator = CollectionsKt.listOf(new Integer[]{60, 30}).iterator(); fpsIterator.hasNext();) {
                    int fps = ((Number) fpsIterator.next()).intValue();
                    if (fps <= maxFps) {
                        Iterator codecIterator;
                        Iterable codecs;
                        if (enableHevc) {
                            // Codec 2 is HEVC and 1 is AVC, as mapped by mimeTypeFor; HEVC is
                            // tried only when enableHevc is set.
                            codecs = CollectionsKt.listOf(new Integer[]{2, 1});
                        } else {
                            codecs = CollectionsKt.listOf(Integer.valueOf(1));
                        }
                        codecIterator = codecs.iterator();
                        while (codecIterator.hasNext()) {
                            int codec = ((Number) codecIterator.next()).intValue();
                            for (MediaCodecInfo encoder : sortedEncoders) {
                                String[] supportedTypes = encoder.getSupportedTypes();
                                int length = supportedTypes.length;
                                boolean canEncodeCodec = false;
                                for (int i = 0; i < length; i++) {
                                    if (StringsKt.equals(supportedTypes[i], mimeTypeFor(codec), true)) {
                                        canEncodeCodec = true;
                                        break;
                                    }
                                }

                                if (canEncodeCodec) {
                                    Object result;
                                    try {
                                        MediaCodecInfo.VideoCapabilities videoCapabilities = encoder.getCapabilitiesForType(mimeTypeFor(codec)).getVideoCapabilities();
                                        // The content size is fitted to this encoder's alignment,
                                        // so the same combination can produce different sizes on
                                        // different encoders.
                                        Pair size = CastVideoOption.ResolutionCalculator.fitResolution(maxWidth, maxHeight, resolution, videoCapabilities.getWidthAlignment(), videoCapabilities.getHeightAlignment());
                                        int width = ((Number) size.getFirst()).intValue();
                                        int height = ((Number) size.getSecond()).intValue();
                                        int baseBitrate;
                                        // Base bitrates are 4M or 2M for "low", 12M or 8M for
                                        // "high", and 8M or 4M for any other preset, with the
                                        // higher figure at 1080.
                                        if (!Intrinsics.areEqual(preset, "low")) {
                                            if (Intrinsics.areEqual(preset, "high")) {
                                                if (resolution != 1080) {
                                                    baseBitrate = 8000000;
                                                } else {
                                                    baseBitrate = 12000000;
                                                }
                                            } else if (resolution == 1080) {
                                                baseBitrate = 8000000;
                                            } else {
                                                baseBitrate = 4000000;
                                            }
                                        } else if (resolution == 1080) {
                                            baseBitrate = 4000000;
                                        } else {
                                            baseBitrate = 2000000;
                                        }
                                        // The fps / 30 integer division gives 2 for 60 and 1 for
                                        // 30. The "auto" preset with HEVC multiplies by 0.7, so
                                        // auto, 1080, 60 fps, HEVC gives 2 * 8000000 * 0.7 =
                                        // 11200000.
                                        result = new CastVideoOption(resolution, width, height, fps, codec, (int) (((double) (fps / 30)) * ((double) baseBitrate) * ((Intrinsics.areEqual(preset, "auto") && codec == 2) ? 0.7d : 1.0d)));
                                    } catch (Throwable e) {
                                        result = new Result.Failure(e);
                                    }
                                    // An invalid size or a failed capability query turns into
                                    // null, and the next encoder is tried.
                                    if (result instanceof Result.Failure) {
                                        result = null;
                                    }
                                    CastVideoOption castVideoOption = (CastVideoOption) result;
                                    // Rechecks the option with the full encoder filter and keeps
                                    // it only if this very encoder passes. The break stops at the
                                    // first encoder that works, so each combination adds at most
                                    // one option.
                                    if (castVideoOption != null && findCapableEncoders(castVideoOption).contains(encoder.getName())) {
                                        options.add(castVideoOption);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return options;
    }

    public static final boolean isSoftwareCodec(CodecSelector selector, MediaCodecInfo info) {
        // From API 29 the platform's software-only flag is used; on earlier versions the codec
        // name prefix decides.
        return (Build.VERSION.SDK_INT >= 29 ? info.isSoftwareOnly() : (StringsKt.startsWith(info.getName(), "OMX.google.", true) || StringsKt.startsWith(info.getName(), "c2.android.", true) || StringsKt.startsWith(info.getName(), "c2.google.", true))) ? true : false;
    }

    public static String mimeTypeFor(int codec) {
        // Any value other than 2 maps to AVC.
        return codec == 2 ? "video/hevc" : "video/avc";
    }

    // some HiSilicon encoders only accept the size in landscape orientation
    public static boolean supportsRotatedSize(MediaCodecInfo info, MediaCodecInfo.VideoCapabilities videoCapabilities, CastVideoOption option) {
        // Applies only to portrait sizes that the encoder rejects as given, and only to the two
        // named encoders. Even then it requires the portrait sides to meet the alignments and the
        // swapped landscape size to pass supportsVideoOption.
        if (info.isEncoder()) {
            int height = option.height;
            int width = option.width;
            if (width < height && !videoCapabilities.isSizeSupported(width, height)) {
                if (!Intrinsics.areEqual(info.getName(), "OMX.hisi.video.encoder.avc") && !Intrinsics.areEqual(info.getName(), "OMX.hisi.video.encoder.hevc")) {
                    return false;
                }
                if (width % videoCapabilities.getWidthAlignment() == 0 && height % videoCapabilities.getHeightAlignment() == 0 && supportsVideoOption(videoCapabilities, CastVideoOption.copyWithSize(option, height, width))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean supportsVideoOption(MediaCodecInfo.VideoCapabilities videoCapabilities, CastVideoOption option) {
        // Takes the declared size-and-rate support first.
        if (videoCapabilities.areSizeAndRateSupported(option.width, option.height, option.getFps())) {
            return true;
        }
        // measured frame rates are only available from API 23
        if (Build.VERSION.SDK_INT >= 23 && videoCapabilities.isSizeSupported(option.width, option.height)) {
            // Otherwise it falls back to the measured rates for a supported size. A null range
            // means nothing was measured, and the option is rejected.
            Range range = videoCapabilities.getAchievableFrameRatesFor(option.width, option.height);
            if (range == null) {
                return false;
            }
            // Even the lowest measured rate must reach the requested fps, so a range of [55, 62]
            // fails 60 fps while [60, 62] passes.
            if (!(((Number) range.getLower()).doubleValue() >= option.getFps())) {
                return false;
            }

            return true;
        }
        return false;
    }
}
