/*
 * Deferred padding update for a text view with an icon, posted by applyIcon with kind 0 and by
 * PaddingTextWatcher with kind 1; running it re-centres icon and text through
 * TextIcons.updateIconPadding.
 */
package ui.icons;

import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;

public final class PaddingRunnable implements Runnable {

	/**
	 * Selects the case in run; each case passes the same stored values to updateIconPadding.
	 */
	public final int kind;
	public final WeakReference reference;
	/**
	 * Base padding captured before any centring, so each update starts from the same values
	 * instead of adding to its own earlier result.
	 */
	public final int left;
	public final int right;
	public final Drawable drawable;
	public final int top;
	public final int bottom;

	@Override
	public final void run() {
		int kind = this.kind;
		switch (kind) {
			case 0:
				int left = this.left;
				int right = this.right;
				Drawable drawable = this.drawable;
				int top = this.top;
				int bottom = this.bottom;
				WeakReference reference = this.reference;
				Intrinsics.checkNotNullParameter(reference, "$reference");
				TextIcons.updateIconPadding(reference, left, right, drawable, top, bottom);
				return;
			default:
				left = this.left;
				right = this.right;
				drawable = this.drawable;
				top = this.top;
				bottom = this.bottom;
				reference = this.reference;
				Intrinsics.checkNotNullParameter(reference, "$reference");
				TextIcons.updateIconPadding(reference, left, right, drawable, top, bottom);
				return;
		}
	}

	public PaddingRunnable(WeakReference reference, int left, int right, Drawable drawable, int top, int bottom, int kind) {
		this.kind = kind;
		this.reference = reference;
		this.left = left;
		this.right = right;
		this.drawable = drawable;
		this.top = top;
		this.bottom = bottom;
	}
}
