/*
 * Reports a failed control request by showing the control_failed error with the request type
 * through the session listener. It then passes false to the optional callback so the caller learns
 * the outcome.
 */
package app.pairing;

import com.selvivia.src.R;

public final class ControlFailedAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final ClientSession session;
    public final String type;
    public final kotlin.jvm.functions.Function1<Boolean, kotlin.Unit> callback;

    @Override
    public final Object invoke() {
        session.listener.showError(R.string.control_failed, type);
        kotlin.jvm.functions.Function1<Boolean, kotlin.Unit> callback = this.callback;
        // The callback may be null; the error is shown either way.
        if (callback != null) {
            callback.invoke(Boolean.FALSE);
        }
        return kotlin.Unit.INSTANCE;
    }

    public ControlFailedAction(ClientSession session, String type, kotlin.jvm.functions.Function1<? super Boolean, kotlin.Unit> callback) {
        super(0);
        this.session = session;
        this.type = type;
        this.callback = (kotlin.jvm.functions.Function1<Boolean, kotlin.Unit>) callback;
    }
}
