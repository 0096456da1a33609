package app.transfer2;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.ui.ResourceColors;

import com.selvivia.src.R;

import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * One titled choice row for the settings pages and dialogs: the title above a spinner holding the
 * labels. Cast settings, the general settings (language, font scale) and the explorer's sort
 * choice all build their choices through addRow.
 */
public final class SettingsRows {

    private SettingsRows() {
    }

    /**
     * Appends the row to container. layoutParams is applied to the row's LinearLayout params
     * (MATCH_PARENT x WRAP_CONTENT) before the row is added, so callers set its margins there.
     * selected is the position shown first; a position outside labels (for example -1 from an
     * indexOf that found nothing) shows the first label. onSelect receives the position as an
     * Integer, only when the user picks a position other than the one shown.
     */
    public static void addRow(LinearLayout container, int titleRes, List<String> labels, int selected,
            Function1 layoutParams, Function1 onSelect) {
        Context context = container.getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(context);
        title.setText(titleRes);
        title.setTextColor(ResourceColors.getColor(context, R.color.selvivia_settings_label));
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.sp16));
        row.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        Spinner spinner = new Spinner(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        int shown = selected >= 0 && selected < labels.size() ? selected : 0;
        if (!labels.isEmpty()) {
            spinner.setSelection(shown, false);
        }
        spinner.setOnItemSelectedListener(new RowSelectListener(shown, onSelect));
        spinner.setMinimumHeight(context.getResources().getDimensionPixelSize(R.dimen.dp48));
        row.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.invoke(params);
        container.addView(row, params);
    }

    /**
     * Spinners also report a selection on their first layout. Remembering the position shown
     * keeps that report, and a repeated pick, from reaching onSelect.
     */
    static final class RowSelectListener implements AdapterView.OnItemSelectedListener {
        private int current;
        private final Function1 onSelect;

        RowSelectListener(int current, Function1 onSelect) {
            this.current = current;
            this.onSelect = onSelect;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position == current) {
                return;
            }
            current = position;
            onSelect.invoke(Integer.valueOf(position));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
