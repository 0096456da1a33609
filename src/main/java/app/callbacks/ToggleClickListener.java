/*
 * Flips the expanded state of the card keyed by enabled in owner.cardExpanded, then calls
 * owner.onClearRequest. A missing entry counts as collapsed, so the first tap stores true and the
 * next stores false.
 */
package app.callbacks;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class ToggleClickListener implements View.OnClickListener {
    public final ExchangeBatchList owner;
    public final boolean enabled;

    public ToggleClickListener(ExchangeBatchList owner, boolean enabled) {
        this.owner = owner;
        this.enabled = enabled;
    }

    @Override
    public final void onClick(View view) {
        Intrinsics.checkNotNullParameter(owner, "this$0");

        boolean sideState = enabled;
        Boolean key = sideState;
        Boolean currentState = owner.cardExpanded.get(sideState);
        owner.cardExpanded.put(key, !Intrinsics.areEqual(currentState, Boolean.TRUE));
        owner.onClearRequest.invoke();
    }

}
