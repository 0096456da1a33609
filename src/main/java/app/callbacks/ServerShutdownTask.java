/*
 * Session maintenance job chosen by kind. 0 resets the session. 1 stops the exchange server,
 * removes every registered media id, clears the map, zeroes the stored port and deletes the files
 * in the outgoing directory. Any other value closes the core client.
 */
package app.callbacks;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import app.core.CoreClient;
import kotlin.jvm.internal.Intrinsics;

public final class ServerShutdownTask implements Runnable {
    public final int kind;
    public final FileExchangeSession owner;

    public ServerShutdownTask(FileExchangeSession owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        FileExchangeSession session = owner;
        switch (kind) {
            case 0:
                Intrinsics.checkNotNullParameter(session, "this$0");
                session.reset();
                return;
            case 1:
                Intrinsics.checkNotNullParameter(session, "this$0");
                CoreClient client = session.client;
                try {
                    // Errors are ignored so cleanup continues even if the server is already
                    // stopped.
                    CoreClient.callWithoutParams(client, "server.stop");
                } catch (Throwable ignored) {
                }
                LinkedHashMap pendingMap = session.pendingMap;
                // Each removal is attempted on its own, so one failure does not skip the rest.
                for (String id : (Collection<String>) pendingMap.values()) {
                    try {
                        JSONObject put = new JSONObject().put("mediaId", id);
                        Intrinsics.checkNotNullExpressionValue(put, "JSONObject().put(\"mediaId\", id)");
                        client.call("media.remove", put);
                    } catch (Throwable ignored) {
                    }
                }
                pendingMap.clear();
                // Resetting to 0 makes the next FileRegistrationTask start the server again.
                session.pendingCount = 0;
                File[] files = session.outgoingDir.listFiles();
                if (files != null) {
                    for (File child : files) {
                        child.delete();
                    }
                    return;
                }
                return;
            default:
                Intrinsics.checkNotNullParameter(session, "this$0");
                // Used for kind values other than 0 and 1.
                session.client.close();
                return;
        }
    }
}
