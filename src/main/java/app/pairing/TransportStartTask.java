/*
 * Worker task that starts the transport and then hands off to discovery. It makes sure an identity
 * directory exists, with a separate one for file-exchange mode, and sends transport.start with its
 * path. It then reads the assigned port from the reply, schedules a ServiceStopTask every 150 ms,
 * and posts StartDiscoveryTask with that port to the main thread.
 */
package app.pairing;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class TransportStartTask
extends Lambda implements Function0 {
    public final ClientSession owner;

    public TransportStartTask(ClientSession rpConnection) {
        super(0);
        this.owner = rpConnection;
    }

    @Override
    public final Object invoke() {
        try {
            ClientSession rpConnection = this.owner;
            File file = new File(rpConnection.context.getFilesDir(), rpConnection.fileExchange ? "file-exchange-identity" : "identity");
            // The check passes if the directory already exists or mkdirs creates it. Otherwise the
            // IllegalStateException stops the start before any call is made.
            boolean bl2 = !file.isDirectory() && !file.mkdirs() ? false : true;
            if (!bl2) throw new IllegalStateException("Check failed.".toString());
            JSONObject jSONObject = new JSONObject().put("directory", file.getAbsolutePath());
            Intrinsics.checkNotNullExpressionValue(jSONObject, "JSONObject().put(\"direct\u2026, directory.absolutePath)");
            JSONObject response = rpConnection.call("transport.start", jSONObject);
            // The port comes from data.port in the reply. A missing key throws JSONException,
            // which is rethrown below and skips discovery.
            int port = response.getJSONObject("data").getInt("port");
            // With a fixed delay, 150 ms pass between the end of one run and the start of the
            // next, and the first run is immediate.
            rpConnection.pollFuture = rpConnection.executor.scheduleWithFixedDelay(new ServiceStopTask(rpConnection, 1), 0L, 150L, TimeUnit.MILLISECONDS);
            rpConnection.postToMain(new StartDiscoveryTask(rpConnection, port));
            return Unit.INSTANCE;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
