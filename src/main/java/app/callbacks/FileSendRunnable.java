package app.callbacks;

import app.async.TaskRunnable;
import app.pairing.MimeTypes;

/**
 * Runs on the queue's single-thread executor, so files are handled one at a time in submission
 * order.
 */
public final class FileSendRunnable implements Runnable {
    public final int generation;
    public final FileTransferQueue queue;
    public final String id;
    public final String path;
    public final boolean overwrite;
    public final String current;

    public FileSendRunnable(int generation_, FileTransferQueue queue_, String id_, String path_, boolean overwrite_, String current_) {
        this.generation = generation_;
        this.queue = queue_;
        this.id = id_;
        this.path = path_;
        this.overwrite = overwrite_;
        this.current = current_;
    }

    @Override
    public final void run() {
        int i = generation;
        FileTransferQueue queue_ = queue;
        String s = id;
        String s2 = path;
        boolean z = overwrite;
        String s_ = current;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(queue_, "this$0");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(s, "$id");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(s2, "$path");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(s_, "$current");
        try {
            // The task may start after a cancel or a newer send. A changed generation or the
            // cancelled flag makes it a no-op.
            if (i == queue_.generation && !queue_.cancelled) {
                StorageProber storageProber = queue_.sender;
                String mimeType = MimeTypes.resolveMimeType(s2, null);
                if (mimeType == null) {
                    // Paths with no known type are sent as a generic binary stream.
                    mimeType = "application/octet-stream";
                }
                storageProber.probe(s, s2, mimeType, z, s_, new FileTransferQueue.ActiveCheck(i, queue_, s_), new FileTransferQueue.SendResultCallback(queue_, i, s_, z));
            }
        } catch (Exception ex) {
            // Any failure while starting the send is reported back on the main thread with the
            // same generation and id.
            queue_.handler.post(new TaskRunnable(i, queue_, s_));
        }
    }
}
