package app.callbacks;

import com.selvivia.src.MainActivity;

import org.json.JSONObject;

import app.pairing.HostFragment;
import j4.Unit;
import t4.Function2;
import u4.Intrinsics;
import u4.Lambda;

public final class CommandDispatcher extends Lambda implements Function2 {
    public final MainActivity activity;

    public CommandDispatcher(MainActivity activity) { super(2); this.activity = activity; }

    /**
     * Forwards the command and its payload, both required to be non-null, to
     * HostFragment.sendCommand for this activity.
     */
    @Override public final Object invoke(Object command, Object payload_obj) {
        String command_str = (String)command;
        JSONObject payload = (JSONObject)payload_obj;
        Intrinsics.e(command_str, "command");
        Intrinsics.e(payload, "payload");
        HostFragment.sendCommand(activity, command_str, payload, 4);
        return Unit.a;
    }
}
