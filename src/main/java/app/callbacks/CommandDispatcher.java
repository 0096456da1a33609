/*
 * Adapts a two-argument callback into a MainActivity command: the command name and JSON payload
 * are forwarded to sendCommand, and Unit is returned.
 */
package app.callbacks;

import com.selvivia.src.MainActivity;

import org.json.JSONObject;

import app.pairing.HostFragment;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class CommandDispatcher extends Lambda implements Function2 {
    public final MainActivity activity;

    public CommandDispatcher(MainActivity activity) { super(2); this.activity = activity; }

    /**
     * Both arguments must be non-null. The third argument to sendCommand is always null here.
     */
    @Override public final Object invoke(Object command, Object payload_obj) {
        String command_str = (String)command;
        JSONObject payload = (JSONObject)payload_obj;
        Intrinsics.checkNotNullParameter(command_str, "command");
        Intrinsics.checkNotNullParameter(payload, "payload");
        activity.sendCommand(command_str, payload, null);
        return Unit.INSTANCE;
    }
}
