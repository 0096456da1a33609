/*
 * Draws a rectangular hue/saturation picker and reports choices made by touch or D-pad through the
 * onSelected callback. Hue runs left to right and saturation top to bottom, with the current value
 * (hsv[2]) baked into both gradients by updateShaders. The view reads hsv to place its thumb but
 * never writes it; touch and keys only send candidate (hue, saturation) pairs to onSelected.
 * onSizeChanged must run before anything is drawn or reported, because rect starts empty and both
 * shaders and touch handling depend on it.
 */
package app.transfer2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.selvivia.src.MainActivity;
import com.selvivia.src.R;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

/**
 * HsvPickerView.java
 *
 * Draws 2D HSV picker, handles touch + click selection.
 */
public final class HsvPickerView extends View {
    /**
     * Defaults to hue 0, full saturation and full value; the indexes are 0 for hue, 1 for
     * saturation and 2 for value.
     */
    public final float[] hsv = {0.0F, 1.0F, 1.0F};
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG.
     */
    public final Paint paint = new Paint(1);
    public final RectF rect = new RectF();
    public final float thumbRadius = getResources().getDimension(R.dimen.dp8);
    public final float strokeWidth = getResources().getDimension(R.dimen.dp2);
    public final float cornerRadius = getResources().getDimension(R.dimen.dp4);
    public LinearGradient hueShader;
    public LinearGradient saturationShader;
    public Function2<? super Float, ? super Float, Unit> onSelected;

    public HsvPickerView(MainActivity context) {
        super(context);
        setClickable(true);
        setFocusable(true);
    }

    /**
     * Builds a horizontal hue gradient with seven stops at 0, 60, ..., 360 degrees, so both ends
     * are red, all at the current value. Over it lies a vertical gradient from opaque gray at that
     * value down to the same color with alpha cleared. For value 1 the overlay runs from
     * 0xFFFFFFFF to 0x00FFFFFF: white at the top (saturation 0) fading to the pure hue at the
     * bottom (saturation 1). The shaders depend on hsv[2], so they must be rebuilt when the value
     * changes.
     */
    public final void updateShaders() {
        RectF bounds = rect;
        // Before the first layout rect is empty, and the shaders stay as they were.
        if (bounds.width() <= 0.0F || bounds.height() <= 0.0F) {
            return;
        }
        float[] hsvValues = hsv;
        int[] hueColors = new int[7];
        for (int i = 0; i < 7; i++) {
            float hue = (float) i * 60.0F;
            hueColors[i] = Color.HSVToColor(new float[]{hue, 1.0F, hsvValues[2]});
        }
        hueShader = new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.top, hueColors, null, Shader.TileMode.CLAMP);
        int brightColor = Color.HSVToColor(new float[]{0.0F, 0.0F, hsvValues[2]});
        saturationShader = new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom, brightColor, brightColor & 0xFFFFFF, Shader.TileMode.CLAMP);
    }

    public final Function2<Float, Float, Unit> getOnSelected() {
        return (Function2<Float, Float, Unit>) onSelected;
    }

    public final void setOnSelected(Function2<? super Float, ? super Float, Unit> function) {
        onSelected = function;
    }

    @Override
    public void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        Paint p = paint;
        p.setStyle(Paint.Style.FILL);
        p.setShader(hueShader);
        RectF bounds = rect;
        float radius = cornerRadius;
        canvas.drawRoundRect(bounds, radius, radius, p);
        p.setShader(saturationShader);
        canvas.drawRoundRect(bounds, radius, radius, p);
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(getResources().getDimension(R.dimen.dp1));
        p.setColor(getResources().getColor(R.color.selvivia_divider));
        canvas.drawRoundRect(bounds, radius, radius, p);
        // Thumb centre: hue 180 in a 200 px wide rect lands 100 px from its left edge; saturation
        // 0.5 lands halfway down.
        float cx = bounds.left + (this.hsv[0] / 360.0F) * bounds.width();
        float cy = bounds.top + this.hsv[1] * bounds.height();
        float stroke = strokeWidth;
        p.setStrokeWidth(stroke);
        p.setColor(getResources().getColor(R.color.selvivia_black));
        float thumb = thumbRadius;
        canvas.drawCircle(cx, cy, thumb, p);
        p.setColor(getResources().getColor(R.color.selvivia_white));
        canvas.drawCircle(cx, cy, thumb - stroke, p);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Insets the gradient by thumb radius plus stroke on every side, so a thumb at hue 360 or
        // saturation 1 still fits inside the view.
        rect.set(thumbRadius + strokeWidth, thumbRadius + strokeWidth, w - thumbRadius - strokeWidth, h - thumbRadius - strokeWidth);
        updateShaders();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // Disabled views and an empty rect do not consume the event.
        if (this.isEnabled()) {
            RectF bounds = rect;
            if (!(bounds.width() <= 0.0F) && !(bounds.height() <= 0.0F)) {
                // Cases 0 to 3 are the MotionEvent DOWN, UP, MOVE and CANCEL actions. DOWN, UP and
                // MOVE fall through to report a selection; CANCEL only releases the parent; other
                // actions are left unhandled.
                switch (event.getActionMasked()) {
                    case 0: {
                        ViewParent parent = this.getParent();
                        if (parent != null) {
                            // Stops a scrolling parent from taking over the gesture while the
                            // finger drags across the picker.
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                        break;
                    }
                    case 1: {
                        ViewParent parent = this.getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(false);
                        }

                        // Calls View.performClick directly, so the click and accessibility
                        // handling run once per release.
                        super.performClick();
                        break;
                    }
                    case 2:
                        break;
                    case 3: {
                        ViewParent parent = this.getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(false);
                        }

                        return true;
                    }
                    default:
                        return false;
                }
                // x maps to hue (0..360), y to saturation (0..1)
                Function2<? super Float, ? super Float, Unit> function = onSelected;
                if (function != null) {
                    // Positions outside the rect are clamped, so dragging past the right edge
                    // reports hue 360 and past the bottom reports saturation 1.
                    float hue = kotlin.ranges.RangesKt.coerceIn((event.getX() - bounds.left) / bounds.width(), 0.0F, 1.0F) * 360.0F;
                    float saturation = kotlin.ranges.RangesKt.coerceIn((event.getY() - bounds.top) / bounds.height(), 0.0F, 1.0F);
                    function.invoke(hue, saturation);
                }

                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        float newHue = hsv[0];
        float newSat = hsv[1];
        boolean ret;
        // DPAD up/down change saturation, left/right change hue
        switch (keyCode) {
            // Each press moves saturation by 0.05 or hue by 5 degrees from the current hsv,
            // clamped to 0..1 and 0..360. The step is taken from hsv and not from the last report,
            // so repeated presses move further only if the listener writes the new values back
            // into hsv. These keys return true even when no listener is set.
            case 19: {
                Function2<? super Float, ? super Float, Unit> function = onSelected;
                if (function != null) {
                    float s = newSat - 0.05F;
                    if (s < 0.0F) {
                        s = 0.0F;
                    }
                    function.invoke(newHue, s);
                }

                ret = true;
                break;
            }
            case 20: {
                Function2<? super Float, ? super Float, Unit> function = onSelected;
                if (function != null) {
                    float s = newSat + 0.05F;
                    if (s > 1.0F) {
                        s = 1.0F;
                    }

                    function.invoke(newHue, s);
                }

                ret = true;
                break;
            }
            case 21: {
                Function2<? super Float, ? super Float, Unit> function = onSelected;
                if (function != null) {
                    float h = newHue - 5.0F;
                    if (h < 0.0F) {
                        h = 0.0F;
                    }

                    function.invoke(h, newSat);
                }

                ret = true;
                break;
            }
            case 22: {
                Function2<? super Float, ? super Float, Unit> function = onSelected;
                if (function != null) {
                    float h = newHue + 5.0F;
                    if (h > 360.0F) {
                        h = 360.0F;
                    }

                    function.invoke(h, newSat);
                }

                ret = true;
                break;
            }
            default:
                ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
