/*
 * Provides an integer stepper from 1 to 15, showing the value beside a vertical stack of up and
 * down buttons. The buttons' StepClickListeners call setValue, which clamps, stores, calls
 * refreshState to update the text and enable or dim the buttons, and then notifies onValueChanged.
 * refreshState is also run once at the end of the constructor so the first display matches the
 * initial value.
 */
package app.transfer2;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvivia.src.MainActivity;
import com.selvivia.src.R;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import ui.icons.TextIcons;

import java.util.List;
import java.util.WeakHashMap;

/**
 * Minimal numeric stepper: centered value + up/down buttons.
 */
public final class NumberStepperView extends LinearLayout {
    public final int minimum;
    public final int maximum;
    public final TextView valueText;
    public final RippleImageButton incrementButton;
    public final RippleImageButton decrementButton;
    public int value;
    public Function1<? super Integer, Unit> onValueChanged;

    public NumberStepperView(MainActivity context, int initialValue) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        this.minimum = 1;
        this.maximum = 15;
        this.onValueChanged = NoOpValueListener.NO_OP;
        // An out-of-range start is clamped (20 becomes 15), and the initial value is never
        // reported to the listener.
        this.value = kotlin.ranges.RangesKt.coerceIn(initialValue, 1, 15);
        TextView textView = new TextView(context);
        textView.setTextSize(0, textView.getResources().getDimension(R.dimen.sp16));
        // Gravity 17 is Gravity.CENTER; the 16 below is Gravity.CENTER_VERTICAL.
        textView.setGravity(17);
        this.valueText = textView;
        this.incrementButton = new RippleImageButton(context);
        this.decrementButton = new RippleImageButton(context);
        setGravity(16);
        addView(valueText, new LinearLayout.LayoutParams(toPixels(R.dimen.dp36), toPixels(R.dimen.dp48)));
        LinearLayout buttonStack = new LinearLayout(context);
        buttonStack.setOrientation(VERTICAL);
        kotlin.Pair[] arr = new kotlin.Pair[2];
        arr[0] = new kotlin.Pair<>(incrementButton, R.drawable.ic_up);
        arr[1] = new kotlin.Pair<>(decrementButton, R.drawable.ic_down);
        // Pairs each button with its icon so both get the same icon, padding and dp36 by dp24
        // size.
        for (kotlin.Pair iconPair : (List<kotlin.Pair>) kotlin.collections.CollectionsKt.listOf(arr)) {
            RippleImageButton button = (RippleImageButton) iconPair.getFirst();
            button.setImageResource(((Number) iconPair.getSecond()).intValue());
            button.setPadding(toPixels(R.dimen.dp8), toPixels(R.dimen.dp2), toPixels(R.dimen.dp8), toPixels(R.dimen.dp2));
            buttonStack.addView(button, new LinearLayout.LayoutParams(toPixels(R.dimen.dp36), toPixels(R.dimen.dp24)));
        }
        // Kind 0 steps up by one; kind 1 steps down.
        incrementButton.setOnClickListener(new StepClickListener(this, 0));
        decrementButton.setOnClickListener(new StepClickListener(this, 1));
        addView(buttonStack);
        refreshState();
    }

    public final int toPixels(int pRes) {
        WeakHashMap<TextView, TextIcons.IconLayout> entries = TextIcons.iconCache;
        return getResources().getDimensionPixelSize(pRes);
    }

    /**
     * A button is disabled and dimmed to 0.3 alpha at its bound: at 15 up is off, at 1 down is
     * off.
     */
    public final void refreshState() {
        String text = String.valueOf(value);
        valueText.setText(text);
        incrementButton.setEnabled(value < maximum);
        decrementButton.setEnabled(value > minimum);
        View incrementView = incrementButton;
        incrementView.setAlpha(incrementView.isEnabled() ? 1.0F : 0.3F);
        View decrementView = decrementButton;
        decrementView.setAlpha(decrementView.isEnabled() ? 1.0F : 0.3F);
    }

    public final int getMaximum() {
        return maximum;
    }

    public final int getMinimum() {
        return minimum;
    }

    public final Function1<Integer, Unit> getOnValueChanged() {
        return (Function1<Integer, Unit>) onValueChanged;
    }

    public final void setOnValueChanged(Function1<? super Integer, Unit> callback) {
        Intrinsics.checkNotNullParameter(callback, "<set-?>");
        onValueChanged = callback;
    }

    public final int getValue() {
        return value;
    }

    public final void setValue(int newValue) {
        // Clamping before the equality check makes out-of-range requests at a bound no-ops: at 15,
        // setValue(16) clamps to 15 and returns without a callback.
        int clampedValue = kotlin.ranges.RangesKt.coerceIn(newValue, minimum, maximum);
        if (clampedValue == value) {
            return;
        }
        value = clampedValue;
        refreshState();
        Integer object = value;
        // The listener runs after the display is refreshed, and only for an actual change.
        onValueChanged.invoke(object);
    }
}
