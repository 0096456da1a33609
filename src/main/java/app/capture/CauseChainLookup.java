/*
 * One-argument function that maps a Throwable to its direct cause, or null at the end of the
 * chain; MediaLoadLogger steps through the chain with it to list every cause's class name.
 */
package app.capture;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class CauseChainLookup extends Lambda implements Function1 {
    public static final CauseChainLookup instance = new CauseChainLookup();

    @Override
    public final Object invoke(Object obj) {
        Throwable ancestor = (Throwable) obj;
        Intrinsics.checkNotNullParameter(ancestor, "it");
        return ancestor.getCause();
    }

    public CauseChainLookup() {
        super(1);
    }
}
