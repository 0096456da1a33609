package app.capture;

import t4.Function1;

import u4.Intrinsics;
import u4.Lambda;

/**
 * The same step as CauseLookup, used to build the causes= list rather than to search for a status.
 */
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
