/*
 * Zero-argument function that does nothing and returns Unit. It holds no state, so the single
 * static instance can be reused anywhere.
 */
package app.callbacks;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class NoOpAction extends Lambda<Unit> implements Function0<Unit> {
    public static final NoOpAction instance = new NoOpAction();
    public NoOpAction() {
        super(0);
    }
    @Override
    public final Unit invoke() {
        return Unit.INSTANCE;
    }
}
