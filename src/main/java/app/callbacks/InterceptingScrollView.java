/*
 * Scroll view that stops its parent from taking over a gesture that starts while it can still
 * scroll, and lifts that block when the gesture ends.
 */
package app.callbacks;

import android.view.MotionEvent;
import android.widget.ScrollView;

import com.selvivia.src.MainActivity;

/** Keeps the parent from intercepting touches while this view can scroll vertically. */
public final class InterceptingScrollView extends ScrollView {
    public InterceptingScrollView(MainActivity context) { super(context); }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // Checked only on ACTION_DOWN and only if scrolling is possible in either direction. A
        // view with nothing to scroll leaves the parent free to intercept.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && (canScrollVertically(1) || canScrollVertically(-1)))
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        boolean dispatched = super.dispatchTouchEvent(event);
        // Cleared on ACTION_UP or ACTION_CANCEL, after the child has handled the event.
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        return dispatched;
    }
}
