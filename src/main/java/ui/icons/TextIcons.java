/*
 * Helpers for icons on text views and for dialogs. applyIcon puts a sized, optionally tinted
 * drawable on one side of a text view. When centring is requested it also registers a layout
 * listener, a text watcher and a posted runnable, all of which call updateIconPadding. These are
 * kept with the view's original padding in iconCache, so the next call can remove them and restore
 * that padding. getShaderDrawable rounds bitmap drawables, and createDialog and
 * createDialogOptional build themed alert dialogs.
 */
package ui.icons;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.selvivia.src.R;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import kotlin.jvm.internal.Intrinsics;

public final class TextIcons {

	/**
	 * Keyed weakly by view, so entries vanish with their views; a view has an entry only while
	 * centring is active on it.
	 */
	public static final WeakHashMap<TextView, IconLayout> iconCache = new WeakHashMap<>();

	// Bits of flags mark parameters left at their default values.
	public static void applyIcon(TextView view, Integer iconRes, int iconSize, int padding, int position, ColorStateList tint, int flags) {
		// Defaults are R.dimen.dp20 for size, R.dimen.dp6 for padding, position 1 and the text
		// colors as tint; centring is on only when bit 0x40 is set, as no parameter carries it.
		int finalIconSize = (flags & 4) != 0 ? R.dimen.dp20 : iconSize;
		int finalPadding = (flags & 8) != 0 ? R.dimen.dp6 : padding;
		int finalPosition = (flags & 0x10) != 0 ? 1 : position;
		ColorStateList finalTint = (flags & 0x20) != 0 ? view.getTextColors() : tint;
		boolean finalKeepTextCentered = (flags & 0x40) != 0 ? true : false;

		Intrinsics.checkNotNullParameter(view, "view");
		// Position 0 stands for a null position.
		Intrinsics.checkNotNullParameter(finalPosition == 0 ? null : finalPosition, "position");

		// Undoing the previous call first restores the original padding, so the base values read
		// below never include earlier centring.
		IconLayout prevListeners = iconCache.remove(view);
		if (prevListeners != null) {
			view.removeOnLayoutChangeListener(prevListeners.listener);
			view.removeTextChangedListener(prevListeners.watcher);
			view.setPadding(prevListeners.left, prevListeners.top, prevListeners.right, prevListeners.bottom);
		}

		int left = view.getPaddingLeft();
		int top = view.getPaddingTop();
		int right = view.getPaddingRight();
		int bottom = view.getPaddingBottom();

		Drawable drawable = null;
		if (iconRes != null) {
			int resId = iconRes.intValue();
			drawable = view.getContext().getDrawable(resId);
			Intrinsics.checkNotNull(drawable);
			// Mutated so that tinting it doesn't change the shared state of other drawables loaded
			// from the same resource.
			drawable = drawable.mutate();
			Resources res = view.getResources();
			Intrinsics.checkNotNullExpressionValue(res, "view.resources");
			int px = res.getDimensionPixelSize(finalIconSize);
			// Bounds are set by hand because setCompoundDrawablesRelative draws with the
			// drawable's existing bounds.
			drawable.setBounds(0, 0, px, px);
			if (finalTint != null) {
				drawable.setTintList(finalTint);
			}
		}

		// Position 1 maps to start, 2 to top and 3 to end; any other value leaves every side
		// empty, and the bottom is always cleared.
		view.setCompoundDrawablesRelative(
				finalPosition == 1 ? drawable : null,
				finalPosition == 2 ? drawable : null,
				finalPosition == 3 ? drawable : null,
				null
		);

		{
			Resources res = view.getResources();
			Intrinsics.checkNotNullExpressionValue(res, "view.resources");
			view.setCompoundDrawablePadding(res.getDimensionPixelSize(finalPadding));
		}

		// Centring is skipped when there is no icon, when it was not requested, or for a top icon,
		// which takes no horizontal space.
		if (drawable == null) return;
		if (!finalKeepTextCentered) return;
		if (finalPosition == 2) return;

		WeakReference<TextView> ref = new WeakReference<>(view);
		PaddingTextWatcher watcher = new PaddingTextWatcher(ref, left, right, drawable, top, bottom);
		CompoundPaddingListener listener = new CompoundPaddingListener(ref, left, right, drawable, top, bottom);

		// Stored before attaching, so the next applyIcon can detach these exact objects.
		iconCache.put(view, new IconLayout(listener, watcher, left, top, right, bottom));

		view.addOnLayoutChangeListener(listener);
		view.addTextChangedListener(watcher);
		// The first update runs later on the view's thread; the listener and watcher handle later
		// layouts and text changes.
		view.post(new PaddingRunnable(ref, left, right, drawable, top, bottom, 0));
	}

	public static Drawable getShaderDrawable(Context context, int resource, float strength) {
		Intrinsics.checkNotNullParameter(context, "context");
		Drawable drawable = context.getDrawable(resource);
		Intrinsics.checkNotNull(drawable);
		drawable = drawable.mutate();
		Intrinsics.checkNotNullExpressionValue(drawable, "context.getDrawable(resource)!!.mutate()");
		// Drawables other than bitmaps are returned mutated but not rounded.
		if (!(drawable instanceof BitmapDrawable)) return drawable;
		Resources res = context.getResources();
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		RoundedBitmapDrawable shaderDrawable = RoundedBitmapDrawableFactory.create(res, bitmap);
		// strength is used as the corner radius in pixels.
		shaderDrawable.setCornerRadius(strength);
		// 119 is Gravity.FILL
		shaderDrawable.setGravity(119);
		return shaderDrawable;
	}

	public static AlertDialog.Builder createDialog(Context context, int title, Integer positive, Integer negative, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnClickListener negativeClickListener) {
		Intrinsics.checkNotNullParameter(context, "context");
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SelviViaDialogTheme);
		builder.setTitle(title);
		// A null label id leaves that button out.
		if (positive != null) {
			builder.setPositiveButton(positive.intValue(), positiveClickListener);
		}
		if (negative != null) {
			builder.setNegativeButton(negative.intValue(), negativeClickListener);
		}
		return builder;
	}

	/**
	 * Bits 4, 8 and 16 drop the positive label, the negative label and the positive listener; the
	 * negative listener passed on is always null.
	 */
	public static AlertDialog.Builder createDialogOptional(Context context, int title, Integer positive, Integer negative, DialogInterface.OnClickListener positiveClickListener, int flags) {
		Integer finalPositive = (flags & 4) != 0 ? null : positive;
		Integer finalNegative = (flags & 8) != 0 ? null : negative;
		DialogInterface.OnClickListener finalPositiveClickListener = (flags & 16) != 0 ? null : positiveClickListener;
		DialogInterface.OnClickListener finalNegativeClickListener = null;
		return createDialog(context, title, finalPositive, finalNegative, finalPositiveClickListener, finalNegativeClickListener);
	}

	// Pads the view so that icon and text together stay centered.
	public static final void updateIconPadding(WeakReference<TextView> reference, int left, int right, Drawable drawable, int top, int bottom) {
		TextView view = reference.get();
		if (view == null) return;
		// Free width subtracts the base padding, not the current padding, so the result does not
		// depend on earlier centring.
		int freeWidth = view.getWidth() - left - right;
		Paint paint = view.getPaint();
		String text = view.getText().toString();
		int textWidth = (int) paint.measureText(text);
		int drawableWidth = drawable.getBounds().width();
		int drawablePadding = view.getCompoundDrawablePadding();
		int contentWidth = textWidth + drawableWidth;
		// For example, width 300, base padding 20 on each side, text 100, icon 24 and gap 8 give
		// (260 - 132) / 2 = 64, so both sides become 84. Content wider than the free space gives
		// 0.
		int sp = (freeWidth - (contentWidth + drawablePadding)) / 2;
		int y = sp < 0 ? 0 : sp;
		int currentLeft = view.getPaddingLeft();
		boolean shouldUpdateLeft = currentLeft != left + y;
		boolean shouldUpdateRight = view.getPaddingRight() != right + y;
		// Skipping an unchanged padding avoids a new layout request, which would call the layout
		// listener again.
		if (!(shouldUpdateLeft || shouldUpdateRight)) return;
		view.setPadding(left + y, top, right + y, bottom);
	}

	/**
	 * Listener, watcher and original padding saved for a view by applyIcon, so the next call can
	 * detach them and restore that padding.
	 */
	public static final class IconLayout {

		public final View.OnLayoutChangeListener listener;
		public final TextWatcher watcher;
		public final int left;
		public final int top;
		public final int right;
		public final int bottom;

		public IconLayout(CompoundPaddingListener listener, PaddingTextWatcher watcher, int left, int top, int right, int bottom) {
			this.listener = listener;
			this.watcher = watcher;
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}

		@Override
		public final boolean equals(Object other) {
			if (this == other) return true;
			if (!(other instanceof IconLayout)) return false;
			IconLayout layout = (IconLayout) other;
			if (!Intrinsics.areEqual(this.listener, layout.listener)) return false;
			if (!Intrinsics.areEqual(this.watcher, layout.watcher)) return false;
			if (this.left != layout.left) return false;
			if (this.top != layout.top) return false;
			if (this.right != layout.right) return false;
			if (this.bottom != layout.bottom) return false;
			return true;
		}

		@Override
		public final int hashCode() {
			int hash = this.listener.hashCode();
			hash = hash * 31 + this.watcher.hashCode();
			hash = hash * 31 + this.left;
			hash = hash * 31 + this.top;
			hash = hash * 31 + this.right;
			hash = hash * 31 + this.bottom;
			return hash;
		}

		@Override
		public final String toString() {
			return "IconLayout(listener=" + this.listener + ", watcher=" + this.watcher + ", left=" + this.left + ", top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + ')';
		}
	}
}
