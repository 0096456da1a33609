package app.callbacks;

import com.selvivia.src.MediaCastService;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.net.ssl.SSLSocket;

import app.async.TaskRunnable2;
import app.capture.PlaybackRecorder;

/**
 * Runs on its own thread during a cast: reads the peer's keep-alive markers (TaskRunnable2 kind
 * 16) until the cast stops or the peer goes silent or wrong. A peer lost during a running cast
 * also closes the recorder, so the capture loop ends even when frames go through WebRTC rather
 * than the socket.
 */
public final class AudioFeedbackTask implements Runnable {
    public final MediaCastService service;
    public final DataInputStream input;
    public final DataOutputStream output;
    public final PlaybackRecorder recorder;
    public final SSLSocket socket;
    public final int kind;

    public AudioFeedbackTask(MediaCastService service, DataInputStream input, DataOutputStream output,
                             PlaybackRecorder recorder, SSLSocket socket, int kind) {
        this.service = service;
        this.input = input;
        this.output = output;
        this.recorder = recorder;
        this.socket = socket;
        this.kind = kind;
    }

    @Override
    public void run() {
        new TaskRunnable2(this.service, this.input, this.socket, 16).run();
        if (this.service.running && this.recorder != null) {
            this.recorder.close();
        }
    }
}
