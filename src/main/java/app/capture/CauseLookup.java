/*
 * One-argument function that maps a Throwable to its direct cause, or null when it has none;
 * MediaLoadLogger walks the chain with it to find an HTTP status.
 */
package app.capture;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class CauseLookup extends Lambda implements Function1 {
    public static final CauseLookup instance = new CauseLookup();

    @Override
    public final Object invoke(Object obj) {
        Throwable ancestor = (Throwable) obj;
        Intrinsics.checkNotNullParameter(ancestor, "it");
        return ancestor.getCause();
    }

    public CauseLookup() {
        super(1);
    }
}
