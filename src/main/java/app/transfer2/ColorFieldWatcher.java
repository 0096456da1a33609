/*
 * Keeps a typed hex color in step with the rest of a color picker. Each edit is parsed with
 * AppHelpers.parseColorHex; on success the color goes into the shared channel holder, hsv is
 * recomputed from it, the field's error is cleared and AppHelpers.updateColorPicker refreshes the
 * buttons, picker, preview, labels and seek bars. No state is owned here: the Ref holders, the hsv
 * array and the view lists are the caller's objects, shared with updateColorPicker, which also
 * receives the suppress flag.
 */
package app.transfer2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selvivia.src.MainActivity;

import selvivia.common.AppHelpers;

import kotlin.jvm.internal.Ref;

import java.util.List;

/**
 * Try resolving typed color string; if valid, update state + pickers.
 */
public final class ColorFieldWatcher implements TextWatcher {
    public final Context context;
    public final Resources resources;
    public final GradientDrawable preview;
    public final EditText input;
    public final HsvPickerView picker;
    public final List<Button> buttons;
    public final List<Integer> ids;
    public final List<Integer> colors;
    public final List<TextView> valueLabels;
    public final List<SeekBar> seekBars;
    public final List<TextView> labels;
    public final Ref.BooleanRef suppress;
    public final Ref.BooleanRef onChange;
    public final Ref.IntRef channel;
    public final float[] hsv;

    /**
     * All arguments are stored as given, so later writes to channel, hsv or the Ref flags are seen
     * by every other holder of the same objects.
     */
    public ColorFieldWatcher(MainActivity context, Resources resources, GradientDrawable preview, EditText input, HsvPickerView picker, java.util.ArrayList buttons, java.util.List ids, java.util.List colors, java.util.ArrayList valueLabels, java.util.ArrayList seekBars, java.util.ArrayList labels, Ref.BooleanRef suppress, Ref.BooleanRef onChange, Ref.IntRef channel, float[] hsv) {
        this.suppress = suppress;
        this.channel = channel;
        this.input = input;
        this.hsv = hsv;
        this.onChange = onChange;
        this.buttons = buttons;
        this.picker = picker;
        this.preview = preview;
        this.ids = ids;
        this.colors = colors;
        this.valueLabels = valueLabels;
        this.seekBars = seekBars;
        this.labels = labels;
        this.context = context;
        this.resources = resources;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // While suppress.element is true, edits are dropped entirely, so text set during that window
        // never reaches channel or hsv.
        if (suppress.element) {
            return;
        }
        EditText inputView = input;
        Integer parsed = AppHelpers.parseColorHex(inputView);
        // An unparseable or partial entry returns early, so channel and hsv keep the last valid
        // color and any error already on the field stays.
        if (parsed == null) {
            return;
        }
        // channel.element is assigned before the HSV conversion, which is handed channel, so that
        // conversion works from the new color.
        channel.element = parsed;
        AppHelpers.colorToHsvArray(hsv, channel);
        // The error is cleared only on this success path.
        inputView.setError(null);
        AppHelpers.updateColorPicker(suppress, onChange, hsv, channel, buttons, picker, preview, input, ids, colors, valueLabels, seekBars, labels, context, resources, false);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
