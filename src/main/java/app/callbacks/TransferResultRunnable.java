package app.callbacks;

import com.selvivia.src.R;

public final class TransferResultRunnable implements Runnable {
    public final int generation;
    public final FileTransferQueue queue;
    public final String id;
    public final boolean success;
    public final boolean overwrite;

    public TransferResultRunnable(int generation_, FileTransferQueue queue_, String id_, boolean success_, boolean overwrite_) {
        this.generation = generation_;
        this.queue = queue_;
        this.id = id_;
        this.success = success_;
        this.overwrite = overwrite_;
    }

    @Override
    public final void run() {
        int i = this.generation;
        FileTransferQueue queue_ = this.queue;
        String s = this.id;
        boolean z = this.success;
        boolean z_2 = this.overwrite;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(queue_, "this$0");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(s, "$current");
        // Results for an older generation or for a file that is no longer current are ignored.
        if (i != queue_.generation || !kotlin.jvm.internal.Intrinsics.areEqual(queue_.currentId, s)) {
            return;
        } else if (!z) {
            queue_.onFileDone(false);
        } else if (!z_2 && queue_.sentCount == 0) {
            queue_.toast(R.string.storage_sent);
        }
    }
}
