/*
 * Kotlin function reference to a FileExchangeActivity method. The super call records the receiver,
 * the owning class, the name and the JVM descriptor.
 */
package app.callbacks;

import com.selvivia.src.FileExchangeActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Wraps refreshBoard() of the given FileExchangeActivity as a Function0.
 */
public final class ExchangeChangedAction extends kotlin.jvm.internal.FunctionReferenceImpl implements Function0 {
    public ExchangeChangedAction(Object activity) {
        super(0, activity, FileExchangeActivity.class, "refreshBoard", "refreshBoard()V", 0);
    }
    @Override
    public final Unit invoke() {
        ((FileExchangeActivity) this.receiver).refreshBoard();
        return Unit.INSTANCE;
    }
}
