package app.pairing;

import org.json.JSONObject;

/**
 * Unpacks the Boolean argument and forwards it, together with the stored command, to
 * RpConnection.CommandReceived.complete.
 */
public final class CompleteCallback extends u4.h_2 implements t4.l_2 {
    public final RpConnection connection;
    public final String commandId;
    public final String command;
    public final JSONObject payload;

    public CompleteCallback(RpConnection connection, String commandId, String command, JSONObject payload) {
        super(1, u4.i_2.a_2.class, "complete", "invoke$complete(Lcom/selvivia/common/LanController;Ljava/lang/String;Ljava/lang/String;Lorg/json/JSONObject;Z)V");
        this.connection = connection;
        this.commandId = commandId;
        this.command = command;
        this.payload = payload;
    }

    @Override
    public final Object a(Object obj) {
        // Unboxing a null argument throws NullPointerException.
        boolean saved = (Boolean) obj;
        RpConnection.CommandReceived.complete(this.connection, this.commandId, this.command, this.payload, saved);
        return j4.e_2.a;
    }
}
