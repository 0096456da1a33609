/*
 * Supplies the current session id from the activity's last state. It returns an empty string when
 * there is no state; optString already gives "" for a missing key.
 */
package app.callbacks;

import com.selvivia.src.MainActivity;


import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class SessionIdProvider extends Lambda implements Function0 {
    public final MainActivity activity;

    public SessionIdProvider(MainActivity activity) { super(0); this.activity = activity; }

    @Override public final Object invoke() {
        JSONObject state = activity.lastState;
        String sessionId = state != null ? state.optString("sessionId") : null;
        return sessionId == null ? "" : sessionId;
    }
}
