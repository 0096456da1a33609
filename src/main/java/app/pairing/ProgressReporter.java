package app.pairing;

import android.os.SystemClock;

import org.json.JSONObject;

// Reports saving progress at most once a second and tells the saver whether the transfer was cancelled.
public final class ProgressReporter extends u4.j_2 implements t4.a_2 {
    public final u4.o_2 lastReport;
    public final FileTransfer transfer;
    public final String transferId;
    public final u4.o_2 received;
    public final String name;
    public final String mime;
    public final u4.p_2<String> savedUri;
    public final long size;
    public final JSONObject link;
    public final long started;

    /**
     * received and savedUri are the same holders DownloadTask updates, so each event carries their
     * current values.
     */
    public ProgressReporter(u4.o_2 lastReport, FileTransfer transfer, String transferId, u4.o_2 received, String name, String mime, u4.p_2<String> savedUri, long size, JSONObject link, long started) {
        super(0);
        this.lastReport = lastReport;
        this.transfer = transfer;
        this.transferId = transferId;
        this.received = received;
        this.name = name;
        this.mime = mime;
        this.savedUri = savedUri;
        this.size = size;
        this.link = link;
        this.started = started;
    }

    @Override
    public final Object b() {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        u4.o_2 longRef = this.lastReport;
        // Throttle: at least 1000 ms on the elapsedRealtime clock between "saving" events.
        if (elapsedRealtime - longRef.b >= 1000) {
            longRef.b = SystemClock.elapsedRealtime();
            FileTransfer.reportProgress(this.transfer, this.transferId, this.received, this.name, this.mime, this.savedUri, this.size, this.link, this.started, "saving");
        }
        // Returned on every call, even without an event, so the saver sees a cancel promptly.
        return this.transfer.cancelled;
    }
}
