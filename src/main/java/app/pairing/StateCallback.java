/*
 * Receives a JSON state and posts a ScheduledAction built from the owner, the state and the
 * constant 14 to the owner's main handler, so the handling runs on that handler's thread rather
 * than the caller's. A null state fails the parameter check before anything is posted.
 */
package app.pairing;

import app.async.ScheduledAction;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import org.json.JSONObject;

public final class StateCallback extends Lambda implements Function1 {
    public final HostFragment owner;

    public StateCallback(HostFragment owner) {
        super(1);
        this.owner = owner;
    }

    @Override
    public Object invoke(Object o) {
        return invoke((JSONObject) o);
    }

    public Unit invoke(JSONObject state) {
        Intrinsics.checkNotNullParameter(state, "state");
        HostFragment owner = this.owner;
        owner.mainHandler.post(new ScheduledAction(owner, state, 14));
        return Unit.INSTANCE;
    }
}
