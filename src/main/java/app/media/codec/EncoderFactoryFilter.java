package app.media.codec;

import java.util.ArrayList;

import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoEncoder;
import org.webrtc.VideoEncoderFactory;

/**
 * Offers only the codecs of the wrapped factory whose name is codecName, so a session negotiates
 * the one codec it was built for; other codecs get no encoder.
 */
public final class EncoderFactoryFilter implements VideoEncoderFactory {
    public final String codecName;
    public final VideoEncoderFactory factory;

    public EncoderFactoryFilter(String codecName, VideoEncoderFactory factory) {
        this.codecName = codecName;
        this.factory = factory;
    }

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        if (info == null || !this.codecName.equalsIgnoreCase(info.name)) {
            return null;
        }
        return this.factory.createEncoder(info);
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return named(this.codecName, this.factory.getSupportedCodecs());
    }

    /** The codecs among codecs whose name is codecName; the decoder side filters with it too. */
    static VideoCodecInfo[] named(String codecName, VideoCodecInfo[] codecs) {
        ArrayList<VideoCodecInfo> kept = new ArrayList<>();
        for (VideoCodecInfo info : codecs) {
            if (codecName.equalsIgnoreCase(info.name)) {
                kept.add(info);
            }
        }
        return kept.toArray(new VideoCodecInfo[0]);
    }
}
