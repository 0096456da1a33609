/*
 * One animation frame: turns elapsed time into progress, reports it, then either posts itself
 * again 16 ms later or ends the run.
 */
package ui.icons;

import android.os.SystemClock;

public final class FrameTicker implements Runnable {

	public final FrameAnimator animator;

	public FrameTicker(FrameAnimator animator) {
		this.animator = animator;
	}

	@Override
	public final void run() {
		FrameAnimator animator = this.animator;
		if (!animator.running) {
			return;
		}
		long accumulated = animator.accumulated;
		long previousTime = SystemClock.uptimeMillis();
		long totalTime = accumulated + previousTime - animator.startTime;
		float currentProgress;
		if (animator.loop) {
			long value = animator.durationMillis;
			// Looping wraps the elapsed time: 2500 ms over a 1000 ms duration gives 0.5. Without
			// looping the value would be 2.5, which is clamped to 1.
			currentProgress = (float) (totalTime % value) / value;
		} else {
			currentProgress = (float) totalTime / animator.durationMillis;
			if (currentProgress > 1f) currentProgress = 1f;
		}
		animator.onProgress.invoke(Float.valueOf(currentProgress));
		// Checked again because onProgress may have paused the animator.
		if (!animator.running) {
			return;
		}
		if (!animator.loop && totalTime >= animator.durationMillis) {
			animator.running = false;
			// Reset so that the next start begins from zero.
			animator.accumulated = 0L;
			animator.onEnd.invoke();
		} else {
			animator.handler.postDelayed(this, 16L);
		}
	}
}
