package app.callbacks;

import com.selvivia.src.MediaCastService;
import com.selvivia.src.PacketWriter;

import java.io.DataOutputStream;

import app.media.codec.PeerSession;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The audio frame sink of a cast: through the WebRTC data channel when there is a PeerSession,
 * otherwise as a type 3 packet on the TLS stream (PacketWriter). Packet timestamps are the
 * monotonic clock in microseconds, the clock of the screen encoder's frames and of AudioRecord's
 * TIMEBASE_MONOTONIC, so the device can line audio up with the picture.
 */
public final class AudioFrameSender implements Function1<byte[], Unit> {
    public final PeerSession session;
    public final MediaCastService service;
    public final DataOutputStream stream;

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
            new PacketWriter(this.service, this.stream).invoke(System.nanoTime() / 1000L, frame);
        }
        return Unit.INSTANCE;
    }
}
