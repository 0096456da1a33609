/*
 * Continuation run with the boolean outcome of a storage check, deciding whether a remote load or
 * file command still goes out. It re-reads the activity-alive check and the prober's current
 * session at call time, so a session change while the check ran cancels the command. onResult is
 * either passed to commandSender as the completion callback or called with false right here.
 */
package app.callbacks;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

/**
 * Once the check succeeds, forwards a remote load or file request if the
 * session is still current; otherwise reports failure to onResult.
 */
public final class RemoteCheckCallback extends Lambda implements Function1 {
    public final Function0<Boolean> activeCheck;
    public final StorageProber handler;
    public final String sessionId;
    public final boolean isFile;
    public final JSONObject request;
    public final Function1<Boolean, Unit> onResult;

    public RemoteCheckCallback(FileTransferQueue.ActiveCheck activityChecker, StorageProber resultListener, String sessionId, boolean isFile, JSONObject request, FileTransferQueue.SendResultCallback onLoadResult) {
        super(1);
        this.activeCheck = activityChecker;
        this.handler = resultListener;
        this.sessionId = sessionId;
        this.isFile = isFile;
        this.request = request;
        this.onResult = onLoadResult;
    }

    @Override
    public final Object invoke(Object data) {
        boolean result = ((Boolean) data).booleanValue();
        Function1<Boolean, Unit> onResult = this.onResult;
        if (result) {
            if (activeCheck.invoke().booleanValue() && Intrinsics.areEqual(handler.sessionSupplier.invoke(), sessionId)) {
                // isFile picks FILE_REMOTE over LOAD_REMOTE; the request JSON is sent unchanged.
                String command = isFile ? "FILE_REMOTE" : "LOAD_REMOTE";
                JSONObject request = this.request;
                Intrinsics.checkNotNullExpressionValue(request, "payload");
                StorageProber commandSender = handler;
                commandSender.commandSender.invoke(command, request, onResult);
                return Unit.INSTANCE;
            }
        }
        // Reached when the check failed, the activity is no longer active or the session changed.
        onResult.invoke(Boolean.FALSE);
        return Unit.INSTANCE;
    }

}
