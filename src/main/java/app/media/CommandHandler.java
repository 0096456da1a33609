/*
 * Adapts the two-argument Kotlin function type so that each command string and JSON payload it
 * receives is forwarded to PlayerControlsView.handleCommand. It returns Unit, and a null command
 * or payload makes the checks throw before anything is forwarded.
 */
package app.media;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

public final class CommandHandler extends Lambda implements Function2 {
    public final PlayerControlsView controlsView;

    public CommandHandler(PlayerControlsView playerControlsView) {
        super(2);
        this.controlsView = playerControlsView;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        String str = (String) obj;
        JSONObject jSONObject = (JSONObject) obj2;
        Intrinsics.checkNotNullParameter(str, "command");
        Intrinsics.checkNotNullParameter(jSONObject, "payload");
        this.controlsView.handleCommand(str, jSONObject);
        return Unit.INSTANCE;
    }
}
