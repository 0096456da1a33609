/*
 * Callback that receives a Boolean outcome. When it is true, it removes the given batch and file
 * from the activity's exchange session. When it is false, nothing changes. Any other argument type
 * throws a ClassCastException.
 */
package app.callbacks;

import com.selvivia.src.FileExchangeActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ExchangeRequestAction extends Lambda<Unit> implements Function1<Object, Unit> {
    public final FileExchangeActivity activity;
    public final ExchangeBatch request;
    public final ExchangeFile result;
    public ExchangeRequestAction(FileExchangeActivity activity, ExchangeBatch request, ExchangeFile result) {
        super(1);
        this.activity = activity;
        this.request = request;
        this.result = result;
    }
    @Override
    public final Unit invoke(Object success) {
        boolean confirmed = ((Boolean) success).booleanValue();
        if (confirmed) {
            FileExchangeSession session;
            // The exchange session must be initialised before a confirmed result arrives,
            // otherwise an uninitialised-property exception is thrown.
            session = this.activity.exchange;
            if (session == null) {
                Intrinsics.throwUninitializedPropertyAccessException("exchange");
                session = null;
            }
            session.removeTransfer(this.request, this.result);
        }
        return Unit.INSTANCE;
    }
}
