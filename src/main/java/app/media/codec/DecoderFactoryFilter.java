package app.media.codec;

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
        return EncoderFactoryFilter.named(this.codecName, this.factory.getSupportedCodecs());
    }
}
