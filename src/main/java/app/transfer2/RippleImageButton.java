/*
 * Extends ImageButton with a circular ripple background, a dimmed image while pressed, and
 * optional fixed-size icons. setSizedImage turns a dimension resource into target width and
 * height; when both are positive, onMeasure sizes the button to target plus padding and onDraw
 * scales and centers the drawable with a matrix. The ripple mask is an oval kept square and
 * centered by updateRippleInset, which setRippleBackground and onSizeChanged both call.
 */
package app.transfer2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvivia.src.R;

import kotlin.jvm.internal.Intrinsics;

import ui.icons.TextIcons;

import java.util.WeakHashMap;

public final class RippleImageButton extends ImageButton {
    /**
     * Base image alpha; the value actually applied drops to 55% of this while the button is
     * enabled and pressed.
     */
    public int alpha;
    public final Matrix matrix;
    /**
     * Zero means no fixed icon size, which turns off the custom measuring and matrix scaling.
     */
    public int targetHeight;
    public int targetWidth;

    public RippleImageButton(Context context) {
        super(context, null, android.R.attr.imageButtonStyle);
        Intrinsics.checkNotNullParameter(context, "context");
        this.alpha = 255;
        this.matrix = new Matrix();
        this.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        this.setBackgroundTintList(null);
        // Starts with a ripple that has no content layer, only the oval mask.
        this.setRippleBackground(null);
        this.setImageAlpha(255);
    }

    /**
     * The same dimension resource sets both target width and height, so sized icons are square. A
     * null size clears both to zero and restores CENTER_INSIDE; a non-null size switches to MATRIX
     * so onDraw's matrix takes effect. A layout is requested because the measured size depends on
     * the targets.
     */
    public final void setSizedImage(int res, Integer size) {
        boolean requirementMet;
        if (((size == null) ? 1 : 0) == (size == null ? 1 : 0)) {
            requirementMet = true;
        } else {
            requirementMet = false;
        }

        if (!requirementMet) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        } else {
            int newTargetWidth = 0;
            int newTargetHeight = 0;
            if (size != null) {
                int size_ = size;
                WeakHashMap<TextView, TextIcons.IconLayout> entries = TextIcons.iconCache;
                newTargetWidth = this.getResources().getDimensionPixelSize(size_);
            }

            this.targetWidth = newTargetWidth;
            if (size != null) {
                int size_ = size;
                WeakHashMap<TextView, TextIcons.IconLayout> entries = TextIcons.iconCache;
                newTargetHeight = this.getResources().getDimensionPixelSize(size_);
            }

            this.targetHeight = newTargetHeight;
            ImageView.ScaleType newScaleType;
            if (size == null) {
                newScaleType = ImageView.ScaleType.CENTER_INSIDE;
            } else {
                newScaleType = ImageView.ScaleType.MATRIX;
            }

            this.setScaleType(newScaleType);
            this.requestLayout();
            this.invalidate();
            this.setImageResource(res);
        }
    }

    public final void setRippleBackground(Drawable background) {
        // Takes the ripple color from the theme's colorControlHighlight; the attribute array is
        // recycled in finally even when the missing color throws.
        TypedArray typedArray = this.getContext().obtainStyledAttributes(new int[]{android.R.attr.colorControlHighlight});
        Intrinsics.checkNotNullExpressionValue(typedArray, "context.obtainStyledAttr…r.colorControlHighlight))");

        ColorStateList highlight;
        try {
            highlight = typedArray.getColorStateList(0);
            if (highlight == null) {
                throw (new IllegalStateException("Required value was null.".toString()));
            }
        } finally {
            typedArray.recycle();
        }

        GradientDrawable mask = new GradientDrawable();
        mask.setShape(GradientDrawable.OVAL);
        mask.setColor(this.getResources().getColor(R.color.selvivia_white));
        this.setBackground(new RippleDrawable(highlight, background, mask));
        // Before layout width and height are 0, giving zero insets; onSizeChanged applies the real
        // ones.
        this.updateRippleInset(this.getWidth(), this.getHeight());
    }

    // keeps the ripple mask a centered circle
    public final void updateRippleInset(int width, int height) {
        Drawable drawable = this.getBackground();
        RippleDrawable rippleDrawable;
        if (drawable instanceof RippleDrawable) {
            rippleDrawable = (RippleDrawable) drawable;
        } else {
            rippleDrawable = null;
        }

        if (rippleDrawable != null) {
            // A 48 by 24 button gets a 24 px circle with 12 px insets left and right and none
            // vertically. Odd leftovers go to the right and bottom: 25 wide by 20 high gives
            // insets 2 and 3.
            int circleSize = Math.min(width, height);
            int horizontalSpace = width - circleSize;
            int horizontalInset = horizontalSpace / 2;
            int verticalSpace = height - circleSize;
            int verticalInset = verticalSpace / 2;
            // The inset goes on the last layer, the one added after any content.
            rippleDrawable.setLayerInset(rippleDrawable.getNumberOfLayers() - 1, horizontalInset, verticalInset, horizontalSpace - horizontalInset, verticalSpace - verticalInset);
        }
    }

    @Override
    public void setImageAlpha(int alpha) {
        // Clamped to 0..255; 255 shows as (int) (255 * 0.55) = 140 while pressed.
        this.alpha = kotlin.ranges.RangesKt.coerceIn(alpha, 0, 255);
        int a = this.isEnabled() && this.isPressed() ? (int) ((float) this.alpha * 0.55F) : this.alpha;
        super.setImageAlpha(a);
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        // Reapplies the pressed or normal alpha each time the pressed or enabled state changes.
        int a = this.isEnabled() && this.isPressed() ? (int) ((float) this.alpha * 0.55F) : this.alpha;
        super.setImageAlpha(a);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Drawable drawable = this.getDrawable();
        if (this.targetWidth > 0 && this.targetHeight > 0 && drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            Matrix matrix = this.matrix;
            // Scales the drawable to the target size, e.g. a 24 px icon with a 16 px target scales
            // by 0.667. It is then shifted to the centre of the padded area: a 48 px wide button
            // with no padding moves it 16 px right.
            matrix.setScale((float) this.targetWidth / (float) drawable.getIntrinsicWidth(), (float) this.targetHeight / (float) drawable.getIntrinsicHeight());
            matrix.postTranslate(((float) (this.getWidth() - this.getPaddingLeft() - this.getPaddingRight() - this.targetWidth) / 2.0F), ((float) (this.getHeight() - this.getPaddingTop() - this.getPaddingBottom() - this.targetHeight) / 2.0F));
            this.setImageMatrix(matrix);
        }

        super.onDraw(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure runs first; a fixed target size then replaces its result with
        // target plus padding, never below the suggested minimum.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.targetWidth > 0 && this.targetHeight > 0) {
            int desiredWidth = Math.max(this.targetWidth + this.getPaddingLeft() + this.getPaddingRight(), this.getSuggestedMinimumWidth());
            int desiredHeight = Math.max(this.targetHeight + this.getPaddingTop() + this.getPaddingBottom(), this.getSuggestedMinimumHeight());
            int width = resolveSize(desiredWidth, widthMeasureSpec);
            int height = resolveSize(desiredHeight, heightMeasureSpec);
            this.setMeasuredDimension(width, height);
        }

    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the ripple circle centered whenever the button's size changes.
        this.updateRippleInset(w, h);
    }
}
