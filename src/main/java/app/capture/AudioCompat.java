/*
 * Thin wrappers that set an AudioTrack's buffer size in frames and fill an AudioTimestamp from an
 * AudioRecord, returning the status code getTimestamp gives.
 */
package app.capture;

import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.AudioTrack;

public final class AudioCompat {
    public static void setTrackBufferFrames(AudioTrack audioTrack, int bufferFrames) {
        audioTrack.setBufferSizeInFrames(bufferFrames);
    }

    public static int getRecordTimestamp(AudioRecord record, AudioTimestamp timestamp) {
        // 0 is AudioTimestamp.TIMEBASE_MONOTONIC.
        return record.getTimestamp(timestamp, 0);
    }
}
