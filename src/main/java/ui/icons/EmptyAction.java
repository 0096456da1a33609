package ui.icons;

import t4.Function0;
import u4.Lambda;
import j4.Unit;

/**
 * No-op callback returning Unit. FrameAnimator uses it as the default onEnd.
 */
public final class EmptyAction extends Lambda implements Function0 {

	public static final EmptyAction INSTANCE = new EmptyAction();

	public EmptyAction() {
		super(0);
	}

	@Override
	public final Object invoke() {
		return Unit.INSTANCE;
	}
}
