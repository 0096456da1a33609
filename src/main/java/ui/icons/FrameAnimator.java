/*
 * Runs a time-based animation on the main thread: start records a start time and runs a
 * FrameTicker, which reports progress to onProgress about every 16 ms and calls onEnd when a
 * non-looping run finishes. pause folds elapsed time into accumulated and cancels pending ticks,
 * so a later start resumes where it stopped.
 */
package ui.icons;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.transfer2.ClearTextAction;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class FrameAnimator {

	public final long durationMillis;
	public final boolean loop;
	public final Function0<Unit> onEnd;
	public final Function1<Float, Unit> onProgress;
	public final Handler handler;
	public final FrameTicker frameTicker;
	public boolean running;
	public long startTime;
	/**
	 * Time already run before the latest start: running 300 ms and then pausing stores 300, and
	 * ticks after the next start count from 300.
	 */
	public long accumulated;

	// Bits of mask mark parameters left at their default values.
	public FrameAnimator(long durationMillis, boolean loop, ClearTextAction onEnd, Function1 onProgress, int mask) {
		Function0 finalOnEnd = onEnd;
		boolean finalLoop = loop;
		if ((mask & 2) != 0) finalLoop = false;
		if ((mask & 4) != 0) finalOnEnd = EmptyAction.INSTANCE;
		Intrinsics.checkNotNullParameter(finalOnEnd, "onEnd");
		this.durationMillis = durationMillis;
		this.loop = finalLoop;
		this.onEnd = finalOnEnd;
		this.onProgress = onProgress;
		this.handler = new Handler(Looper.getMainLooper());
		// A positive duration is required because FrameTicker divides by it and uses it as a
		// modulus.
		if (!(durationMillis > 0)) throw new IllegalArgumentException("Failed requirement.".toString());
		this.frameTicker = new FrameTicker(this);
	}

	public final void start() {
		// Returns early when already running, so repeated calls don't start a second chain of
		// ticks.
		if (this.running) return;
		this.running = true;
		this.startTime = SystemClock.uptimeMillis();
		this.frameTicker.run();
	}

	public final void pause() {
		if (this.running) {
			long prev = this.accumulated;
			long now = SystemClock.uptimeMillis();
			this.accumulated = (now - this.startTime) + prev;
		}
		this.running = false;
		this.handler.removeCallbacks(this.frameTicker);
	}
}
