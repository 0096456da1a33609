package app.media.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class CodecSelectorTest {
    private static void hostHasAvcEncoder(String name) {
        MediaCodecInfo.CodecProfileLevel baseline = new MediaCodecInfo.CodecProfileLevel();
        baseline.profile = 1;
        baseline.level = 0x10000;
        MediaCodecInfo.CodecCapabilities capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                .setIsEncoder(true)
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{baseline})
                .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                .build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(capabilities).build());
    }

    @Test
    public void theEncoderIsChosenFromTheHostsCodecsAndNoneFitsAnotherCodec() {
        hostHasAvcEncoder("c2.vendor.avc.encoder");
        CastVideoOption avc720 = new CastVideoOption(720, 1280, 720, 30, 1, 4_000_000);
        assertEquals(Collections.singletonList("c2.vendor.avc.encoder"), CodecSelector.INSTANCE.findCapableEncoders(avc720));
        CastVideoOption hevc720 = new CastVideoOption(720, 1280, 720, 30, 2, 4_000_000);
        assertTrue(CodecSelector.INSTANCE.findCapableEncoders(hevc720).isEmpty());
    }
}
