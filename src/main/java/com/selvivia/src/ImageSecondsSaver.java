/*
 * Saves the integer it receives under the imageSeconds preference key of the stored activity and
 * returns Unit.
 */
package com.selvivia.src;


import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ImageSecondsSaver extends Lambda implements Function1 {
    public final MainActivity activity;

    public ImageSecondsSaver(MainActivity activity) {
        super(1);
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object object) {
        // Any Number is accepted, and intValue truncates fractions, so 2.9 is saved as 2.
        int imageSeconds = ((Number) object).intValue();
        activity.getPrefs().edit().putInt("imageSeconds", imageSeconds).apply();
        return Unit.INSTANCE;
    }
}
