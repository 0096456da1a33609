/*
 * Supplies spinner rows from pairs of a string resource id and an icon resource id. Each closed
 * row and dropdown row is a new TextView, sized and coloured from the activity's dimensions and
 * label color, with the icon attached through TextIcons. Each position also serves as its item id.
 */
package com.selvivia.src;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.ui.ResourceColors;

import ui.icons.TextIcons;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.WeakHashMap;

public final class OptionsAdapter extends BaseAdapter {

    /**
     * The first value is the label string resource and the second is the icon handed to TextIcons.
     */
    public final List<Pair<Integer, Integer>> options;
    public final MainActivity activity;

    /**
     * The list is kept by reference, so getCount and getView always read its current contents.
     */
    public OptionsAdapter(MainActivity activity, List options) {
        this.options = options;
        this.activity = activity;
    }

    @Override
    public final int getCount() {
        return options.size();
    }

    @Override
    public final Object getItem(int i) {
        return options.get(i);
    }

    @Override
    public final long getItemId(int i) {
        // The position is the id, so an id stays tied to a given option only while the list order
        // does not change.
        return i;
    }

    @Override
    public final View getView(int i, View view, ViewGroup parent) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        MainActivity activity = this.activity;
        // The recycled view argument is ignored, and a fresh TextView is built on every call.
        TextView textView = new TextView(activity);
        List<Pair<Integer, Integer>> options = this.options;
        // setText(int) treats the first value as a string resource id, not as a number to display.
        textView.setText(((Number) options.get(i).getFirst()).intValue());
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, which matches the pixel value that getDimension
        // returns.
        textView.setTextSize(0, textView.getResources().getDimension(R.dimen.sp16));
        // 8388627 equals Gravity.START | Gravity.CENTER_VERTICAL.
        textView.setGravity(8388627);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setPadding(activity.dimenPixels(R.dimen.dp12), activity.dimenPixels(R.dimen.dp12),
                activity.dimenPixels(R.dimen.dp12), activity.dimenPixels(R.dimen.dp12));
        textView.setMinHeight(activity.dimenPixels(R.dimen.dp48));
        textView.setMaxWidth(activity.dimenPixels(R.dimen.dp220));
        textView.setTextColor(ResourceColors.getColor(activity, R.color.selvivia_settings_label));

        WeakHashMap<TextView, TextIcons.IconLayout> weakHashMap = TextIcons.iconCache;
        TextIcons.applyIcon(textView, options.get(i).getSecond(), R.dimen.dp24, R.dimen.dp12, 0, null, 16);

        return textView;
    }

    @Override
    public final View getDropDownView(int i, View view, ViewGroup parent) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // Dropdown rows reuse getView, so items in the open list look the same as the closed
        // selection.
        View view2 = getView(i, view, parent);
        return view2;
    }
}
