/*
 * State list drawable that reports zero minimum width and height, so it never imposes a minimum
 * size on its view.
 */
package app.transfer2;

import android.graphics.drawable.StateListDrawable;

public final class ZeroMinSizeStateListDrawable extends StateListDrawable {
    @Override
    public int getMinimumWidth() {
        return 0;
    }

    @Override
    public int getMinimumHeight() {
        return 0;
    }
}
