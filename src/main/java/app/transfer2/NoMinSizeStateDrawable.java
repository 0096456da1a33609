package app.transfer2;

import android.graphics.drawable.StateListDrawable;

/**
 * A StateListDrawable that reports a minimum width and height of zero.
 */
public final class NoMinSizeStateDrawable extends StateListDrawable {

    /**
     * Zero minimums keep the background from setting a minimum size for its view.
     */
    @Override
    public final int getMinimumWidth() {
        return 0;
    }

    @Override
    public final int getMinimumHeight() {
        return 0;
    }
}
