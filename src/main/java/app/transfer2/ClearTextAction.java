package app.transfer2;

import j4.e_2;

import t4.a_2;

import u4.j_2;

/**
 * Collapse completion: clears the text unless the button regained focus in the meantime.
 */
public final class ClearTextAction extends j_2 implements a_2 {
	public final boolean focused;

	public final AnimatedButton button;

	@Override
	public final Object b() {
		if (!this.focused) {
			AnimatedButton it = this.button;
			if (!it.hasFocus()) {
				it.setText("");
			}
		}
		return e_2.a;
	}

	public ClearTextAction(boolean focused, AnimatedButton button) {
		super(0);
		this.focused = focused;
		this.button = button;
	}
}
