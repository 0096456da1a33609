/*
 * Runs one side of a file exchange with a paired peer. A ClientSession feeds connection events and
 * commands into this listener. Incoming FILE_OFFER commands are checked and handed to a
 * FileTransfer, while outgoing files go one at a time through sendNextFile, which advances as
 * onFileStatus reports completion. The generation counter ties asynchronous work to one session
 * state: reset bumps it, and callbacks holding an older value do nothing. A main-thread timeout is
 * pushed back on each sign of progress, and close tears down the transport, executors and handler
 * callbacks.
 */
package app.callbacks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.async.ScheduledAction;
import app.async.TaskRunnable2;
import app.core.CoreClient;
import app.pairing.CompleteCallback;
import app.pairing.ConfirmTransportTask;
import app.pairing.DisconnectTransportAction;
import app.pairing.FileSaver;
import app.pairing.FileTransfer;
import app.pairing.LanPeer;
import app.pairing.ClientSession;
import app.pairing.TransportStartTask;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;
import com.selvivia.src.R;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public final class FileExchangeSession implements Closeable, ClientSession.Listener {
    public final FileTransfer offerReceiver;
    public final ClientSession connection;
    public final CoreClient client;
    public final ExecutorService executor;
    public final ScheduledExecutorService scheduler;
    public final Handler handler;
    public final Context context;
    public final FileExchangeSession.SessionListener listener;
    public final ArrayList batches;
    public final LinkedHashMap pendingMap;
    public final File outgoingDir;
    public final ServerShutdownTask timeoutTask;
    /**
     * Set by close and read from other threads; once true, UI refreshes stop and handleOffer
     * refuses every offer.
     */
    public volatile boolean closed;
    /**
     * Incremented by each reset. Async tasks and callbacks capture it and ignore their result once
     * it has moved on, so work from an abandoned transfer cannot touch the new state.
     */
    public volatile int generation;
    public boolean connected;
    /**
     * Set when an outgoing batch has sent all its files, so that a connection_failed error
     * arriving afterwards is not shown; onAck clears it.
     */
    public boolean finished;
    public ExchangeBatch outgoingBatch;
    public ExchangeFile currentTransfer;
    public ExchangeBatch incomingBatch;
    /**
     * Last acknowledgement from the peer. While it is null, offers are refused and sending waits.
     * handleOffer compares it by identity to detect that a newer ack has arrived.
     */
    public JSONObject remoteState;
    /**
     * Files of the outgoing batch in send order; fileIndex points at the next one to send.
     */
    public List<ExchangeFile> transfers;
    public int fileIndex;
    public int pendingCount;
    public String sharedText;
    /**
     * Id of the incoming batch being received. Later offers must carry the same id, unless a new
     * batch starts at index 0.
     */
    public String batchId;

    public interface SessionListener {
        void onDevicesFound(List<LanPeer> list);

        void askConfirmation(String name, String token, Function1<? super Boolean, kotlin.Unit> answer);

        void showToast(int messageResId, String... args);

        void refreshBoard();

        void dismissDialog();
    }

    /**
     * Builds the client and its ClientSession with this object as the listener, clears data left
     * behind by an earlier session, then starts the transport on the session's worker.
     */
    public FileExchangeSession(Context context, String sessionId, String deviceName, SessionListener listener) {
        this.context = context;
        this.listener = listener;
        this.batches = new ArrayList();
        this.handler = new Handler(Looper.getMainLooper());
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        this.executor = Executors.newSingleThreadExecutor();
        this.client = new CoreClient("src", sessionId, deviceName, "files");
        this.connection = new ClientSession(context, "src", sessionId, deviceName, client, scheduler, this, true);
        FileTransfer handler2 = new FileTransfer(context, client, "file-exchange-incoming", new FileExchangeSession.StateCallback());
        offerReceiver = handler2;
        transfers = kotlin.collections.CollectionsKt.emptyList();
        sharedText = "";
        batchId = "";
        pendingMap = new LinkedHashMap();
        outgoingDir = new File(context.getCacheDir(),"file-exchange-outgoing");
        timeoutTask = new ServerShutdownTask(this, 0);
        // Drops any batch list saved under this key.
        context.getSharedPreferences("file_exchange", Context.MODE_PRIVATE).edit().remove("batches").apply();
        File dir = new File(context.getFilesDir(),"file-exchange-text");
        // listFiles returns null when the directory is absent, which is treated as nothing to
        // delete; only regular files are removed, and subdirectories stay.
        File[] files = dir.listFiles();
        if (files != null) {
            ArrayList file_arrayList = new ArrayList();

            for (File value : files) {
                File f = value;
                if (f.isFile()) {
                    file_arrayList.add(f);
                }
            }

            for (File savedText : (ArrayList<File>) file_arrayList) {
                savedText.delete();
            }
        }

        ClientSession connection = this.connection;
        connection.executeOnWorker(new TransportStartTask(connection));
    }

    public final void reset() {
        generation++;
        offerReceiver.cancelIfCurrent(null);
        handler.removeCallbacks(timeoutTask);

        ExchangeBatch[] arr = {outgoingBatch, incomingBatch};
        for (ExchangeBatch batch : CollectionsKt.listOfNotNull(arr)) {
            Collection files = batch.files;
            ArrayList newFiles = new ArrayList();

            for (Object file : files) {
                if (!"complete".equals(((ExchangeFile)file).state)) {
                    newFiles.add(file);
                }
            }

            for (ExchangeFile exchangeFile : (ArrayList<ExchangeFile>) newFiles) {
                exchangeFile.state = "failed";
            }
        }

        outgoingBatch = null;
        incomingBatch = null;
        currentTransfer = null;
        transfers = kotlin.collections.CollectionsKt.emptyList();
        batchId = "";
        remoteState = null;
        listener.dismissDialog();
        // connected stays true while the disconnect runs on the worker. Its callback clears the
        // flag only if no other reset happened in the meantime, which it checks against the
        // captured generation.
        connected = true;
        final int currentGeneration = generation;
        ClientSession connection = this.connection;

        connection.executeOnWorker(new DisconnectTransportAction(connection, new Function0<kotlin.Unit>() {
            @Override
            public final kotlin.Unit invoke() {
                if (generation == currentGeneration) {
                    connected = false;
                    notifyStateChanged();
                }

                return kotlin.Unit.INSTANCE;
            }
        }));
        executor.execute(new ServerShutdownTask(this, 1));
        notifyStateChanged();
    }

    @Override
    public final void onConnectionStateChanged(String currentDeviceName, String remoteDeviceName, boolean connected) {
        // A non-null current device name counts as connected even when the flag is false.
        this.connected = connected || currentDeviceName != null;

        if (currentDeviceName != null) {
            // The name is stored sanitized, at most 80 characters long; it is later passed to each
            // new incoming ExchangeBatch.
            sharedText = sanitize(currentDeviceName);
            scheduleTimeout();
            if (outgoingBatch != null) {
                // A batch queued before connecting starts sending once a peer is known.
                sendNextFile();
            }
        } else if (!connected) {
            // reset leaves connected true for its pending disconnect, so the flag is cleared right
            // away here.
            reset();
            this.connected = false;
        }

        notifyStateChanged();
    }

    @Override
    public final void onCommand(JSONObject state, CompleteCallback complete) throws JSONException {
        boolean result;

        String type = state.getString("type");
        if ("FILE_OFFER".equals(type)) {
            // Offers are taken only while nothing is being sent and a peer ack is known; otherwise
            // the callback receives false.
            if (outgoingBatch == null && remoteState != null) {
                JSONObject state2 = state.getJSONObject("payload");
                String batchId2 = state2.getString("batchId");
                int batchCount = state2.getInt("batchCount");
                int i2 = state2.getInt("batchIndex");
                boolean valid = false;

                // Limits: a batch id of 1 to 128 characters, 1 to 28 files per batch, and an index
                // inside the batch (batchCount 3 allows indexes 0 to 2). A failed check throws
                // IllegalArgumentException instead of answering false.
                boolean validBatchId = 1 <= batchId2.length() && batchId2.length() < 129;
                boolean validBatchCount = 1 <= batchCount && batchCount < 29;
                boolean validBatchIndex = 0 <= i2 && i2 < batchCount;

                if (validBatchId && validBatchCount && validBatchIndex) {
                    if (1 <= state2.getString("transferId").length() && state2.getString("transferId").length() < 129) {
                        valid = true;
                    }

                    if (valid) {
                        int gen = generation;
                        // An offer joins the current batch by matching its id. It can start a new
                        // batch only when no incoming batch exists and it is the first file.
                        if (kotlin.jvm.internal.Intrinsics.areEqual(batchId, batchId2) || incomingBatch == null && i2 == 0) {
                            FileExchangeSession.handleOffer(FileExchangeSession.this, gen, remoteState, complete, batchCount, i2, state2, batchId2);
                        } else {
                            complete.invoke(Boolean.FALSE);
                        }
                        return;
                    }

                    throw new IllegalArgumentException("Failed requirement.".toString());
                }

                throw new IllegalArgumentException("Failed requirement.".toString());
            }

            result = false;
            complete.invoke(Boolean.valueOf(result));
        }

        else if (kotlin.jvm.internal.Intrinsics.areEqual(state.getString("type"), "FILE_CANCEL")) {
            result = true;
            // The cancel request is passed to the receiver with its transfer id and is always
            // answered true.
            offerReceiver.cancelIfCurrent(state.getJSONObject("payload").getString("transferId"));
            complete.invoke(result);
        }

        else {
            // Unknown command types are refused.
            complete.invoke(false);
        }
    }

    @Override
    public final void onPlayback(JSONObject state) {
    }

    @Override
    public final void onAck(JSONObject state) {
        // Each ack replaces the peer state and clears finished, so a later connection failure is
        // reported again.
        remoteState = state;
        finished = false;
    }

    @Override
    public final void onFileStatus(JSONObject state) {
        try {
            // Status reports are ignored unless they name the file being sent and give its exact
            // size.
            ExchangeFile transfer = currentTransfer;
            if (transfer == null) {
                return;
            }

            String transferId = state.getString("transferId");
            if (!kotlin.jvm.internal.Intrinsics.areEqual(transfer.id, transferId)) {
                return;
            }

            if (transfer.size != state.getLong("size")) {
                return;
            }

            transfer.received = state.getLong("received");
            String state2 = state.getString("state");
            transfer.state = state2;
            // Any matching report counts as progress and pushes the timeout back.
            scheduleTimeout();
            notifyStateChanged();

            // A failure reported by the peer abandons the whole batch through reset.
            if ("failed".equals(transfer.state)) {
                reset();
                return;
            }

            // On completion, the finished file is handed to a background task and the next file is
            // started; sendNextFile resets once none are left.
            if ("complete".equals(transfer.state)) {
                executor.execute(new ScheduledAction(this, transfer, 19));
                currentTransfer = null;
                fileIndex++;
                FileExchangeSession.this.sendNextFile();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void onDisconnected() {
        listener.dismissDialog();
    }

    @Override
    public final void showError(int messageResId, String... args) {
        // Once a batch has finished, the connection dropping is expected and is not shown.
        if (messageResId == R.string.connection_failed && finished) {
            return;
        }

        Integer[] displayable_events = {
                R.string.discovery_started,
                R.string.connection_success,
                R.string.disconnected
        };
        // Discovery, connection and disconnect notices are not toasted. All other messages are,
        // with their format arguments copied.
        if (!CollectionsKt.listOf(displayable_events).contains(messageResId)) {
            listener.showToast(messageResId, Arrays.copyOf(args, args.length));
        }
    }

    @Override
    public final void onPeerNameChanged(String peerId, String deviceName, String token) {
        scheduleTimeout();
        // The peer's name is sanitized before it appears in the confirmation prompt.
        String deviceName2 = sanitize(deviceName);

        listener.askConfirmation(deviceName2, token, new Function1<Boolean, kotlin.Unit>() {
            @Override
            public final kotlin.Unit invoke(Boolean value) {
                boolean booleanValue = value.booleanValue();
                ClientSession conn = FileExchangeSession.this.connection;
                // The user's answer goes back to the transport on its worker, together with the id
                // of the peer that asked.
                conn.executeOnWorker(new ConfirmTransportTask(conn, peerId, booleanValue));
                return kotlin.Unit.INSTANCE;
            }
        });

    }

    @Override
    public final void onPeersChanged(List<LanPeer> discoveredPeers) {
        listener.onDevicesFound(discoveredPeers);
    }

    /**
     * Sends the file at fileIndex, or finishes the batch when every file is done. It returns early
     * when there is no outgoing batch, or when files remain but no peer ack has arrived yet.
     * Registration runs on the executor with the current generation, ack state, batch id, total
     * and index (for example, index 1 of 3 files). Finishing sets finished before calling reset,
     * so a following connection_failed is not shown.
     */
    public final void sendNextFile() {
        ExchangeBatch batch = outgoingBatch;
        if (batch == null) {
            return;
        }

        if (fileIndex < transfers.size()) {
            JSONObject state = remoteState;
            if (state == null) {
                return;
            }

            ExchangeFile transfer = transfers.get(fileIndex);
            currentTransfer = transfer;
            transfer.state = "preparing";
            notifyStateChanged();
            scheduleTimeout();
            final int gen = generation;
            final int expectedTransfers = transfers.size();
            final int i = fileIndex;
            executor.execute(new FileRegistrationTask(this,gen, state,transfer, batch.exchangeId, expectedTransfers, i));
        } else {
            finished = true;
            reset();
            return;
        }
    }

    /**
     * Removes one file, or the whole batch when transfer is null, from the list shown to the user.
     * A batch still in progress is reset first. The removed files are handed to a background task;
     * when the whole batch goes, the task gets a copy of its file list.
     */
    public final void removeTransfer(ExchangeBatch batch, ExchangeFile transfer) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(batch, "batch");
        if (isCurrentBatch(batch)) {
            reset();
        }
        List<ExchangeFile> files = batch.files;
        List batch_files = transfer != null ? CollectionsKt.listOf(transfer) : CollectionsKt.toList(files);

        executor.execute(new TaskRunnable2(batch_files, batch, this, 12));
        ArrayList batches = this.batches;
        if (transfer != null) {
            files.remove(transfer);
            int lastIdx = files.size();
            int count = batch.count;

            // The expected count drops by one but never below the number of files left. Count 5
            // with 3 files remaining gives 4, while count 3 with 3 remaining stays 3.
            int newCount = count - 1 < lastIdx ? lastIdx : count - 1;
            batch.count = newCount;

            // A batch whose last file is removed leaves the list.
            if (files.isEmpty()) {
                batches.remove(batch);
            }
        }
        else{
            batches.remove(batch);
        }

        notifyStateChanged();
    }

    /**
     * Drops control and format characters, then keeps the first 80 characters. For example, a name
     * with a line break or a zero-width space loses those characters, and a 100-character name is
     * cut to 80.
     */
    public static String sanitize(String value) {
        StringBuilder filteredBuilder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean isControl = Character.isISOControl(c) || Character.getType(c) == Character.FORMAT;
            if (!isControl) {
                filteredBuilder.append(c);
            }
        }
        String filtered = filteredBuilder.toString();
        int limit = 80;
        return StringsKt.take(filtered, limit);
    }

    /**
     * Shuts the session down. reset and closed come first, so callbacks arriving during teardown
     * are ignored and the UI is no longer refreshed.
     */
    @Override
    public final void close() {
        reset();
        closed = true;
        offerReceiver.cancelIfCurrent(null);
        offerReceiver.executor.shutdown();
        connection.close();
        // The client closes on the worker after the transport has stopped there; the worker ends.
        scheduler.execute(new ServerShutdownTask(this, 2));
        // shutdown still runs the task queued just before it, then ends the scheduler.
        scheduler.shutdown();
        // Removes every pending callback on the main handler, including the timeout.
        handler.removeCallbacksAndMessages(null);
        ArrayList batches = this.batches;
        ArrayList finalBatches = new ArrayList();

        // Collects the text files of the batches not marked incoming, then clears the list. Those
        // files go to one last executor task, which is queued before the executor shuts down so it
        // still runs.
        for (Object batch : batches) {
            ExchangeBatch b = (ExchangeBatch) batch;

            if (!b.incoming) {
                finalBatches.add(batch);
            }
        }

        ArrayList incomingFiles = new ArrayList();
        for (ExchangeBatch batch2 : (ArrayList<ExchangeBatch>) finalBatches) {
            CollectionsKt.addAll(incomingFiles, batch2.files);
        }

        ArrayList textFiles = new ArrayList();
        for (Object curFile : incomingFiles) {
            ExchangeFile f = (ExchangeFile) curFile;
            if (f.text) {
                textFiles.add(curFile);
            }
        }

        this.batches.clear();
        executor.execute(new ScheduledAction(textFiles, this, 18));
        executor.shutdown();
    }

    /**
     * Decides one offer that onCommand has already checked. It answers false in these cases: the
     * session is closed, a reset happened, or a newer ack arrived; the file does not fit the
     * batch's count or next position; its transfer id is already in the batch; or a text offer is
     * not text/plain. Otherwise the receiver is asked, and the file is added only if the receiver
     * accepts.
     */
    public static void handleOffer(FileExchangeSession session, int generation, JSONObject remoteState, CompleteCallback complete, int batchCount, int batchIndex, JSONObject state, String batchId) throws JSONException {
        Boolean result;

        if (!session.closed && session.generation == generation && session.remoteState == remoteState) {
            ExchangeBatch batch = session.incomingBatch;
            boolean transferExists;
            if (batch == null) {
                // The first offer creates the incoming batch. It goes to the front of the list once
                // that offer is accepted.
                batch = new ExchangeBatch(true, null, session.sharedText, batchCount, 5);
            }
            // Offers must arrive in order. With 2 files already received, the next batchIndex must
            // be 2, and batchCount must equal the count given by the first offer.
            if (batch.count != batchCount || batchIndex != batch.files.size()) {
                result = Boolean.FALSE;
                complete.invoke(result);
            }else{
                transferExists = false;
                Object element;
                if (batch.files instanceof Collection && ((Collection)batch.files).isEmpty()) {
                    transferExists = false;
                } else {
                    Iterator iterator = batch.files.iterator();

                    while(iterator.hasNext()) {
                        element = iterator.next();
                        ExchangeFile f = (ExchangeFile) element;
                        transferExists = kotlin.jvm.internal.Intrinsics.areEqual(f.id, state.getString("transferId"));
                        if (transferExists) {
                            transferExists = true;
                            break;
                        }
                    }
                }

                if(transferExists){
                    result = Boolean.FALSE;
                    complete.invoke(result);
                }
                else{
                    boolean invalidTextMime = false;

                    if (state.optBoolean("text")){
                        invalidTextMime = !kotlin.jvm.internal.Intrinsics.areEqual(state.getString("mimeType"), "text/plain");
                    }

                    if (invalidTextMime) {
                        result = Boolean.FALSE;
                        complete.invoke(result);
                    }else{
                        String saveName;
                        ExchangeFile file;
                        JSONObject payload;

                        // Text offers get a timestamp name and file names are sanitized; the
                        // receiver gets a copy of the payload carrying the name actually used.
                        saveName = state.optBoolean("text")
                                ? ExchangeFiles.timestampName()
                                : FileSaver.sanitizeFileName(state.getString("name"));

                        file = new ExchangeFile(state.getString("transferId"), "", saveName,
                        state.getString("mimeType"), state.getLong("size"), "receiving", state.optBoolean("text"), 64);

                        payload = new JSONObject(state.toString()).put("name", saveName);

                        Object outcome;
                        FileTransfer receiver;
                        JSONObject offered;

                        try{
                            offered = payload;
                            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(offered, "offered");
                            receiver = session.offerReceiver;
                            outcome = receiver.offer(offered, remoteState);
                        }
                        catch (Throwable th3) {
                            // Any throw from the receiver becomes a refusal rather than escaping.
                            outcome = new kotlin.Result.Failure(th3);
                        }

                        Boolean resultStatus = outcome instanceof kotlin.Result.Failure ? Boolean.FALSE : (Boolean)outcome;
                        if (resultStatus.booleanValue()) {
                            session.batchId = batchId;
                            if (session.incomingBatch != batch) {
                                session.incomingBatch = batch;
                                session.batches.add(0, batch);
                            }
                            batch.files.add(file);
                            session.scheduleTimeout();
                            session.notifyStateChanged();
                        }

                        complete.invoke(resultStatus);
                    }

                }

            }
        } else {
            result = Boolean.FALSE;
            complete.invoke(result);
        }
    }

    public final boolean isCurrentBatch(ExchangeBatch batch){
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(batch, "batch");
        return batch == outgoingBatch || batch == incomingBatch;
    }

    /**
     * Calls the client and unwraps the reply. A reply without ok set to true throws
     * IllegalStateException carrying the error object's JSON text, or an empty message when there
     * is no error object; otherwise the data object is returned.
     */
    public final JSONObject request(String type, JSONObject payload) throws JSONException {
        JSONObject response = client.call(type, payload);

        if (!response.optBoolean("ok")) {
            JSONObject error = response.optJSONObject("error");
            String rawError = error != null ? error.toString() : null;

            String errorMsg = rawError != null ? rawError : "";
            throw new IllegalStateException(errorMsg.toString());
        }

        JSONObject data = response.getJSONObject("data");
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(data, "result.getJSONObject(\"data\")");

        return data;
    }

    /**
     * Restarts the 150-second timer, so timeoutTask runs only after that long without progress.
     */
    public final void scheduleTimeout() {
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, 150000L);
    }

    public final void notifyStateChanged() {
        if (!closed) {
            listener.refreshBoard();
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Given to the receiver as its state callback. Each state object is posted to the main looper,
     * wrapped together with this session.
     */
    class StateCallback extends kotlin.jvm.internal.Lambda implements Function1 {
        StateCallback() {
            super(1);
        }

        @Override
        public final Object invoke(Object value) {
            JSONObject state = (JSONObject) value;
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(state, "state");
            handler.post(new ScheduledAction(FileExchangeSession.this, state, 20));
            return kotlin.Unit.INSTANCE;
        }
    }

}
