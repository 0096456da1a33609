package app.pairing;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import java.io.File;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.CoreClient;
import app.media.PinnedConnections;
import app.transfer2.TaskRunner;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps at most one download active and routes its events. offer validates a payload, records its
 * id and queues a DownloadTask on a single-thread executor; the task polls cancelled and clears
 * activeTransferId when done. cancelIfCurrent sets that flag, reportProgress builds each event for
 * onEvent, and request unwraps core responses for the task.
 */
public final class FileTransfer {
    public final Context context;
    public final CoreClient core;
    public final kotlin.jvm.functions.Function1<JSONObject, kotlin.Unit> onEvent;
    public final ExecutorService executor;
    public final File stagingDir;
    public volatile String activeTransferId;
    public volatile boolean cancelled;

    @SuppressWarnings("unchecked")
    public FileTransfer(Context context, CoreClient core, String stagingName, kotlin.jvm.functions.Function1 onEvent) {
        this.context = context;
        this.core = core;
        this.onEvent = (kotlin.jvm.functions.Function1<JSONObject, kotlin.Unit>) onEvent;
        // One worker thread runs queued tasks one at a time in submission order.
        this.executor = Executors.newSingleThreadExecutor();
        this.stagingDir = new File(context.getFilesDir(), stagingName);
        this.activeTransferId = "";
        // Queued in the constructor, so it runs before any download task submitted later.
        this.executor.execute(new TaskRunner(9, this));
    }

    // Starts a download unless another transfer is active.
    public final boolean offer(JSONObject payload, JSONObject link) throws UnknownHostException, JSONException {
        // A non-empty id means a transfer is still running; the caller gets false rather than an
        // exception.
        if (this.activeTransferId.length() > 0) {
            return false;
        }
        String id = payload.getString("transferId");
        long size = payload.getLong("size");
        // A negative size throws IllegalArgumentException; zero is allowed.
        if (!(size >= 0L)) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        String url = payload.getString("url");
        String host = link.getString("remoteHost");
        // Runs before any field changes, so if it throws, no transfer is started and the slot
        // stays free.
        PinnedConnections.INSTANCE.validateUrl(url, host);
        String mime = payload.getString("mimeType");
        boolean text = payload.optBoolean("text");
        // Text transfers must declare exactly "text/plain".
        if (text && !kotlin.jvm.internal.Intrinsics.areEqual(mime, "text/plain")) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        String name;
        if (text) {
            // Name is a year-to-millisecond timestamp plus ".txt"; Locale.ROOT keeps the digits
            // ASCII whatever the device language.
            name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ROOT).format(new Date()) + ".txt";
        } else {
            name = FileSaver.sanitizeFileName(payload.getString("name"));
        }
        Uri uri = Uri.parse(url);
        // Set before queueing so a second offer is refused and cancelIfCurrent can match this id;
        // clearing cancelled stops an earlier cancel from aborting the new transfer.
        this.activeTransferId = id;
        this.cancelled = false;
        this.executor.execute(new DownloadTask(id, this, size, host, uri, link, name, mime));
        return true;
    }

    /**
     * Speed is bytes per second: received times 1000 over elapsed ms, e.g. 500000 bytes after 2000
     * ms gives 250000.0. Elapsed is clamped to at least 1 ms to avoid dividing by zero. A link
     * without "sessionId" throws and is rethrown unchecked.
     */
    public static final void reportProgress(FileTransfer transfer, String transferId, kotlin.jvm.internal.Ref.LongRef received, String name, String mime, kotlin.jvm.internal.Ref.ObjectRef<String> savedUri, long size, JSONObject link, long started, String state) {
        try {
            kotlin.jvm.functions.Function1<JSONObject, kotlin.Unit> onEvent = transfer.onEvent;
            JSONObject event = new JSONObject().put("transferId", transferId).put("state", state).put("received", received.element).put("name", name).put("mimeType", mime).put("uri", savedUri.element).put("size", size).put("sessionId", link.getString("sessionId"));
            double d = received.element * 1000.0;
            long longValue = SystemClock.elapsedRealtime() - started;
            if (longValue < 1) {
                longValue = 1;
            }
            JSONObject withSpeed = event.put("speed", d / longValue);
            onEvent.invoke(withSpeed);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns the "data" object only when "ok" is true; false or absent throws
     * IllegalStateException, and ok without data throws JSONException.
     */
    public final JSONObject request(String method, JSONObject args) throws JSONException {
        JSONObject response = this.core.call(method, args);
        if (response.optBoolean("ok")) {
            JSONObject data = response.getJSONObject("data");
            return data;
        }
        throw new IllegalStateException("Check failed.".toString());
    }

    public final void cancelIfCurrent(String transferId) {
        // A null id cancels whatever is active; when idle it only sets the flag, which the next
        // offer resets.
        if (transferId == null || kotlin.jvm.internal.Intrinsics.areEqual(transferId, this.activeTransferId)) {
            this.cancelled = true;
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
