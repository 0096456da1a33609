package app.capture;

import t4.Function1;

import u4.Intrinsics;
import u4.Lambda;

/**
 * Steps from a throwable to its cause and returns null at the innermost cause.
 */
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
