package app.media.codec;

import java.util.ArrayList;

import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoDecoder;
import org.webrtc.VideoDecoderFactory;

/**
 * Offers only the codecs of the wrapped factory whose name is codecName, so a session negotiates
 * the one codec it was built for; other codecs get no decoder.
 */
public final class DecoderFactoryFilter implements VideoDecoderFactory {
    public final String codecName;
    public final VideoDecoderFactory factory;

    public DecoderFactoryFilter(String codecName, VideoDecoderFactory factory) {
        this.codecName = codecName;
        this.factory = factory;
    }

    @Override
    public VideoDecoder createDecoder(VideoCodecInfo info) {
        if (info == null || !this.codecName.equalsIgnoreCase(info.name)) {
            return null;
        }
        return this.factory.createDecoder(info);
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        ArrayList<VideoCodecInfo> kept = new ArrayList<>();
        for (VideoCodecInfo info : this.factory.getSupportedCodecs()) {
            if (this.codecName.equalsIgnoreCase(info.name)) {
                kept.add(info);
            }
        }
        return kept.toArray(new VideoCodecInfo[0]);
    }
}
