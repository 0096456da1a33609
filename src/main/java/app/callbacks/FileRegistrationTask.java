/*
 * Background job that publishes one outgoing file through the exchange server and reports the
 * result to the session's handler thread. It starts the server on first use and stores the
 * returned port in pendingCount. It then registers the content by file descriptor, or by copying
 * it to a temporary file if that fails. Finally it grants access for a day and builds the entry
 * with an https URL. At each stage it aborts if the session is closed or its generation has
 * changed. Any Exception ends in a posted failure notice instead.
 */
package app.callbacks;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

import app.media.ActionRunnable;
import kotlin.Result.Failure;
import kotlin.jvm.internal.Intrinsics;

public final class FileRegistrationTask implements Runnable {
    /**
     * batchId, batchCount and batchIndex are copied into the posted entry unchanged.
     */
    public final int batchCount;
    public final int batchIndex;
    /**
     * The session generation captured when the task was queued. A mismatch means the session was
     * reset and this work is stale.
     */
    public final int generation;
    public final JSONObject details;
    public final ExchangeFile file;
    public final String batchId;
    public final FileExchangeSession owner;

    public FileRegistrationTask(FileExchangeSession owner, int generation, JSONObject details, ExchangeFile file,
                                String batchId, int batchCount, int batchIndex) {
        this.owner = owner;
        this.generation = generation;
        this.details = details;
        this.file = file;
        this.batchId = batchId;
        this.batchCount = batchCount;
        this.batchIndex = batchIndex;
    }

    @Override public void run() {
        FileExchangeSession session = owner;
        int gen = generation;
        JSONObject details = this.details;
        ExchangeFile file = this.file;
        String batchId = this.batchId;
        int batchCount = this.batchCount;
        int batchIndex = this.batchIndex;
        Intrinsics.checkNotNullParameter(session, "this$0");
        Intrinsics.checkNotNullParameter(details, "$details");
        Intrinsics.checkNotNullParameter(file, "$file");
        Intrinsics.checkNotNullParameter(batchId, "$batchId");
        try {
            if (session.closed || session.generation != gen) throw new IllegalStateException("Check failed.".toString());
            // A pendingCount of 0 means no server is running yet. It is replaced by the port the
            // server reports, which later becomes the URL's port.
            if (session.pendingCount == 0) {
                File identityFile = new File(session.context.getFilesDir(), "file-exchange-identity/identity.pem");
                String identity = kotlin.io.FilesKt.readText(identityFile, kotlin.text.Charsets.UTF_8);
                // The same PEM text is passed as both certificate and private key. Port 0 lets the
                // server choose its port.
                JSONObject put = new JSONObject().put("bind", details.getString("localHost")).put("port", 0).put("certificatePem", identity).put("privateKeyPem", identity);
                Intrinsics.checkNotNullExpressionValue(put, "JSONObject().put(\"bind\",\u2026privateKeyPem\", identity)");
                session.pendingCount = session.request("server.start", put).getInt("port");
            }
            JSONObject args = new JSONObject().put("name", file.name).put("mimeType", file.mime);
            Uri uri = Uri.parse(file.uri);
            // Try to share the content through its file descriptor first.
            Object registered;
            try {
                AssetFileDescriptor descriptor = session.context.getContentResolver().openAssetFileDescriptor(uri, "r");
                if (descriptor == null) {
                    registered = null;
                } else {
                    Throwable failure = null;
                    try {
                        // Uses the declared length, or, if that is unknown (negative), the file
                        // size minus the start offset. Example: declared -1, size 5000, offset 0
                        // gives 5000.
                        long length = descriptor.getDeclaredLength() >= 0L ? descriptor.getDeclaredLength() : descriptor.getParcelFileDescriptor().getStatSize() - descriptor.getStartOffset();
                        // A negative length throws, which moves registration to the copy path
                        // below.
                        if (length < 0L) throw new IllegalStateException("Check failed.".toString());
                        JSONObject pfd = args.put("fd", descriptor.getParcelFileDescriptor().getFd()).put("offset", descriptor.getStartOffset()).put("length", length);
                        Intrinsics.checkNotNullExpressionValue(pfd, "args.put(\"fd\", descripto\u2026et).put(\"length\", length)");
                        registered = session.request("media.registerFd", pfd);
                    } catch (Throwable throwable) {
                        failure = throwable;
                        throw throwable;
                    } finally {
                        // The descriptor is closed once the request returns or throws, and the
                        // original exception stays the primary one.
                        kotlin.io.CloseableKt.closeFinally(descriptor, failure);
                    }
                }
            } catch (Throwable throwable) {
                // Any failure, from opening the descriptor or from the server request, becomes a
                // Failure. That leaves result null so the copy path runs.
                registered = new Failure(throwable);
            }
            JSONObject result = (JSONObject) (registered instanceof Failure ? null : registered);
            if (result == null) {
                // Otherwise copy the content into a temporary file and register that.
                File outDir = session.outgoingDir;
                if (!(outDir.isDirectory() || outDir.mkdirs())) throw new IllegalStateException("Check failed.".toString());
                // The temporary file is named by the transfer id, so a repeated id overwrites the
                // earlier copy.
                File temp = new File(session.outgoingDir, file.id);
                InputStream input = session.context.getContentResolver().openInputStream(uri);
                if (input == null) throw new IllegalStateException("Required value was null.".toString());
                Throwable inputFailure = null;
                try {
                    FileOutputStream outStream = new FileOutputStream(temp);
                    Throwable outputFailure = null;
                    try {
                        // Copies in 256 KiB chunks.
                        byte[] buffer = new byte[262144];
                        long lastReported = 0L;
                        while (true) {
                            // Checked before every chunk so a closed or reset session stops a long
                            // copy early.
                            if (session.closed || session.generation != gen) throw new IllegalStateException("Check failed.".toString());
                            int read = input.read(buffer);
                            if (read < 0) {
                                break;
                            }
                            // Each chunk needs more than its size plus 32 MiB free. For example, a
                            // full 262144-byte read needs over 33816576 usable bytes or the copy
                            // fails.
                            if (session.outgoingDir.getUsableSpace() <= read + 33554432L) throw new IllegalStateException("Check failed.".toString());
                            outStream.write(buffer, 0, read);
                            long now = SystemClock.elapsedRealtime();
                            // Progress is posted at most once per second. ServerNotifyTask kind 0
                            // reschedules the session timeout only while the generation still
                            // matches.
                            if (now - lastReported > 1000L) {
                                session.handler.post(new ServerNotifyTask(session, gen, 0));
                                lastReported = now;
                            }
                        }
                    } catch (Throwable throwable) {
                        outputFailure = throwable;
                        throw throwable;
                    } finally {
                        kotlin.io.CloseableKt.closeFinally(outStream, outputFailure);
                    }
                } catch (Throwable throwable) {
                    inputFailure = throwable;
                    throw throwable;
                } finally {
                    kotlin.io.CloseableKt.closeFinally(input, inputFailure);
                }
                JSONObject argsPath = args.put("path", temp.getAbsolutePath());
                Intrinsics.checkNotNullExpressionValue(argsPath, "args.put(\"path\", temp.absolutePath)");
                result = session.request("media.registerFile", argsPath);
            }
            String mediaId = result.getString("mediaId");
            // Recorded before the generation check so ServerShutdownTask's cleanup removes this
            // media even if the task aborts right after.
            session.pendingMap.put(file.id, mediaId);
            if (session.closed || session.generation != gen) throw new IllegalStateException("Check failed.".toString());
            // Access is granted for 86400 seconds, which is 24 hours.
            JSONObject grantArgs = new JSONObject().put("mediaId", mediaId).put("ttlSeconds", 86400);
            Intrinsics.checkNotNullExpressionValue(grantArgs, "JSONObject().put(\"mediaI\u2026.put(\"ttlSeconds\", 86400)");
            JSONObject grantResult = session.request("media.grant", grantArgs);
            String localHost = details.getString("localHost");
            Intrinsics.checkNotNullExpressionValue(localHost, "host");
            // IPv6 literals need brackets inside a URL.
            String host = kotlin.text.StringsKt.contains(localHost, ':', false) ? "[" + localHost + "]" : localHost;
            JSONObject entry = new JSONObject().put("transferId", file.id).put("mediaId", mediaId)
                    .put("url", "https://" + host + ":" + session.pendingCount + grantResult.getString("path"))
                    .put("name", file.name).put("mimeType", file.mime).put("size", result.getLong("size"))
                    .put("batchId", batchId).put("batchCount", batchCount).put("batchIndex", batchIndex)
                    .put("text", file.text);
            // Success is handed to the handler thread, which receives both the registration result
            // and the built entry.
            session.handler.post(new ActionRunnable(session, gen, file, result, entry, 1));
            return;
        } catch (Exception exception) {
            // Reported as a failed operation below.
        }
        // Failure posts kind 1, which shows a toast and resets the session if the generation is
        // still current.
        session.handler.post(new ServerNotifyTask(session, gen, 1));
    }
}
