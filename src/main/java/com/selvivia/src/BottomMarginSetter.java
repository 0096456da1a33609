/*
 * Works as a one-argument function: it takes LinearLayout layout params, sets their bottom margin
 * to the dp20 dimension from the stored activity's resources, and returns Unit.
 */
package com.selvivia.src;

import android.content.res.Resources;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.WeakHashMap;

import ui.icons.TextIcons;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class BottomMarginSetter extends Lambda implements Function1 {

    public final MainActivity activity;

    public BottomMarginSetter(MainActivity activity) {
        super(1);
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object object) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) object;
        // A params object of another type already fails the cast above with ClassCastException,
        // and a null argument fails this check.
        Intrinsics.checkNotNullParameter(layoutParams, "$this$null");
        WeakHashMap<TextView, TextIcons.IconLayout> weakHashMap = TextIcons.iconCache;
        Resources resources = activity.getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "resources");
        // getDimensionPixelSize converts the dimension to whole pixels for the current screen
        // density and rounds, so a nonzero size is at least one pixel.
        layoutParams.bottomMargin = resources.getDimensionPixelSize(R.dimen.dp20);
        return Unit.INSTANCE;
    }
}
