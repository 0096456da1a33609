/*
 * Runs one download for FileTransfer on its executor. It asks the core to start fetching into the
 * staging directory, then polls status every 250 ms and emits "receiving" events until the state
 * is "complete" or "failed". A completed file is reported as "saving" and passed to
 * FileSaver.receiveFile with a ProgressReporter. Every exit releases the download in the core and
 * clears activeTransferId. It then emits "complete", or "failed" for any Exception. The byte count
 * and saved URI live in Ref holders shared with ProgressReporter, so its throttled reports see
 * current values.
 */
package app.pairing;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import java.io.File;

import org.json.JSONObject;

public final class DownloadTask implements Runnable {
    public final String transferId;
    public final FileTransfer transfer;
    public final long size;
    public final String host;
    public final Uri uri;
    public final JSONObject link;
    public final String name;
    public final String mime;

    public DownloadTask(String transferId, FileTransfer transfer, long size, String host, Uri uri, JSONObject link, String name, String mime) {
        this.transferId = transferId;
        this.transfer = transfer;
        this.size = size;
        this.host = host;
        this.uri = uri;
        this.link = link;
        this.name = name;
        this.mime = mime;
    }

    @Override
    public final void run() {
        try {
            String id = this.transferId;
            FileTransfer transfer = this.transfer;
            long size = this.size;
            String host = this.host;
            Uri uri = this.uri;
            JSONObject link = this.link;
            String name = this.name;
            String mime = this.mime;
            // JSONObject.put returns the same object, so the puts below also add directory, size,
            // host, port, target and fingerprint to args; status and release calls send all of
            // them.
            JSONObject args = new JSONObject().put("transferId", id);
            kotlin.jvm.internal.Ref.LongRef received = new kotlin.jvm.internal.Ref.LongRef();
            long elapsedRealtime = SystemClock.elapsedRealtime();
            // Starts at 0, so the first ProgressReporter call reports at once when the clock has
            // run for at least a second.
            kotlin.jvm.internal.Ref.LongRef lastReport = new kotlin.jvm.internal.Ref.LongRef();
            kotlin.jvm.internal.Ref.ObjectRef<String> savedUri = new kotlin.jvm.internal.Ref.ObjectRef<>();
            // Empty until the save returns, so every event before "complete" carries an empty uri.
            savedUri.element = "";
            try {
                // Aborts when cancelIfCurrent has set the flag; the exception lands in the
                // Exception handler below and ends as "failed".
                if (!(!transfer.cancelled)) {
                    throw new IllegalStateException("Check failed.".toString());
                }
                JSONObject json = args.put("directory", transfer.stagingDir.getAbsolutePath()).put("size", size).put("host", host);
                int port = uri.getPort() > 0 ? uri.getPort() : 443;
                // Target is the encoded path plus any query, e.g. "/f/1?t=ab" stays "/f/1?t=ab". A
                // link without "fingerprint" throws here and ends the transfer as failed.
                json = json.put("port", port).put("target", uri.getEncodedPath() + (uri.getEncodedQuery() != null ? "?" + uri.getEncodedQuery() : "")).put("fingerprint", link.getString("fingerprint"));
                transfer.request("file.download.start", json);
                File file = null;
                // Poll the core until the file has been received
                while (file == null) {
                    if (!(!transfer.cancelled)) {
                        throw new IllegalStateException("Check failed.".toString());
                    }
                    // request throws unless the response has ok true, so a refused status call
                    // also ends as failed.
                    JSONObject status = transfer.request("file.download.status", args);
                    received.element = status.getLong("received");
                    String state = status.getString("state");
                    if (kotlin.jvm.internal.Intrinsics.areEqual(state, "failed")) {
                        throw new IllegalStateException("Receive failed".toString());
                    }
                    if (kotlin.jvm.internal.Intrinsics.areEqual(state, "complete")) {
                        file = new File(status.getString("path"));
                    } else {
                        FileTransfer.reportProgress(transfer, id, received, name, mime, savedUri, size, link, elapsedRealtime, "receiving");
                        // InterruptedException from this sleep is an Exception too, so an
                        // interrupt ends the transfer as "failed".
                        Thread.sleep(250L);
                    }
                }
                if (!(!transfer.cancelled)) {
                    throw new IllegalStateException("Check failed.".toString());
                }
                FileTransfer.reportProgress(transfer, id, received, name, mime, savedUri, size, link, elapsedRealtime, "saving");
                FileSaver fileSaver = FileSaver.INSTANCE;
                Context context = transfer.context;
                savedUri.element = fileSaver.receiveFile(context, file, name, mime, new ProgressReporter(lastReport, transfer, id, received, name, mime, savedUri, size, link, elapsedRealtime)).toString();
            } catch (Exception unused) {
                try {
                    transfer.core.call("file.download.release", args);
                } catch (Throwable unused2) {
                }
                transfer.activeTransferId = "";
                FileTransfer.reportProgress(transfer, id, received, name, mime, savedUri, size, link, elapsedRealtime, "failed");
                return;
            } catch (Throwable th) {
                try {
                    transfer.core.call("file.download.release", args);
                } catch (Throwable unused3) {
                }
                transfer.activeTransferId = "";
                throw th;
            }
            // Success path; a failing release is ignored so "complete" is still reported.
            try {
                transfer.core.call("file.download.release", args);
            } catch (Throwable unused4) {
            }
            transfer.activeTransferId = "";
            FileTransfer.reportProgress(transfer, id, received, name, mime, savedUri, size, link, elapsedRealtime, "complete");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
