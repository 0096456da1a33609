/*
 * Holds the same Ref objects as its DownloadTask, so each report carries the current byte count
 * and saved URI. The shared lastReport holds the time of the last report. The boolean it returns
 * is read live from FileTransfer.cancelled.
 */
package app.pairing;

import android.os.SystemClock;

import org.json.JSONObject;

// Reports saving progress at most once a second and tells the saver whether the transfer was cancelled.
public final class ProgressReporter extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final kotlin.jvm.internal.Ref.LongRef lastReport;
    public final FileTransfer transfer;
    public final String transferId;
    public final kotlin.jvm.internal.Ref.LongRef received;
    public final String name;
    public final String mime;
    public final kotlin.jvm.internal.Ref.ObjectRef<String> savedUri;
    public final long size;
    public final JSONObject link;
    public final long started;

    public ProgressReporter(kotlin.jvm.internal.Ref.LongRef lastReport, FileTransfer transfer, String transferId, kotlin.jvm.internal.Ref.LongRef received, String name, String mime, kotlin.jvm.internal.Ref.ObjectRef<String> savedUri, long size, JSONObject link, long started) {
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
    public final Object invoke() {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        kotlin.jvm.internal.Ref.LongRef longRef = this.lastReport;
        // Throttle: with lastReport 0 it reports at once; after reporting at 5000 ms, calls at
        // 5400 and 5900 skip and one at 6000 reports.
        if (elapsedRealtime - longRef.element >= 1000) {
            longRef.element = SystemClock.elapsedRealtime();
            FileTransfer.reportProgress(this.transfer, this.transferId, this.received, this.name, this.mime, this.savedUri, this.size, this.link, this.started, "saving");
        }
        // Returns true once cancelIfCurrent has set the flag, even on calls that send no report.
        return this.transfer.cancelled;
    }
}
