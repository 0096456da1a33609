/*
 * A TextView subclass that PrefsListener refreshes when the "showCastStatistics" preference
 * changes.
 */
package app.media.codec;

import android.widget.TextView;

public final class StatisticsView extends TextView {
    public final void refresh() {
        throw null;
    }

    protected StatisticsView() {
        super(null);
    }

}
