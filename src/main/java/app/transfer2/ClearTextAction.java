/*
 * Clears an AnimatedButton's label when built for a collapse (focused false), unless the button
 * has focus again by the time it is invoked.
 */
package app.transfer2;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class ClearTextAction extends Lambda implements Function0 {
	public final boolean focused;

	public final AnimatedButton button;

	@Override
	public final Object invoke() {
		if (!this.focused) {
			AnimatedButton it = this.button;
			if (!it.hasFocus()) {
				it.setText("");
			}
		}
		return Unit.INSTANCE;
	}

	public ClearTextAction(boolean focused, AnimatedButton button) {
		super(0);
		this.focused = focused;
		this.button = button;
	}
}
