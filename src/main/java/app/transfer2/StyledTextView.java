package app.transfer2;

import android.content.Context;
import android.widget.TextView;

import app.ui.ResourceColors;

import com.selvivia.src.R;

import ui.icons.TextIcons;

/**
 * TextView in the app's primary text colour whose start icon is laid out by TextIcons.applyIcon.
 * iconRes 0 means no icon; paddingRes is the dimension between icon and text. flags are passed on
 * to applyIcon, whose bits mark the parameters left at their defaults (icon size dp20, start
 * position, the text colours as tint, and 0x40 for keeping the text centred).
 */
public final class StyledTextView extends TextView {

    public StyledTextView(Context context, int iconRes, int paddingRes, int flags) {
        super(context);
        setTextColor(ResourceColors.getColor(context, R.color.selvivia_text_primary));
        TextIcons.applyIcon(this, iconRes == 0 ? null : Integer.valueOf(iconRes), R.dimen.dp20, paddingRes, 1, null,
                flags);
    }
}
