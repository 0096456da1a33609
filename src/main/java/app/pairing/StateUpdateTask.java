/*
 * A deferred no-argument function that passes its captured JSON state to the owner's restoreState
 * when it runs. StateListener creates it with the full state, "uri" included, and hands it to
 * postIfAlive.
 */
package app.pairing;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import org.json.JSONObject;

public final class StateUpdateTask extends Lambda implements Function0 {
    public final HostFragment owner;
    public final JSONObject state;

    public StateUpdateTask(HostFragment owner, JSONObject state) {
        super(0);
        this.owner = owner;
        this.state = state;
    }

    @Override
    public Object invoke() {
        HostFragment owner = this.owner;
        owner.restoreState(this.state);
        return Unit.INSTANCE;
    }
}
