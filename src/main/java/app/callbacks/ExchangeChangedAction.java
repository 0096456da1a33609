package app.callbacks;

import com.selvivia.src.FileExchangeActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Wraps changed() of the given FileExchangeActivity as a Function0.
 */
public final class ExchangeChangedAction extends u4.h_2 implements Function0<Object> {
    public ExchangeChangedAction(Object activity) {
        super(activity, FileExchangeActivity.class, "changed", "changed()V");
    }
    @Override
    public final Object invoke() {
        ((FileExchangeActivity) this.e_4).changed();
        return Unit.INSTANCE;
    }
}
