/*
 * Adapts a boolean result into an acknowledgement: the callback captures a session, command id,
 * command name and payload, and each invoke forwards them with the boolean to
 * CommandReceived.sendAck.
 */
package app.pairing;

import org.json.JSONObject;

public final class CompleteCallback extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    public final ClientSession connection;
    public final String commandId;
    public final String command;
    public final JSONObject payload;

    public CompleteCallback(ClientSession connection, String commandId, String command, JSONObject payload) {
        super(1, kotlin.jvm.internal.Intrinsics.Kotlin.class, "complete", "invoke$complete(Lcom/selvivia/common/LanController;Ljava/lang/String;Ljava/lang/String;Lorg/json/JSONObject;Z)V", 0);
        this.connection = connection;
        this.commandId = commandId;
        this.command = command;
        this.payload = payload;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument must be a Boolean; a null or any other type throws at this unboxing cast
        // before any acknowledgement is sent.
        boolean saved = (Boolean) obj;
        CommandReceived.sendAck(this.connection, this.commandId, this.command, this.payload, saved);
        return kotlin.Unit.INSTANCE;
    }
}
