/*
 * Checks a request to play or transfer one file from a saved remote storage, then sends a
 * STORAGE_PROBE command that carries only the storage's protocol. probe validates the MIME type
 * and session id, reads the entry for the alias from SecureStore, stats the remote path and builds
 * the full request payload. That payload, the session id and both callbacks go to
 * RemoteCheckCallback, which is passed as the command's boolean callback.
 */
package app.callbacks;

import com.jcraft.jsch.SftpException;
import com.selvivia.src.MainActivity;
import app.callbacks.FileTransferQueue.ActiveCheck;
import app.callbacks.FileTransferQueue.SendResultCallback;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import app.storage.remote.RemoteAccess;
import app.storage.remote.StorageEntry;
import app.storage.remote.StorageLocation;
import app.storage.remote.RemoteStorageWire;
import app.transfer.SecureStore;
import kotlin.text.StringsKt;
import selvivia.common.AppHelpers;

public final class StorageProber {

    public final Function0<String> sessionSupplier;

    public final Function3<String, JSONObject, Function1<? super Boolean, Unit>, Unit> commandSender;

    public final SecureStore storageHelper;

    public final void probe(String alias, String path, String mimeType, boolean isTransfer, String mediaId, ActiveCheck activeCheck, SendResultCallback sendResultCallback) throws SftpException, IOException, JSONException {
        // The MIME type must be 1 to 128 characters long: 128 passes, while an empty type or 129
        // characters throws IllegalArgumentException.
        if (!(1 <= mimeType.length() && mimeType.length() < 129)) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        // Playback accepts only video/, audio/ or image/ types, matched case-sensitively, so
        // "Video/mp4" fails. A transfer accepts any type.
        if (!(isTransfer || StringsKt.startsWith(mimeType, "video/", false) || StringsKt.startsWith(mimeType, "audio/", false) || StringsKt.startsWith(mimeType, "image/", false))) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        final String sessionId = (String) sessionSupplier.invoke();
        if (!(sessionId.length() > 0)) {
            throw new IllegalStateException("Check failed.".toString());
        }
        final StorageLocation config = StorageLocation.of(storageHelper.readEntry(alias), path);
        final RemoteAccess access = AppHelpers.createStorageClient(config.config);
        StorageEntry entry;
        try {
            // The client is closed on both paths. When stat fails, closeFinally closes it and the
            // stat exception is rethrown.
            entry = access.stat(config.path);
        } catch (Throwable t) {
            kotlin.io.CloseableKt.closeFinally(access, t);
            throw t;
        }
        kotlin.io.CloseableKt.closeFinally(access, null);
        final boolean directory = entry.directory;
        final long size = entry.size;
        // Directories and entries with a negative size are refused.
        if (!(!directory && size >= 0L)) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        // activeCheck is asked only after the remote stat. A request that is no longer active by
        // then ends with IllegalStateException, and nothing is sent.
        if (!((Boolean) activeCheck.invoke()).booleanValue()) {
            throw new IllegalStateException("Check failed.".toString());
        }
        // The same mediaId goes into mediaId and into either transferId or playId, depending on
        // isTransfer.
        final JSONObject put = new JSONObject().put("storage", RemoteStorageWire.encode(config.config)).put("path", entry.path).put("size", size).put("name", entry.name).put("mimeType", mimeType).put("mediaId", mediaId).put(isTransfer ? "transferId" : "playId", mediaId);
        final JSONObject put2 = new JSONObject().put("protocol", config.config.protocol);
        Intrinsics.checkNotNullExpressionValue(put2, "JSONObject().put(\"protocol\", config.protocol)");
        final RemoteCheckCallback remoteCheckCallback = new RemoteCheckCallback(activeCheck, this, sessionId, isTransfer, put, sendResultCallback);
        commandSender.invoke("STORAGE_PROBE", put2, remoteCheckCallback);
    }

    /**
     * The activity is used only to build the SecureStore; the session supplier and the command
     * function are kept as given.
     */
    public StorageProber(MainActivity mainActivity, final Function0<String> sessionIdSupplier, final Function3 uiThreadInvoker) {
        Intrinsics.checkNotNullParameter(mainActivity, "context");
        this.sessionSupplier = sessionIdSupplier;
        this.commandSender = (Function3<String, JSONObject, Function1<? super Boolean, Unit>, Unit>) (Function3) uiThreadInvoker;
        this.storageHelper = new SecureStore(mainActivity);
    }
}
