/*
 * Text watcher that keeps an icon and text centred as the text changes: each change posts a
 * padding update to the view, since the measured text width decides how much side padding is
 * needed.
 */
package ui.icons;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public final class PaddingTextWatcher implements TextWatcher {

	public final WeakReference<TextView> reference;
	public final int left;
	public final int right;
	public final Drawable drawable;
	public final int top;
	public final int bottom;

	public PaddingTextWatcher(WeakReference<TextView> reference, int left, int right, Drawable drawable, int top, int bottom) {
		this.reference = reference;
		this.left = left;
		this.right = right;
		this.drawable = drawable;
		this.top = top;
		this.bottom = bottom;
	}

	@Override
	public final void afterTextChanged(Editable s) {
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		// Nothing is posted once the view has been collected.
		TextView view = this.reference.get();
		if (view != null) {
			WeakReference ref = this.reference;
			// Posted so the update runs later on the view's thread, after this callback returns.
			view.post(new PaddingRunnable(ref, this.left, this.right, this.drawable, this.top, this.bottom, 1));
		}
	}
}
