package app.callbacks;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import app.media.codec.PrefsListener;

import com.selvivia.src.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Capture indicator: while a capture runs, a pulsing dot in an overlay window at the top end of
 * the screen, shown when the "captureIndicator" setting (prefs "playback") is on and the app may
 * draw overlays. RepeatingTick re-checks once per second, PulseAnimationRunnable pulses the alpha
 * every 40 ms, and PrefsListener (kind 1) reacts to the two indicator settings through
 * OverlayRunnable.
 */
public final class FeedbackHelper {
    /** Receives every pulse step as (colour, alpha), with or without an overlay view. */
    public static Function2<Integer, Integer, Unit> pulseListener;

    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final SharedPreferences preferences;
    /** Held here because SharedPreferences keeps its listeners only weakly. */
    public final PrefsListener preferenceListener;
    public final RepeatingTick tick;
    public final PulseAnimationRunnable pulse;
    /** The stored colour with full opacity; OverlayRunnable kind 1 reads it again on a change. */
    public int indicatorColor;
    public boolean running;
    /**
     * Set when the window manager refused the overlay, so the per-second tick stops retrying;
     * OverlayRunnable kind 0 lifts it when the setting changes.
     */
    public boolean suppressed;
    /** uptimeMillis at start; the pulse phase is measured from it. */
    public long animationStart;
    /** The overlay view while it is attached, otherwise null. */
    public IndicatorView indicatorView;

    public FeedbackHelper(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("playback", Context.MODE_PRIVATE);
        this.preferenceListener = new PrefsListener(1, this);
        this.tick = new RepeatingTick(this);
        this.pulse = new PulseAnimationRunnable(this);
        this.indicatorColor = preferences.getInt("captureIndicatorColor",
                context.getResources().getColor(R.color.selvivia_capture_indicator)) | 0xff000000;
    }

    /** Starts the indicator when a capture starts; a second call while running does nothing. */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        suppressed = false;
        animationStart = SystemClock.uptimeMillis();
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
        handler.post(tick);
        handler.post(pulse);
    }

    /** Stops the loops and removes the overlay when the capture ends. */
    public void stop() {
        running = false;
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        handler.removeCallbacks(tick);
        handler.removeCallbacks(pulse);
        removeView();
    }

    /**
     * Shows or removes the overlay to match the current state: shown only while running, not
     * suppressed, with the setting on and the overlay permission granted.
     */
    public void refresh() {
        boolean wanted = running && !suppressed && preferences.getBoolean("captureIndicator", false)
                && (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context));
        if (!wanted) {
            removeView();
            return;
        }
        if (indicatorView != null) {
            return;
        }
        IndicatorView view = new IndicatorView(context);
        view.color = indicatorColor;
        int size = context.getResources().getDimensionPixelSize(R.dimen.dp12);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        int margin = context.getResources().getDimensionPixelSize(R.dimen.dp8);
        params.x = margin;
        params.y = margin;
        try {
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(view, params);
            indicatorView = view;
        } catch (RuntimeException refused) {
            // BadTokenException or a SecurityException: no retry until the setting changes.
            suppressed = true;
        }
    }

    private void removeView() {
        IndicatorView view = indicatorView;
        if (view == null) {
            return;
        }
        indicatorView = null;
        try {
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(view);
        } catch (IllegalArgumentException ignored) {
            // Already detached.
        }
    }

    /** A filled circle in color, drawn with alpha (0..255). */
    public static final class IndicatorView extends View {
        public int color;
        public int alpha = 255;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public IndicatorView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint.setColor(color);
            paint.setAlpha(alpha);
            float radius = Math.min(getWidth(), getHeight()) / 2f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        }
    }
}
