/*
 * Handles clicks on a NumberStepperView's buttons: kind 0 asks setValue for the current value plus
 * one, and any other kind for minus one. setValue clamps to the stepper's range and skips
 * unchanged values, so a click at a bound changes nothing and fires no callback.
 */
package app.transfer2;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class StepClickListener implements View.OnClickListener {
    public final int kind;
    public final NumberStepperView stepper;

    public StepClickListener(NumberStepperView numberStepperView, int i) {
        this.kind = i;
        this.stepper = numberStepperView;
    }

    @Override
    public final void onClick(View view) {
        int i = this.kind;
        NumberStepperView numberStepperView = this.stepper;
        // Every kind other than 0 decrements, not only kind 1.
        switch (i) {
            case 0:
                Intrinsics.checkNotNullParameter(numberStepperView, "this$0");
                numberStepperView.setValue(numberStepperView.value + 1);
                break;
            default:
                Intrinsics.checkNotNullParameter(numberStepperView, "this$0");
                numberStepperView.setValue(numberStepperView.value - 1);
                break;
        }
    }
}
