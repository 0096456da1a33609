/*
 * Stores the chosen capture indicator color in the activity's preferences, then has
 * CastSettingsSection apply it to the stored text view.
 */
package com.selvivia.src;

import android.widget.TextView;


import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class CaptureColorSaver extends Lambda implements Function1 {
    public final MainActivity activity;
    public final TextView view;

    public CaptureColorSaver(MainActivity activity, TextView view) {
        super(1);
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final Object invoke(Object object) {
        int i = ((Number) object).intValue();
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // value when the next line runs.
        activity.getPrefs().edit().putInt("captureIndicatorColor", i).apply();
        CastSettingsSection.applyCaptureColor(activity, view);
        return Unit.INSTANCE;
    }
}
