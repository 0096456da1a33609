package app.capture;

import java.util.Map;

import k4.k_2;

import t4.Function1;

import u4.Intrinsics;
import u4.Lambda;

/**
 * Formats one header as name=v1,v2. The entry's value must be an Iterable holding every value for
 * that name.
 */
public final class HeaderEntryFormatter extends Lambda implements Function1 {
    public static final HeaderEntryFormatter instance = new HeaderEntryFormatter();

    @Override
    public final Object invoke(Object obj) {
        Map.Entry it = (Map.Entry) obj;
        Intrinsics.checkNotNullParameter(it, "it");
        return ((String) it.getKey()) + "=" + k_2.h1((Iterable) it.getValue(), ",", null, null, null, 62);
    }

    public HeaderEntryFormatter() {
        super(1);
    }
}
