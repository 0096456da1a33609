package app.callbacks;

import com.selvivia.src.MediaCastService;

import javax.net.ssl.SSLSocket;

import app.capture.PlaybackRecorder;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The PeerSession failure listener of the audio-only WebRTC cast. Closing the peer socket and the
 * recorder ends the capture loop, so the cast worker tears the cast down.
 */
public final class SocketCloseAction implements Function0<Unit> {
    public final MediaCastService service;
    public final PlaybackRecorder recorder;
    public final SSLSocket socket;

    public SocketCloseAction(MediaCastService service, PlaybackRecorder recorder, SSLSocket socket) {
        this.service = service;
        this.recorder = recorder;
        this.socket = socket;
    }

    @Override
    public Unit invoke() {
        // A failure reported after a requested stop needs nothing: the worker is already cleaning
        // up.
        if (this.service.running) {
            try {
                this.socket.close();
            } catch (Exception ignored) {
            }
            // The screen-only WebRTC cast has no recorder.
            if (this.recorder != null) {
                this.recorder.close();
            }
        }
        return Unit.INSTANCE;
    }
}
