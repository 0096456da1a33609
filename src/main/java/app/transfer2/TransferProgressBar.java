package app.transfer2;

import android.content.Context;
import android.content.res.ColorStateList;

import app.ui.ResourceColors;

import com.selvivia.src.R;

/**
 * Horizontal, determinate progress bar of one transfer row, drawn in the accent colour. Callers
 * set the scale with setMax (the transfer lists use 0..1000) and update it with setProgress.
 */
public final class TransferProgressBar extends android.widget.ProgressBar {

    public TransferProgressBar(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(false);
        setProgressTintList(ColorStateList.valueOf(ResourceColors.getColor(context, R.color.selvivia_accent)));
        setProgressBackgroundTintList(ColorStateList.valueOf(ResourceColors.getColor(context, R.color.selvivia_divider)));
    }
}
