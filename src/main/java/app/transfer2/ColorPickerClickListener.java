/*
 * Switches a colour picker between HSV and RGB slider modes when one of its tab buttons is
 * clicked. The mode, the in-progress flag and the packed colour are Kotlin Ref holders, and hsv is
 * a plain array. Any listener built from the same objects shares them, so a write here is seen
 * there. onClick only writes the mode and then passes every view and state holder to
 * AppHelpers.updateColorPicker.
 */
package app.transfer2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selvivia.src.MainActivity;

import java.util.ArrayList;
import java.util.List;

import selvivia.common.AppHelpers;

public final class ColorPickerClickListener implements View.OnClickListener {
    /**
     * Each argument is kept as given, with no copy. Later changes to the lists, refs or hsv array
     * made elsewhere are therefore visible here.
     */
    public ColorPickerClickListener(int mode,
                             MainActivity context,
                             Resources resources,
                             GradientDrawable swatch,
                             EditText input,
                             HsvPickerView spectrum,
                             ArrayList<Button> tabButtons,
                             List<Integer> hsvLabels,
                             List<Integer> rgbLabels,
                             ArrayList<TextView> channelLabels,
                             ArrayList<SeekBar> bars,
                             ArrayList<TextView> values,
                             kotlin.jvm.internal.Ref.BooleanRef hsvMode,
                             kotlin.jvm.internal.Ref.BooleanRef updating,
                             kotlin.jvm.internal.Ref.IntRef color,
                             float[] hsv
    ) {
        this.hsvMode = hsvMode;
        this.mode = mode;
        this.updating = updating;
        this.hsv = hsv;
        this.color = color;
        this.tabButtons = tabButtons;
        this.spectrum = spectrum;
        this.swatch = swatch;
        this.input = input;
        this.hsvLabels = hsvLabels;
        this.rgbLabels = rgbLabels;
        this.channelLabels = channelLabels;
        this.bars = bars;
        this.values = values;
        this.context = context;
        this.resources = resources;
    }

    /**
     * Tab value this listener stands for: 1 selects HSV and any other value selects RGB.
     */
    public final int mode;
    public final kotlin.jvm.internal.Ref.BooleanRef updating;
    public final kotlin.jvm.internal.Ref.BooleanRef hsvMode;
    public final float[] hsv;
    public final kotlin.jvm.internal.Ref.IntRef color;
    public final List<Button> tabButtons;
    public final HsvPickerView spectrum;
    public final GradientDrawable swatch;
    public final EditText input;
    public final List<Integer> hsvLabels;
    public final List<Integer> rgbLabels;
    public final List<TextView> values;
    public final List<TextView> channelLabels;
    public final List<SeekBar> bars;
    public final Context context;
    public final Resources resources;

    @Override
    public void onClick(View view) {
        // For example, a listener built with mode 0, or with any value other than 1, sets HSV mode
        // off and leaves RGB mode on.
        hsvMode.element = mode == 1;
        // The last argument is false here, while the slider and spectrum handlers pass true.
        AppHelpers.updateColorPicker(
            updating,
            hsvMode,
            hsv,
            color,
            tabButtons,
            spectrum,
            swatch,
            input,
            hsvLabels,
            rgbLabels,
            channelLabels,
            bars,
            values,
            context,
            resources,
            false
        );
    }
}
