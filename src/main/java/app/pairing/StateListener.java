/*
 * Receives a JSON state. If the owner has a session, a copy without the "uri" key goes out through
 * sendFileStatus. The untouched original is then posted, via postIfAlive, to the owner's
 * restoreState as a StateUpdateTask, whether or not a session exists.
 */
package app.pairing;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import org.json.JSONException;
import org.json.JSONObject;

public final class StateListener extends Lambda implements Function1 {
    public final HostFragment owner;

    public StateListener(HostFragment owner) {
        super(1);
        this.owner = owner;
    }

    @Override
    public Object invoke(Object object) {
        return invoke((JSONObject) object);
    }

    public Unit invoke(JSONObject state) {
        Intrinsics.checkNotNullParameter(state, "state");
        HostFragment owner = this.owner;
        ClientSession session = owner.session;
        if (session != null) {
            JSONObject clone;
            try {
                // The copy is made by round-tripping through toString, so removing "uri" leaves
                // the caller's object intact for the local update.
                clone = new JSONObject(state.toString());
            } catch (JSONException e) {
                // invoke cannot declare JSONException, so it is rethrown unchecked as the same
                // exception object.
                throw sneakyThrow(e);
            }
            clone.remove("uri");
            try {
                session.sendFileStatus(clone);
            } catch (JSONException e) {
                throw sneakyThrow(e);
            }
        }
        owner.postIfAlive(new StateUpdateTask(owner, state));
        return Unit.INSTANCE;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged. The
        // RuntimeException return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
