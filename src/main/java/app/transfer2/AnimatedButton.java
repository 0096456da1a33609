/*
 * A focusable button whose rounded background and text colours change with its state and are built
 * in code. It has two optional focus behaviours: growing slightly when focused, and collapsing to
 * a narrow fixed width that expands to show its saved label. For collapsing, onAttachedToWindow
 * stores the label once and posts a TaskRunner to snap the width. onFocusChanged then calls
 * animateWidth, which runs a FrameAnimator with WidthUpdater resizing the layout params and
 * ClearTextAction blanking the label for a collapse. onDetachedFromWindow stops both the width
 * animator and the scale animation.
 */
package app.transfer2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.selvivia.src.R;

import ui.icons.FrameAnimator;
import ui.icons.TextIcons;

import java.util.WeakHashMap;

public final class AnimatedButton extends Button {
	public final boolean collapsible;
	public final boolean scaleOnFocus;
	public CharSequence savedText;
	public boolean textSaved;
	public final boolean clickOnFocus;
	public FrameAnimator widthAnimator;

	/**
	 * Builds a rounded rectangle whose fill is enabledColor when fillColor is true and
	 * highlightColor otherwise, with the radius read from the dimension resource cornerRadiusId.
	 * strokeAccent takes precedence over strokeBorder; either one adds a dp2-wide outline,
	 * coloured enabledColor for the accent and strokeColor for the border.
	 */
	public static final GradientDrawable buildBackground(int enabledColor, int highlightColor, AnimatedButton button, int cornerRadiusId, boolean strokeBorder, int strokeColor, boolean fillColor, boolean strokeAccent) {
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(fillColor ? enabledColor : highlightColor);
		gd.setCornerRadius(button.getResources().getDimension(cornerRadiusId));
		if (strokeAccent) {
			WeakHashMap iconCache = TextIcons.iconCache;
			Resources resources = button.getResources();
			gd.setStroke(resources.getDimensionPixelSize(R.dimen.dp2), enabledColor);
		} else if (strokeBorder) {
			WeakHashMap iconCache = TextIcons.iconCache;
			Resources resources = button.getResources();
			gd.setStroke(resources.getDimensionPixelSize(R.dimen.dp2), strokeColor);
		}
		return gd;
	}

	/**
	 * Resizes the button between a collapsed width of dp32 and an expanded width of the label
	 * width plus dp32 plus dp12, either at once or through a FrameAnimator. It does nothing until
	 * layout params exist, and savedText must be non-null because it is measured.
	 */
	public final void animateWidth(boolean expand, boolean animate) {
		ViewGroup.LayoutParams params;
		params = this.getLayoutParams();
		if (params == null) {
			return;
		}

		// Stops any running width animation and resets its accumulated value before a new one
		// replaces it, so the old animation stops writing the width.
		FrameAnimator animator = this.widthAnimator;
		if (animator != null) {
			animator.pause();
			animator.accumulated = 0L;
		}

		WeakHashMap iconCache = TextIcons.iconCache;
		Resources resources = this.getResources();
		int width = resources.getDimensionPixelSize(R.dimen.dp32);
		// The label is restored before the width grows so it shows during expansion; on collapse
		// it is left in place for now.
		if (expand) {
			this.setText(this.savedText);
		}

		// Example: a label measuring 100 px, with dp32 = 32 px and dp12 = 12 px, gives an expanded
		// target of 144 px; a collapse always targets dp32.
		int targetWidth = expand ? (((int) this.getPaint().measureText(this.savedText.toString())) + width + (resources = this.getResources()).getDimensionPixelSize(R.dimen.dp12)) : width;
		// The animation starts from the measured width once the view has been laid out, and
		// otherwise from the collapsed dp32 width.
		if (this.getWidth() > 0) {
			width = this.getWidth();
		}

		// Without animation the final width is applied directly, and a collapse clears the label
		// here because ClearTextAction is not used on this path.
		if (!animate) {
			params.width = targetWidth;
			this.setLayoutParams(params);
			if (!expand) {
				this.setText("");
			}

			return;
		}

		// ClearTextAction handles the label for a collapse and WidthUpdater moves the width from
		// start to target; the animator is stored so later calls and detachment can stop it.
		FrameAnimator anim = new FrameAnimator(160L, false, new ClearTextAction(expand, this), new WidthUpdater(width, targetWidth, params, this), 2);
		anim.start();
		this.widthAnimator = anim;
	}

	public static GradientDrawable createBackground(int enabledColor, int highlightColor, AnimatedButton button, int cornerRadiusId, boolean strokeBorder, int strokeColor, boolean fillColor) {
		return buildBackground(enabledColor, highlightColor, button, cornerRadiusId, strokeBorder, strokeColor, fillColor, false);
	}

	@Override
	public final void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (this.scaleOnFocus) {
			// Let the scaled-up button draw outside its ancestors' bounds.
			ViewParent cur = this.getParent();
			while (cur instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) cur;
				// The walk stops at a ScrollView, a HorizontalScrollView or the ancestor with that
				// fixed view id, leaving clipping unchanged from there upward.
				if (vg.getId() == 16908290 || cur instanceof ScrollView || cur instanceof HorizontalScrollView) {
					break;
				} else {
					vg.setClipChildren(false);
					vg.setClipToPadding(false);
					cur = vg.getParent();
				}
			}
		}

		// The label is captured only on the first attach, so a re-attach while collapsed does not
		// overwrite it with the blank text. The label is hidden unless the button already has
		// focus, and the posted TaskRunner later snaps the width to match without animation.
		if (this.collapsible) {
			if (!this.textSaved) {
				this.savedText = this.getText();
				this.textSaved = true;
			}

			if (!this.hasFocus()) {
				this.setText("");
			}

			this.post(new TaskRunner(0, this));
		}
	}

	@Override
	public final void onDetachedFromWindow() {
		FrameAnimator wa = this.widthAnimator;
		if (wa != null) {
			wa.pause();
			wa.accumulated = 0L;
		}

		// Also cancels the focus scale animation, so neither animation keeps running on a detached
		// view.
		this.animate().cancel();
		super.onDetachedFromWindow();
	}

	@Override
	public final void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		if (this.clickOnFocus && gainFocus) {
			this.performClick();
		}

		// A width change on focus needs a saved label, and only onAttachedToWindow sets one.
		if (this.collapsible && this.isAttachedToWindow() && this.textSaved) {
			this.animateWidth(gainFocus, true);
		}

		if (this.scaleOnFocus) {
			// Gaining focus scales to 110 percent and losing it returns to 100 percent; the
			// running scale animation is cancelled first so the new one starts from the current
			// scale.
			float scale = gainFocus ? 1.1f : 1f;
			this.animate().cancel();
			this.animate().scaleX(scale).scaleY(scale).setDuration(160L).start();
		}
	}

	/**
	 * Bit 8 of defaultsMask forces the dp128 corner radius, and bit 2 forces the primary text
	 * colour in place of labelColorRes.
	 */
	public AnimatedButton(Context context, int labelColorRes, int cornerRadiusRes, int defaultsMask) {
		super(context);
		if ((defaultsMask & 8) != 0) {
			cornerRadiusRes = R.dimen.dp128;
		}

		int colorRes = (defaultsMask & 2) != 0 ? R.color.selvivia_text_primary : labelColorRes;

		this.collapsible = false;
		this.scaleOnFocus = false;
		this.savedText = "";
		this.clickOnFocus = false;
		int textColor = this.getResources().getColor(colorRes);
		int whiteColor = this.getResources().getColor(R.color.selvivia_white);
		int scrimColor = this.getResources().getColor(R.color.selvivia_controls_scrim);
		// The state entries are matched in order, and the last, empty state set is the fallback.
		// The second and third entries are filled with the label colour, while the first and last
		// are filled white. NoMinSizeStateDrawable keeps the background from imposing a minimum
		// size of its own.
		StateListDrawable bg = new NoMinSizeStateDrawable();
		bg.addState(new int[] {-16842910}, AnimatedButton.createBackground(textColor, whiteColor, this, cornerRadiusRes, false, scrimColor, false));
		bg.addState(new int[] {16842908}, AnimatedButton.createTintedDrawable(null, context, this, cornerRadiusRes, textColor, whiteColor, false, scrimColor));
		bg.addState(new int[] {16842919}, AnimatedButton.createTintedDrawable(null, context, this, cornerRadiusRes, textColor, whiteColor, false, scrimColor));
		bg.addState(new int[0], AnimatedButton.createBackground(textColor, whiteColor, this, cornerRadiusRes, false, scrimColor, false));
		this.setBackground(bg);
		this.setBackgroundTintList(null);
		this.setStateListAnimator(null);
		this.setMaxLines(1);
		// Text colours follow the same order: the settings label colour when disabled, white when
		// focused or pressed so it reads on the filled background, and the label colour otherwise.
		ColorStateList stateTextColor = new ColorStateList(
				new int[][] {
						new int[] { -android.R.attr.state_enabled },
						new int[] { android.R.attr.state_focused },
						new int[] { android.R.attr.state_pressed },
						new int[0]
				},
				new int[] {
						this.getResources().getColor(R.color.selvivia_settings_label),
						whiteColor,
						whiteColor,
						textColor
				});
		this.setTextColor(stateTextColor);
		this.setTextSize(0, this.getResources().getDimension(R.dimen.sp16));
		this.setAllCaps(false);

		this.setFocusable(true);

		WeakHashMap iconCache = TextIcons.iconCache;
		Resources resources = this.getResources();
		// The minimum size is dp32 in both directions, set through both the TextView and the View
		// setters.
		this.setMinWidth(resources.getDimensionPixelSize(R.dimen.dp32));
		this.setMinimumWidth(this.getMinWidth());
		Resources resources1 = this.getResources();
		this.setMinHeight(resources1.getDimensionPixelSize(R.dimen.dp32));
		this.setMinimumHeight(this.getMinHeight());
		int padLeft = this.getResources().getDimensionPixelSize(R.dimen.dp20);
		int padTop = this.getResources().getDimensionPixelSize(R.dimen.dp6);
		int padRight = this.getResources().getDimensionPixelSize(R.dimen.dp20);
		int padBottom = this.getResources().getDimensionPixelSize(R.dimen.dp6);
		this.setPadding(padLeft, padTop, padRight, padBottom);
	}

	/**
	 * Returns the TextIcons shader drawable for iconRes, rounded by the cornerRadiusId dimension,
	 * or a background filled with enabledColor when iconRes is null; the constructor always passes
	 * null.
	 */
	public static final Drawable createTintedDrawable(Integer iconRes, Context context, AnimatedButton button,
												int cornerRadiusId, int enabledColor, int highlightColor,
												boolean strokeBorder, int strokeColor) {
		Drawable drawable;
		if (iconRes != null) {
			WeakHashMap iconCache = TextIcons.iconCache;
			drawable = TextIcons.getShaderDrawable(context, iconRes, button.getResources().getDimension(cornerRadiusId));
		} else {
			drawable = AnimatedButton.createBackground(enabledColor, highlightColor, button, cornerRadiusId, strokeBorder, strokeColor, true);
		}
		return drawable;
	}
}
