package app.callbacks;

import android.os.SystemClock;

import com.selvivia.src.MediaCastService;

import java.io.DataOutputStream;

import app.media.codec.PacketCodec;
import app.media.codec.PeerSession;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The audio frame sink of the audio-only cast: through the WebRTC data channel when there is a
 * PeerSession, otherwise as a type 3 packet on the TLS stream.
 */
public final class AudioFrameSender implements Function1<byte[], Unit> {
    public final PeerSession session;
    public final MediaCastService service;
    public final DataOutputStream stream;
    // Packet timestamps count from the first frame, so the first one is 0.
    private long startedAtUs = -1L;

    public AudioFrameSender(PeerSession session, MediaCastService service, DataOutputStream stream) {
        this.session = session;
        this.service = service;
        this.stream = stream;
    }

    @Override
    public Unit invoke(byte[] frame) {
        if (this.session != null) {
            this.session.sendFrame(frame);
        } else {
            long nowUs = SystemClock.elapsedRealtimeNanos() / 1000L;
            if (this.startedAtUs < 0L) {
                this.startedAtUs = nowUs;
            }
            this.service.writePacket(this.stream, new PacketCodec.Packet(nowUs - this.startedAtUs, 3, frame));
        }
        return Unit.INSTANCE;
    }
}
