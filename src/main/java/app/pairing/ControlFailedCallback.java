package app.pairing;

import com.selvivia.src.R;
import j4.Unit;
import t4.Function0;
import t4.Function1;
import u4.Lambda;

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
        // Shows the failure first, then reports false to the callback. A null callback only skips
        // that report.
        host.notifier.show(R.string.control_failed, this.message);
        Function1<Boolean, Unit> callback = this.callback;
        if (callback != null) {
            callback.invoke(Boolean.FALSE);
        }
        return Unit.INSTANCE;
    }
}
