/*
 * Turns a user's drag on one of three channel sliders into a new picker colour. In HSV mode, the
 * slider at index writes its own component into the shared hsv array and the colour is rebuilt
 * from it. In RGB mode, all three sliders are read together as red, green and blue, and the colour
 * and hsv are passed on to AppHelpers.colorToHsvArray. Either path then clears the input's error
 * and calls AppHelpers.updateColorPicker with the shared state.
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

public final class ColorSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public ColorSeekBarListener(int index,
                         MainActivity context,
                         Resources resources,
                         GradientDrawable swatch,
                         EditText input,
                         HsvPickerView spectrum,
                         ArrayList<SeekBar> sliders,
                         ArrayList<Button> tabButtons,
                         List<Integer> hsvLabels,
                         List<Integer> rgbLabels,
                         ArrayList<TextView> channelLabels,
                         ArrayList<TextView> values,
                         kotlin.jvm.internal.Ref.BooleanRef updating,
                         kotlin.jvm.internal.Ref.BooleanRef hsvMode,
                         kotlin.jvm.internal.Ref.IntRef color,
                         float[] hsv
    ) {
        this.updating = updating;
        this.hsvMode = hsvMode;
        this.hsv = hsv;
        this.index = index;
        this.color = color;
        this.sliders = sliders;
        this.input = input;
        this.tabButtons = tabButtons;
        this.spectrum = spectrum;
        this.swatch = swatch;
        this.hsvLabels = hsvLabels;
        this.rgbLabels = rgbLabels;
        this.channelLabels = channelLabels;
        this.values = values;
        this.context = context;
        this.resources = resources;
    }

    public final kotlin.jvm.internal.Ref.BooleanRef updating;
    public final kotlin.jvm.internal.Ref.BooleanRef hsvMode;
    public final float[] hsv;
    public final kotlin.jvm.internal.Ref.IntRef color;
    /**
     * Slot of hsv this slider edits in HSV mode: 0 is hue, 1 saturation and 2 value, the order
     * Color.HSVToColor reads.
     */
    public final int index;
    public final List<SeekBar> sliders;
    public final List<Button> tabButtons;
    public final HsvPickerView spectrum;
    public final GradientDrawable swatch;
    public final EditText input;
    public final List<Integer> hsvLabels;
    public final List<Integer> rgbLabels;
    public final List<TextView> values;
    public final List<TextView> channelLabels;
    public final Context context;
    public final Resources resources;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes are ignored while updating.element is set or when not made by the user. This keeps
        // setProgress calls from the refresh below from feeding back into the colour.
        if (!updating.element && fromUser) {
            if (hsvMode.element) {
                // Hue is in degrees; saturation and value sliders run 0..100.
                float raw = progress;
                // Example: progress 50 on index 1 stores 0.5, while progress 50 on index 0 stores
                // a hue of 50 degrees unchanged.
                hsv[index] = index != 0 ? raw / 100.0F : raw;

                // Color.HSVToColor always gives an opaque colour, so alpha is full.
                color.element = Color.HSVToColor(hsv);
            } else {
                // The moved slider's progress argument is not used. All three bars are read by
                // position 0, 1 and 2, and Color.rgb sets alpha to 255.
                color.element = Color.rgb(
                    sliders.get(0).getProgress(),
                    sliders.get(1).getProgress(),
                    sliders.get(2).getProgress()
                );

                AppHelpers.colorToHsvArray(hsv, color);
            }

            // The colour now comes from a slider, so any error left on the hex input no longer
            // applies.
            input.setError(null);

            // The sliders list is passed in the bars position, with true as the last argument.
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
                sliders,
                values,
                context,
                resources,
                true
            );
        }
    }


    /**
     * Touch start needs no handling, because all work happens per progress change.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    /**
     * Touch end likewise needs no handling.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
}
