/*
 * Runs when a control request fails. It shows the control_failed error with the stored message
 * through the host session's listener, then reports false to the callback.
 */
package app.pairing;

import com.selvivia.src.R;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ControlFailedCallback extends Lambda implements Function0 {
    public final ClientSession host;
    public final String message;
    public final Function1<Boolean, Unit> callback;

    public ControlFailedCallback(ClientSession host, String message, Function1<? super Boolean, Unit> callback) {
        super(0);
        this.host = host;
        this.message = message;
        this.callback = (Function1<Boolean, Unit>) callback;
    }

    @Override
    public final Object invoke() {
        host.listener.showError(R.string.control_failed, this.message);
        Function1<Boolean, Unit> callback = this.callback;
        // The callback is optional; when it is null only the error is shown.
        if (callback != null) {
            callback.invoke(Boolean.FALSE);
        }
        return Unit.INSTANCE;
    }
}
