/*
 * Reacts to shared preference changes for one of two targets chosen by kind. With kind 0 it
 * refreshes a StatisticsView when "showCastStatistics" changes. With any other kind it posts an
 * OverlayRunnable to the FeedbackHelper's handler, with variant 0 for "captureIndicator" and
 * variant 1 for "captureIndicatorColor".
 */
package app.media.codec;

import android.content.SharedPreferences;
import android.os.Handler;

import app.callbacks.FeedbackHelper;
import app.callbacks.OverlayRunnable;

public final class PrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final int kind;
    /**
     * Must be a StatisticsView when kind is 0 and a FeedbackHelper otherwise; a mismatch fails
     * with ClassCastException on the first change of any key.
     */
    public final Object target;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        switch (this.kind) {
            case 0 -> {
                StatisticsView view = (StatisticsView) this.target;

                if ("showCastStatistics".equals(key)) {
                    view.refresh();
                }
            }
            default -> {
                FeedbackHelper helper = (FeedbackHelper) this.target;

                boolean isIndicator = "captureIndicator".equals(key);
                Handler handler = helper.handler;

                if (isIndicator) {
                    handler.post(new OverlayRunnable(helper, 0));
                }

                if ("captureIndicatorColor".equals(key)) {
                    handler.post(new OverlayRunnable(helper, 1));
                }
            }
        }

    }

    public PrefsListener(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }
}
