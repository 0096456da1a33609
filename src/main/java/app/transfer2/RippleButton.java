/*
 * A single-line, accent-coloured button with a ripple over a white background, built in code
 * without the default button elevation or state animation.
 */
package app.transfer2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.widget.Button;

import com.selvivia.src.R;

import ui.icons.TextIcons;

import java.util.WeakHashMap;

public final class RippleButton extends Button {

	public RippleButton(Context context) {
		super(context, null, android.R.attr.buttonStyle);
		this.setBackgroundTintList(null);

		// The ripple colour is the theme's colorControlHighlight; a missing value throws, and the
		// TypedArray is recycled in either case.
		TypedArray typedArray = context.obtainStyledAttributes(new int[]{android.R.attr.colorControlHighlight});
		ColorStateList rippleColor;
		try {
			rippleColor = typedArray.getColorStateList(0);
			if (rippleColor == null) {
				throw new IllegalStateException("Required value was null.");
			}
		} finally {
			typedArray.recycle();
		}
		// With no mask layer, the ripple is bounded by the white ColorDrawable content.
		android.graphics.drawable.Drawable background = new RippleDrawable(rippleColor, null, new ColorDrawable(this.getResources().getColor(R.color.selvivia_white)));
		this.setBackground(background);
		this.setStateListAnimator(null);
		this.setElevation(0.0f);
		this.setAllCaps(false);
		this.setSingleLine(true);
		this.setEllipsize(TextUtils.TruncateAt.END);
		this.setGravity(17);
		this.setTextSize(0, this.getResources().getDimension(R.dimen.sp16));
		int accentColor = this.getResources().getColor(R.color.selvivia_accent);
		this.setTextColor(accentColor);
		// There is no minimum width, so short labels stay narrow, but the minimum height is dp48,
		// set on both the TextView and the View.
		this.setMinWidth(0);
		this.setMinimumWidth(0);
		WeakHashMap iconCache = TextIcons.iconCache;
		Resources resources = this.getResources();
		this.setMinHeight(resources.getDimensionPixelSize(R.dimen.dp48));
		this.setMinimumHeight(this.getMinHeight());
		Resources resources1 = this.getResources();
		int padLR = resources1.getDimensionPixelSize(R.dimen.dp12);
		Resources resources2 = this.getResources();
		int pvPadH = resources2.getDimensionPixelSize(R.dimen.dp12);
		// Horizontal padding is dp12 on each side, with none vertically.
		this.setPadding(padLR, 0, pvPadH, 0);
		this.setFocusable(true);
	}

}
