/*
 * Function applied to a LinearLayout.LayoutParams that sets its bottom margin to the dp16
 * dimension, resolved through the explorer activity's dimen helper. It returns Unit so it fits a
 * Kotlin one-argument lambda; any other argument type fails at the cast.
 */
package app.callbacks;

import android.widget.LinearLayout;

import com.selvivia.src.R;
import com.selvivia.src.RemoteStorageExplorerActivity;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ListMarginSetter extends Lambda implements Function1 {
    public final RemoteStorageExplorerActivity activity;

    public ListMarginSetter(RemoteStorageExplorerActivity activity) {
        super(1);
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) obj;
        Intrinsics.checkNotNullParameter(p, "$this$choice");
        p.bottomMargin = activity.dimen(R.dimen.dp16);
        return kotlin.Unit.INSTANCE;
    }

}
