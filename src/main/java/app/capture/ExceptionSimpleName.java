/*
 * One-argument function that maps a Throwable to its class's simple name, used when
 * MediaLoadLogger joins the cause chain with "->"; an anonymous exception class yields an empty
 * name.
 */
package app.capture;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ExceptionSimpleName extends Lambda implements Function1 {
    public static final ExceptionSimpleName instance = new ExceptionSimpleName();

    @Override
    public final Object invoke(Object obj) {
        Throwable ancestor = (Throwable) obj;
        Intrinsics.checkNotNullParameter(ancestor, "it");
        return ancestor.getClass().getSimpleName();
    }

    public ExceptionSimpleName() {
        super(1);
    }
}
