/*
 * ImageView that shows a background image and draws a second icon over it at a fixed spot, rotated
 * by angle. A FrameAnimator drives AngleUpdate, which stores degrees and invalidates the view, and
 * onDraw applies the rotation. The animation runs only while spinning is set and the view is
 * attached, shown and in a visible window. The attach, detach and visibility callbacks re-check
 * this through updateAnimation. The view starts GONE.
 */
package app.media;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.selvivia.src.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import ui.icons.FrameAnimator;

public final class SpinningIconView extends ImageView {
    public final FrameAnimator animator;
    public float angle;
    public final Drawable icon;
    /**
     * spinning is read only in updateAnimation, so after changing it, that method must be called
     * for the animator to start or pause.
     */
    public boolean spinning;

    public SpinningIconView(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        Drawable find = ContextCompat.getDrawable(context, R.drawable.music_play_alpha);
        Intrinsics.checkNotNull(find);
        this.icon = find;
        AngleUpdate angleUpdate = new AngleUpdate();
        this.animator = new FrameAnimator(12000L, true, null, angleUpdate, 4);
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        setImageResource(R.drawable.music_play_bg);
        setVisibility(8);
        // Setting the bounds to the intrinsic size lets the scale in onDraw map the icon exactly
        // onto its target rectangle.
        find.setBounds(0, 0, find.getIntrinsicWidth(), find.getIntrinsicHeight());
    }

    // Runs the animation only while spinning is wanted and the view is actually on screen.
    public final void updateAnimation() {
        // 0 is View.VISIBLE; isShown additionally requires every ancestor to be visible.
        if (this.spinning && isAttachedToWindow() && isShown() && getWindowVisibility() == 0) {
            this.animator.start();
        } else {
            this.animator.pause();
        }
    }

    @Override // android.widget.ImageView, android.view.View
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override // android.widget.ImageView, android.view.View
    public final void onDetachedFromWindow() {
        // Paused directly rather than through updateAnimation, so detaching always stops the
        // animator.
        this.animator.pause();
        super.onDetachedFromWindow();
    }

    @Override // android.widget.ImageView, android.view.View
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // Target rectangle in the background drawable's own pixels, given as fractions of its
        // intrinsic size. With a 1000 x 1000 drawable, it starts at about (474, 433) and measures
        // 50 x 89.
        float intrinsicWidth = drawable.getIntrinsicWidth() * 0.47395834f;
        float intrinsicHeight = drawable.getIntrinsicHeight() * 0.43333334f;
        float intrinsicWidth2 = drawable.getIntrinsicWidth() * 0.05f;
        float intrinsicHeight2 = drawable.getIntrinsicHeight() * 0.08888889f;
        int save = canvas.save();
        // Concatenating the image matrix puts the rectangle in the same CENTER_CROP space as the
        // background, so it stays aligned at any view size.
        canvas.concat(getImageMatrix());
        // Rotation pivots on the rectangle's centre, about (499, 478) in that example, so the icon
        // turns in place.
        canvas.rotate(this.angle, (intrinsicWidth2 / 2.0f) + intrinsicWidth, (intrinsicHeight2 / 2.0f) + intrinsicHeight);
        canvas.translate(intrinsicWidth, intrinsicHeight);
        Drawable drawable2 = this.icon;
        canvas.scale(intrinsicWidth2 / drawable2.getIntrinsicWidth(), intrinsicHeight2 / drawable2.getIntrinsicHeight());
        drawable2.draw(canvas);
        // Restoring to the saved count undoes the matrix, rotation, translation and scale before
        // anything else is drawn.
        canvas.restoreToCount(save);
    }

    @Override // android.view.View
    public final void onVisibilityChanged(View view, int i) {
        Intrinsics.checkNotNullParameter(view, "changedView");
        super.onVisibilityChanged(view, i);
        // Visibility callbacks can arrive before attach, for example from setVisibility in the
        // constructor; onAttachedToWindow covers that case.
        if (isAttachedToWindow()) {
            updateAnimation();
        }
    }

    @Override // android.widget.ImageView, android.view.View
    public final void onWindowVisibilityChanged(int i) {
        super.onWindowVisibilityChanged(i);
        if (isAttachedToWindow()) {
            updateAnimation();
        }
    }

    // Turns the animation fraction into a rotation angle in degrees.
    public final class AngleUpdate extends Lambda implements Function1 {
        AngleUpdate() {
            super(1);
        }

        @Override // kotlin.jvm.functions.Function1
        public final Object invoke(Object obj) {
            float floatValue = ((Number) obj).floatValue() * 360.0f;
            SpinningIconView spinningIconView = SpinningIconView.this;
            spinningIconView.angle = floatValue;
            spinningIconView.invalidate();
            return Unit.INSTANCE;
        }
    }
}
