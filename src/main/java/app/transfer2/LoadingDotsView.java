/*
 * Shows five accent-colored dots sliding across a centered track at most dp128 wide, fading in and
 * out at its ends. A FrameAnimator feeds progress values through PhaseUpdater into phase, which
 * invalidates the view so onDraw repositions the dots. updateAnimation starts the animator only
 * while the view is attached, shown and its window visible; otherwise it pauses it and zeroes
 * startTime. The attach, detach and both visibility callbacks keep that rule in force.
 */
package app.transfer2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.selvivia.src.R;

import kotlin.jvm.internal.Intrinsics;

import ui.icons.FrameAnimator;
import ui.icons.TextIcons;

import java.util.WeakHashMap;

public final class LoadingDotsView extends View {
    public final FrameAnimator animator;
    public final Paint dotPaint;
    public final float dotRadius;
    public float phase;

    public LoadingDotsView(Context context) {
        super(context, null);
        Intrinsics.checkNotNullParameter(context, "context");
        Paint paint = new Paint(1);
        paint.setColor(getResources().getColor(R.color.selvivia_accent));
        this.dotPaint = paint;
        WeakHashMap<TextView, TextIcons.IconLayout> entries = TextIcons.iconCache;
        dotRadius = getResources().getDimensionPixelSize(R.dimen.dp2);
        // PhaseUpdater is the frame callback that writes phase and triggers a redraw.
        animator = new FrameAnimator(1600L, true, null, new PhaseUpdater(this), 4);
    }

    public final void updateAnimation() {
        // A window visibility of 0 is View.VISIBLE.
        if (this.isAttachedToWindow() && this.isShown() && this.getWindowVisibility() == 0) {
            this.animator.start();
        } else {
            this.animator.pause();
            this.animator.startTime = 0L;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.updateAnimation();
    }

    @Override
    public void onDetachedFromWindow() {
        // Detaching pauses unconditionally, as updateAnimation's stop branch does, before the view
        // leaves the window.
        this.animator.pause();
        this.animator.startTime = 0L;
        super.onDetachedFromWindow();
    }

    @Override
    public void onVisibilityChanged(android.view.View changedView, int visibility) {
        Intrinsics.checkNotNullParameter(changedView, "changedView");
        super.onVisibilityChanged(changedView, visibility);
        if (this.isAttachedToWindow()) {
            this.updateAnimation();
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (this.isAttachedToWindow()) {
            this.updateAnimation();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        WeakHashMap<TextView, TextIcons.IconLayout> entries = TextIcons.iconCache;
        // Asks for dp128 by dp40 unless the parent's measure specs force another size.
        int width = resolveSize(getResources().getDimensionPixelSize(R.dimen.dp128), widthMeasureSpec);
        Resources resources = this.getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "resources");
        int height = resolveSize(resources.getDimensionPixelSize(R.dimen.dp40), heightMeasureSpec);
        this.setMeasuredDimension(width, height);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        float viewWidth = (float) this.getWidth();
        WeakHashMap<TextView, TextIcons.IconLayout> entries = TextIcons.iconCache;
        float width = Math.min(viewWidth, (float)getResources().getDimensionPixelSize(R.dimen.dp128));
        // The track is shortened by one dot diameter and centered. With a 128 px cap, radius 2 and
        // a 200 px wide view: drawWidth 124 and startX 38.
        float drawWidth = width - dotRadius * 2;
        if (drawWidth < 0.0F) {
            drawWidth = 0.0F;
        }

        float startX = ((float) this.getWidth() - drawWidth) / 2.0F;
        int dotsCount = 5;
        for (int index = 0; index < dotsCount; ++index) {
            // Dots trail one another by 0.12 of the track and wrap at 1. At phase 0.5 they sit at
            // 0.5, 0.62, 0.74, 0.86 and 0.98.
            float projectedPhase = ((float) index * 0.12F + this.phase) % 1.0F;
            // fade in over the first fifth of the track and out over the last fifth
            this.dotPaint.setAlpha((int) (Math.min(projectedPhase * 5, Math.min((1 - projectedPhase) * 5, 1.0F)) * 255));
            canvas.drawCircle(projectedPhase * drawWidth + startX, (float)this.getHeight() / 2.0F, dotRadius, this.dotPaint);
        }

    }
}
