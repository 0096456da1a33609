/*
 * Renames the device in two steps: a "core.rename" call with the new name, then an NsdRenameTask
 * posted through the session's postToMain. It updates the local name and service registration and
 * finally runs the callback. The local steps only happen after the core call returns without
 * throwing.
 */
package app.pairing;

import org.json.JSONObject;

public final class RenameTask extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final ClientSession connection;
    public final String name;
    public final kotlin.jvm.functions.Function0<kotlin.Unit> callback;

    public RenameTask(ClientSession connection, String name, kotlin.jvm.functions.Function0<kotlin.Unit> callback) {
        super(0);
        this.connection = connection;
        this.name = name;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        try {
            JSONObject put = new JSONObject().put("name", this.name);
            ClientSession rpConnection = this.connection;
            // If this throws, the error is rethrown unchecked: nothing is posted and the callback
            // never runs.
            rpConnection.call("core.rename", put);
            rpConnection.postToMain(new NsdRenameTask(rpConnection, this.name, this.callback));
            return kotlin.Unit.INSTANCE;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
