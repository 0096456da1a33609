package app.capture;

import android.os.SystemClock;

/**
 * Counts what a player or a cast session has handled since its last reset: bytes or frames, the
 * time since the reset, and the last video size reported with its mime type.
 */
public final class ElapsedCounter {
    public long count;
    public long startedAt;
    public int width;
    public int height;
    public String mime;

    public ElapsedCounter(int initial) {
        count = initial;
        startedAt = SystemClock.elapsedRealtime();
    }

    public synchronized void reset() {
        count = 0;
        width = 0;
        height = 0;
        mime = null;
        startedAt = SystemClock.elapsedRealtime();
    }

    public synchronized void addBytes(int bytes) {
        count += bytes;
    }

    public synchronized void setVideoSize(int width, String mime, int height) {
        this.width = width;
        this.mime = mime;
        this.height = height;
    }
}
