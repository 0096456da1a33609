package app.capture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;

import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Android 10 playback capture: records what other apps play (media, games, unknown usages) through
 * the given projection, as 48 kHz stereo 16-bit PCM in 20 ms frames of 3840 bytes.
 */
public final class PlaybackRecorder {
    public static final int SAMPLE_RATE = 48000;
    public static final int FRAME_BYTES = SAMPLE_RATE / 50 * 2 * 2;

    public final AudioRecord record;
    private volatile boolean closed;

    // RECORD_AUDIO is declared in the manifest; the caller asks for it before casting with audio.
    @SuppressLint("MissingPermission")
    public PlaybackRecorder(Context context, MediaProjection projection) {
        AudioPlaybackCaptureConfiguration config = new AudioPlaybackCaptureConfiguration.Builder(projection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build();
        AudioFormat format = new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                .build();
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = new AudioRecord.Builder()
                .setAudioFormat(format)
                // Room for 8 frames, so a short stall of the sender does not drop audio.
                .setBufferSizeInBytes(Math.max(minBuffer, FRAME_BYTES * 8))
                .setAudioPlaybackCaptureConfig(config)
                .build();
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            throw new IllegalStateException("Playback capture unavailable");
        }
        this.record = audioRecord;
    }

    /**
     * Blocks: reads frames while running says so and hands each to sink. A failed read (also the
     * one a close from another thread causes) throws.
     */
    public void captureLoop(Function0<Boolean> running, Function1<? super byte[], Unit> sink) throws IOException {
        synchronized (this) {
            if (this.closed) {
                throw new IOException("Playback capture closed");
            }
            this.record.startRecording();
        }
        while (running.invoke()) {
            byte[] frame = new byte[FRAME_BYTES];
            int filled = 0;
            while (filled < FRAME_BYTES) {
                int read = this.record.read(frame, filled, FRAME_BYTES - filled);
                if (read < 0) {
                    throw new IOException("AudioRecord read failed: " + read);
                }
                if (read == 0 && this.closed) {
                    throw new IOException("Playback capture closed");
                }
                filled += read;
            }
            sink.invoke(frame);
        }
    }

    /**
     * Idempotent; may be called from another thread while captureLoop reads.
     */
    public synchronized void close() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        try {
            this.record.stop();
        } catch (IllegalStateException ignored) {
            // never started
        }
        this.record.release();
    }
}
