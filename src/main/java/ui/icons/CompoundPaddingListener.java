/*
 * Layout listener that re-centres a text view's icon and text after each layout, passing the base
 * padding and icon saved at creation to TextIcons.updateIconPadding; applyIcon registers it and
 * removes it on its next call for the same view.
 */
package ui.icons;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;

public final class CompoundPaddingListener implements View.OnLayoutChangeListener {

	/**
	 * Holds the view weakly; updateIconPadding returns early once it has been cleared.
	 */
	public final WeakReference reference;
	public final int left;
	public final int right;
	public final Drawable drawable;
	public final int top;
	public final int bottom;

	/**
	 * The new and old bounds arguments go unused; the width is read from the view itself.
	 */
	@Override
	public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		int leftPadding = this.left;
		int rightPadding = this.right;
		Drawable drawable = this.drawable;
		int topPadding = this.top;
		int bottomPadding = this.bottom;
		WeakReference reference = this.reference;
		Intrinsics.checkNotNullParameter(reference, "$reference");
		TextIcons.updateIconPadding(reference, leftPadding, rightPadding, drawable, topPadding, bottomPadding);
	}

	public CompoundPaddingListener(WeakReference reference, int left, int right, Drawable drawable, int top, int bottom) {
		this.reference = reference;
		this.left = left;
		this.right = right;
		this.drawable = drawable;
		this.top = top;
		this.bottom = bottom;
	}
}
