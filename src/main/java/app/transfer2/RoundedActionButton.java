/*
 * Builds a single-line button with rounded corners whose background and text colours swap while it
 * is pressed. A StateListDrawable shows an accent-coloured shape normally. When pressed, it shows
 * either a TextIcons shader drawable or a shape in the primary text colour. The text colour list
 * mirrors this: primary normally, accent when pressed, and the settings-label colour when
 * disabled. Tint, the state list animator and minimum width are cleared, so size and look come
 * from the drawables, the padding and the icon set here.
 */
package app.transfer2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;

import com.selvivia.src.R;

import ui.icons.TextIcons;

public final class RoundedActionButton extends Button {
    public RoundedActionButton(Context context,
                        int textRes,
                        Integer iconRes,
                        Integer iconGradientRes,
                        int iconPosition) {
        super(context);


        setText(textRes);

        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sp16));
        setGravity(Gravity.CENTER);
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.MIDDLE);
        setAllCaps(false);

        int accent = getResources().getColor(R.color.selvivia_white);
        int primary = getResources().getColor(R.color.selvivia_text_primary);
        int disabledColor = getResources().getColor(R.color.selvivia_settings_label);

        // ColorStateList takes the first matching state set, so a disabled button keeps the
        // disabled colour even while pressed; the empty set matches every other state.
        setTextColor(new ColorStateList(
            new int[][] {
                {-android.R.attr.state_enabled},
                {android.R.attr.state_pressed},
                {}
                },
            new int[] {disabledColor, accent, primary}
        ));


        GradientDrawable baseDrawable = new GradientDrawable();
        baseDrawable.setColor(accent);
        baseDrawable.setCornerRadius(getResources().getDimension(R.dimen.dp12));

        Drawable gradientDrawable;
        if (iconGradientRes != null) {
            gradientDrawable = TextIcons.getShaderDrawable(
                context,
                iconGradientRes,
                getResources().getDimension(R.dimen.dp12)
            );
        } else {
            GradientDrawable plainDrawable = new GradientDrawable();
            plainDrawable.setColor(primary);
            plainDrawable.setCornerRadius(getResources().getDimension(R.dimen.dp12));
            gradientDrawable = plainDrawable;
        }

        // Reporting zero minimum size stops the background from forcing a minimum width or height
        // on the button.
        StateListDrawable d = new ZeroMinSizeStateListDrawable();
        // The pressed entry must come before the empty set, which matches every state and would
        // otherwise hide it.
        d.addState(new int[] {android.R.attr.state_pressed}, gradientDrawable);
        d.addState(new int[] {}, baseDrawable);
        setBackground(d);

        // With the tint cleared, theme tinting cannot recolour the custom background.
        setBackgroundTintList(null);

        // Without a state list animator, pressing does not animate elevation, so the fixed
        // elevation below holds.
        setStateListAnimator(null);

        setElevation(getResources().getDimension(R.dimen.dp4));

        // Both setters are cleared: setMinWidth is the TextView limit and setMinimumWidth the View
        // limit.
        setMinWidth(0);
        setMinimumWidth(0);

        int sidePadding = getResources().getDimensionPixelSize(R.dimen.dp8);
        int verticalPadding = getResources().getDimensionPixelSize(R.dimen.dp16);
        setPadding(sidePadding, verticalPadding, sidePadding, verticalPadding);

        // Position 2, which the short constructor uses, gets a 32dp icon; every other position
        // gets 24dp.
        int iconSize = iconPosition == 2 ? R.dimen.dp32 : R.dimen.dp24;

        // The trailing 96 is the default-argument mask of the helper.
        TextIcons.applyIcon(this, iconRes, iconSize, R.dimen.dp10, iconPosition, null, 96);
        setFocusable(true);
    }

    /**
     * Uses icon position 2, which gives the larger icon.
     */
    public RoundedActionButton(Context context, int textRes, Integer iconRes, Integer iconGradientRes) {
        this(context, textRes, iconRes, iconGradientRes, 2);
    }
}
