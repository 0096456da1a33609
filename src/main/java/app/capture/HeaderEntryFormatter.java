/*
 * Formats one response-header entry as key=values, joining the value list with commas and no
 * length limit, so content-type with [video/mp4] becomes content-type=video/mp4; the value must be
 * Iterable or the cast throws.
 */
package app.capture;

import java.util.Map;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class HeaderEntryFormatter extends Lambda implements Function1 {
    public static final HeaderEntryFormatter instance = new HeaderEntryFormatter();

    @Override
    public final Object invoke(Object obj) {
        Map.Entry it = (Map.Entry) obj;
        Intrinsics.checkNotNullParameter(it, "it");
        return ((String) it.getKey()) + "=" + CollectionsKt.joinToString((Iterable) it.getValue(), ",", "", "", -1, "...", null);
    }

    public HeaderEntryFormatter() {
        super(1);
    }
}
