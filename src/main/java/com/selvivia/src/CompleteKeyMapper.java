/*
 * Maps an exchange file to a key made of its id, a colon, and whether its state equals "complete";
 * a single stateless INSTANCE is shared.
 */
package com.selvivia.src;

import app.callbacks.ExchangeFile;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class CompleteKeyMapper extends Lambda implements Function1 {
    public static final CompleteKeyMapper INSTANCE = new CompleteKeyMapper();

    public CompleteKeyMapper() {
        super(1);
    }

    @Override
    public final Object invoke(Object value) {
        ExchangeFile it = (ExchangeFile) value;
        Intrinsics.checkNotNullParameter(it, "it");
        // Example: an id that prints as 7 with state "complete" gives "7:true". Any other state,
        // including null, gives "7:false".
        return it.id + ":" + Intrinsics.areEqual(it.state, "complete");
    }
}
