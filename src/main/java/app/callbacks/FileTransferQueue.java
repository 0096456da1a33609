package app.callbacks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.transfer2.TaskRunner;
import com.selvivia.src.R;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Sends a list of files one after another; each file gets a fresh transfer id and a 60 s timeout.
 */
public final class FileTransferQueue {
    /**
     * Bumped on every cancel. Runnables carry the value they were created with and drop their work
     * when it differs.
     */
    public volatile int generation;
    public volatile boolean cancelled;
    public int sentCount;
    public int failCount;
    public boolean upload;
    public final Context context;
    public final StorageProber sender;
    public final kotlin.jvm.functions.Function0<String> tokenSupplier;
    public final kotlin.jvm.functions.Function2<String, JSONObject, kotlin.Unit> messenger;
    public final Handler handler;
    public final ExecutorService executor;
    /**
     * Empty means no file is in flight. It is volatile because the executor thread reads it
     * through ActiveCheck.
     */
    public volatile String currentId;
    public String sessionKey;
    public String storageId;
    public List<String> files;
    public final TaskRunner timeoutTask;

    public FileTransferQueue(Context context, StorageProber sender, kotlin.jvm.functions.Function0<String> tokenSupplier, CommandDispatcher messenger) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(sender, "sender");
        this.context = context;
        this.sender = sender;
        this.tokenSupplier = tokenSupplier;
        this.messenger = messenger;
        handler = new Handler(Looper.getMainLooper());
        // A single thread keeps sends strictly sequential.
        executor = Executors.newSingleThreadExecutor();
        currentId = "";
        sessionKey = "";
        storageId = "";
        files = kotlin.collections.CollectionsKt.emptyList();
        timeoutTask = new TaskRunner(14, this);
    }

    /**
     * The failure toast appears only when a file was actually in flight.
     */
    public final void cancelTransfer(boolean notifyFailure) {
        try {
            if (notifyFailure && currentId.length() > 0) {
                toast(R.string.file_failed);
            }
            // Bumped before currentId is cleared, so pending results and checks already see the
            // transfer as stale.
            generation++;
            handler.removeCallbacks(timeoutTask);
            // tell the peer only while the session that started the upload is still the current one
            if (currentId.length() > 0 && upload && kotlin.jvm.internal.Intrinsics.areEqual(sessionKey, tokenSupplier.invoke())) {
                JSONObject object = new JSONObject().put("transferId", currentId);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(object, "JSONObject().put(\"transferId\", token)");
                messenger.invoke("FILE_CANCEL", object);
            }
            currentId = "";
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Failed files still count in sentCount, so sentCount is always the index of the next file.
     */
    public final void onFileDone(boolean ok) {
        handler.removeCallbacks(timeoutTask);
        currentId = "";
        if (!ok) {
            failCount++;
        }
        sentCount++;
        sendNext();
    }

    /**
     * false is the 60 s timeout's end of the file in flight: stale results and checks are dropped
     * (generation bump), the file counts as failed and the queue goes on with the next one.
     */
    public final void setActive(boolean active) {
        if (!active) {
            generation++;
            onFileDone(false);
        }
    }

    public final void sendNext() {
        // A user cancel or a changed session token ends the queue. The failure toast is skipped
        // when the user cancelled.
        if (!cancelled && kotlin.jvm.internal.Intrinsics.areEqual(tokenSupplier.invoke(), sessionKey)) {
            // An empty list finishes at once with a completion toast.
            if (sentCount >= files.size()) {
                toast(failCount == 0 ? upload ? R.string.file_complete : R.string.storage_cast_complete
                        : R.string.storage_failed_files);
                return;
            }
            int q = generation;
            String path = files.get(sentCount);
            String storageId = this.storageId;
            boolean id = upload;
            String current = UUID.randomUUID().toString();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(current, "randomUUID().toString()");
            currentId = current;
            // The 60 s timeout is armed before the work is queued. onFileDone and cancelTransfer
            // remove it.
            handler.postDelayed(timeoutTask, 60000L);
            executor.execute(new FileSendRunnable(q, this, storageId, path, id, current));
            return;
        }
        cancelTransfer(!cancelled);
    }

    public final void toast(int resId) {
        // Duration 0 is LENGTH_SHORT. The application context keeps the toast from holding an
        // activity.
        Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** Tells the sender whether the file it is working on still belongs to the running transfer. */
    public static final class ActiveCheck extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
        public final int generation;
        public final FileTransferQueue queue;
        public final String current;

        public ActiveCheck(int generation, FileTransferQueue queue, String current) {
            super(0);
            this.generation = generation;
            this.queue = queue;
            this.current = current;
        }

        @Override
        public final Object invoke() {
            // Turns false as soon as a cancel bumps the generation, the next file gets a new id,
            // or the queue is cancelled.
            return generation == queue.generation && kotlin.jvm.internal.Intrinsics.areEqual(queue.currentId, current) && !queue.cancelled;
        }
    }

    public static final class SendResultCallback extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
        public final FileTransferQueue queue;
        public final int generation;
        public final String current;
        public final boolean overwrite;

        public SendResultCallback(FileTransferQueue queue, int generation, String current, boolean overwrite) {
            super(1);
            this.queue = queue;
            this.generation = generation;
            this.current = current;
            this.overwrite = overwrite;
        }

        @Override
        public final Object invoke(Object obj) {
            boolean success = (Boolean) obj;
            FileTransferQueue queue_ = queue;
            Handler handler_ = queue_.handler;
            // The result may arrive on any thread. Posting to the main handler keeps queue state
            // changes on the main thread.
            handler_.post(new TransferResultRunnable(generation, queue_, current, success, overwrite));
            return kotlin.Unit.INSTANCE;
        }
    }
}
