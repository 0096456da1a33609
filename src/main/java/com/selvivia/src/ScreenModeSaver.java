/*
 * Records the chosen screen mode on the activity's screenMode field and in its preferences under
 * screenMode, then returns Unit.
 */
package com.selvivia.src;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ScreenModeSaver extends Lambda implements Function1 {
    public final MainActivity activity;

    public ScreenModeSaver(MainActivity activity) {
        super(1);
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object object) {
        int screenMode = ((Number) object).intValue();
        // The field is set before the asynchronous apply, so code reading activity.screenMode sees
        // the new value immediately.
        activity.screenMode = screenMode;
        activity.getPrefs().edit().putInt("screenMode", screenMode).apply();
        return Unit.INSTANCE;
    }
}
