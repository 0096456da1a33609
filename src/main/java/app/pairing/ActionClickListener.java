/*
 * Click listener that runs a stored no-argument action when its view is tapped. Every index value,
 * including those outside 0 to 4, ends the same way: the action is checked for null and then
 * invoked once on the thread that delivered the click. The index therefore does not change the
 * outcome.
 */
package app.pairing;

import android.view.View;

import app.callbacks.BaseStorageActivity;
import com.selvivia.src.FileExchangeActivity;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class ActionClickListener implements View.OnClickListener {
    public final int index;
    public final Function0 action;

    public ActionClickListener(int n, Function0 function0) {
        this.index = n;
        this.action = function0;
    }

    @Override
    public final void onClick(View view) {
        int n = this.index;
        Function0 function0 = this.action;
        // Cases 1 to 4 and the default each fail at once if action is null and otherwise invoke
        // it. Case 0 falls out of the switch to the shared check and call below.
        switch (n) {
            default: {
                List<String> list = BaseStorageActivity.PROTOCOLS;
                Intrinsics.checkNotNullParameter(function0, "$action");
                function0.invoke();
                return;
            }
            case 4: {
                List<String> list = BaseStorageActivity.PROTOCOLS;
                Intrinsics.checkNotNullParameter(function0, "$action");
                function0.invoke();
                return;
            }
            case 3: {
                Intrinsics.checkNotNullParameter(function0, "$action");
                function0.invoke();
                return;
            }
            case 2: {
                Intrinsics.checkNotNullParameter(function0, "$action");
                function0.invoke();
                return;
            }
            case 1: {
                Intrinsics.checkNotNullParameter(function0, "$action");
                function0.invoke();
                return;
            }
            case 0: 
        }
        Intrinsics.checkNotNullParameter(function0, "$action");
        function0.invoke();
    }
}
