/*
 * Per-frame callback that sets an AnimatedButton's layout width between a start width and a target
 * width, based on an animation fraction.
 */
package app.transfer2;

import android.view.ViewGroup;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

public final class WidthUpdater extends Lambda implements Function1 {

	public final int startWidth;

	public final ViewGroup.LayoutParams params;

	public final AnimatedButton button;

	public final int targetWidth;

	@Override
	public final Object invoke(Object fraction) {
		// Cosine ease-in-out between the start and target widths.
		double eased = (1 - Math.cos(((Number) fraction).floatValue() * Math.PI)) / 2;
		int target = this.targetWidth;
		int start = this.startWidth;
		ViewGroup.LayoutParams layoutParams = this.params;
		// Example: start 32, target 144 and fraction 0.5 give eased 0.5 and a width of 32 + 56 =
		// 88, while fraction 0 gives 32 and fraction 1 gives 144. The offset is truncated toward
		// zero, and setting the params again makes the view request a new layout.
		layoutParams.width = start + ((int) ((target - start) * eased));
		this.button.setLayoutParams(layoutParams);

		return Unit.INSTANCE;
	}

	public WidthUpdater(int startWidth, int targetWidth, ViewGroup.LayoutParams params, AnimatedButton button) {
		super(1);
		this.startWidth = startWidth;
		this.targetWidth = targetWidth;
		this.params = params;
		this.button = button;
	}
}
