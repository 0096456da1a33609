/*
 * Defers one of two follow-up steps and runs it later, chosen by kind: kind 0 prepares a media
 * source on an ExoMediaPlayer, and any other kind finishes registering an ExchangeFile and offers
 * it over the session's connection. Both paths first compare the captured index with the owner's
 * current generation. They give up if the owner was released or closed, or has moved on, so a
 * stale task never acts on newer state. The four Object fields are cast according to kind, so the
 * constructor's argument order must match the casts in run.
 */
package app.media;

import app.callbacks.ExchangeFile;
import app.callbacks.FileExchangeSession;
import app.callbacks.ReceiveStateCallback;
import app.pairing.ClientSession;
import app.pairing.SessionRequestAction;

import com.google.android.exoplayer2.upstream.DataSource;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class ActionRunnable implements Runnable {
    public final int kind;
    public final int index;
    public final Object item;
    public final Object owner;
    public final Object arg;
    public final Object factory;

    /**
     * Argument order differs from field order: obj2 becomes arg and obj3 becomes item. For kind 0,
     * run casts these to the type string and the Playable; for other kinds, to the ExchangeFile
     * and the registration JSON.
     */
    public ActionRunnable(Object obj, int i, Object obj2, Object obj3, Object obj4, int i2) {
        this.kind = i2;
        this.owner = obj;
        this.index = i;
        this.arg = obj2;
        this.item = obj3;
        this.factory = obj4;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            switch (this.kind) {
                case 0:
                    ExoMediaPlayer exoMediaPlayer = (ExoMediaPlayer) this.owner;
                    String str = (String) this.arg;
                    Playable playable = (Playable) this.item;
                    DataSource.Factory playerFactory = (DataSource.Factory) this.factory;
                    Intrinsics.checkNotNullParameter(exoMediaPlayer, "this$0");
                    Intrinsics.checkNotNullParameter(str, "$type");
                    Intrinsics.checkNotNullParameter(playable, "$item");
                    Intrinsics.checkNotNullParameter(playerFactory, "$factory");
                    // Only prepare if the player is still alive and no newer item was loaded meanwhile.
                    if (exoMediaPlayer.released || this.index != exoMediaPlayer.generation) {
                        return;
                    }
                    exoMediaPlayer.prepareSource(playable, playerFactory, str);
                    return;
                default:
                    FileExchangeSession fileExchangeSession = (FileExchangeSession) this.owner;
                    int i = this.index;
                    ExchangeFile exchangeFile = (ExchangeFile) this.arg;
                    JSONObject jSONObject = (JSONObject) this.item;
                    JSONObject jSONObject2 = (JSONObject) this.factory;
                    Intrinsics.checkNotNullParameter(fileExchangeSession, "this$0");
                    Intrinsics.checkNotNullParameter(exchangeFile, "$file");
                    Intrinsics.checkNotNullParameter(jSONObject, "$registered");
                    // Same staleness guard as kind 0: if index 3 was captured and the session's
                    // generation has since moved to 4, the offer is dropped.
                    if (fileExchangeSession.closed || fileExchangeSession.generation != i) {
                        return;
                    }
                    // getLong throws JSONException when "size" is missing or not numeric, and it
                    // does so before any file or session state is touched.
                    exchangeFile.size = jSONObject.getLong("size");
                    exchangeFile.state = "waiting";
                    // The file is marked waiting, listeners are told, and the timeout is
                    // scheduled, all before the FILE_OFFER request is handed to executeOnWorker;
                    // the callback receives the same session, generation and file.
                    fileExchangeSession.notifyStateChanged();
                    fileExchangeSession.scheduleTimeout();
                    ClientSession rpConnection = fileExchangeSession.connection;
                    Intrinsics.checkNotNullExpressionValue(jSONObject2, "payload");
                    ReceiveStateCallback receiveStateCallback = new ReceiveStateCallback(fileExchangeSession, i, exchangeFile);
                    rpConnection.getClass();
                    rpConnection.executeOnWorker(new SessionRequestAction(rpConnection, "FILE_OFFER", jSONObject2, receiveStateCallback));
                    return;
            }
        } catch (Throwable throwable) {
            // Rethrows whatever was caught unchanged and unwrapped, including the checked
            // JSONException from getLong.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
