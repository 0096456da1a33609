package app.pairing;

import org.json.JSONObject;

/**
 * Asks the core to rename the device, then posts NsdRenameTask through postToMain to update the
 * advertised service.
 */
public final class RenameTask extends u4.j_2 implements t4.a_2 {
    public final RpConnection connection;
    public final String name;
    public final t4.a_2<j4.e_2> callback;

    public RenameTask(RpConnection connection, String name, RenameCallback callback) {
        super(0);
        this.connection = connection;
        this.name = name;
        this.callback = callback;
    }

    @Override
    public final Object b() {
        try {
            JSONObject put = new JSONObject().put("name", this.name);
            RpConnection rpConnection = this.connection;
            // If this call throws, the exception propagates undeclared and neither the service
            // update nor the callback runs.
            rpConnection.call2("core.rename", put);
            rpConnection.postToMain(new NsdRenameTask(rpConnection, this.name, this.callback));
            return j4.e_2.a;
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
