/*
 * Takes a hue and saturation pair and makes them the picker's new colour. As a two-argument Kotlin
 * lambda, invoke stores both numbers in the shared hsv array and leaves the value slot as it was.
 * It then rebuilds the packed colour, clears the input's error and calls
 * AppHelpers.updateColorPicker with all the shared views and state.
 */
package app.transfer2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selvivia.src.MainActivity;

import java.util.ArrayList;
import java.util.List;

import selvivia.common.AppHelpers;

public final class HsvChangeHandler extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function2 {
    public HsvChangeHandler(MainActivity context,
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
                     kotlin.jvm.internal.Ref.BooleanRef updating,
                     kotlin.jvm.internal.Ref.BooleanRef hsvMode,
                     kotlin.jvm.internal.Ref.IntRef color,
                     float[] hsv
    ) {
        // The 2 is the lambda's arity, matching Function2.
        super(2);

        this.hsv = hsv;
        this.color = color;
        this.input = input;
        this.updating = updating;
        this.hsvMode = hsvMode;
        this.tabButtons = tabButtons;
        this.spectrum = spectrum;
        this.swatch = swatch;
        this.hsvLabels = hsvLabels;
        this.rgbLabels = rgbLabels;
        this.channelLabels = channelLabels;
        this.bars = bars;
        this.values = values;
        this.context = context;
        this.resources = resources;
    }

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
    public final List<TextView> channelLabels;
    public final List<SeekBar> bars;
    public final List<TextView> values;
    public final Context context;
    public final Resources resources;

    @Override
    public Object invoke(Object first, Object second) {
        // Arguments arrive boxed as Object; any Number is accepted and anything else throws
        // ClassCastException.
        float hue = ((Number) first).floatValue();

        float saturation = ((Number) second).floatValue();

        // hsv[2] is not touched, so the current value carries over; for example, {0, 0, 0.5} with
        // input (120, 1) becomes {120, 1, 0.5}.
        hsv[0] = hue;

        hsv[1] = saturation;

        // Color.HSVToColor gives an opaque colour, so alpha is always full.
        color.element = Color.HSVToColor(hsv);

        input.setError(null);

        // Called with true as the last argument, the same as the slider listener.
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
            true
        );

        // Kotlin callers expect a result from Function2, so Unit is returned.
        return kotlin.Unit.INSTANCE;
    }

}
