/*
 * Provides a one-argument callback that reads its argument as a Number, discards it and returns
 * Unit; NO_OP is NumberStepperView's default listener.
 */
package app.transfer2;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

public final class NoOpValueListener extends Lambda implements Function1 {
    public static final NoOpValueListener NO_OP = new NoOpValueListener();

    public NoOpValueListener() {
        super(1);
    }

    @Override
    public Object invoke(Object v) {
        ((Number) v).intValue();
        return Unit.INSTANCE;
    }
}
