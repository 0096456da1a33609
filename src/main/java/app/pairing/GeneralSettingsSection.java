/*
 * Renders the general settings page into the host's content layout: a hint text, then a language
 * row and a font-scale row. SettingsRows builds each row from display labels, a selected index, a
 * shared bottom-margin setter and a selection handler. The current values come from the general
 * preferences under the keys language (default system) and fontScale (default 1.0). Both handlers
 * receive those same preferences and the host.
 */
package app.pairing;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.locale.BottomMarginSetter;
import app.locale.FontScaleSelectHandler;
import app.locale.LanguageSelectHandler;
import app.locale.AppPreferences;
import app.transfer2.SettingsRows;

import com.selvivia.src.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * General settings sub-view: language and font scale.
 */
public final class GeneralSettingsSection extends Lambda implements Function0 {
    public final HostFragment activity;

    public GeneralSettingsSection(HostFragment activity) {
        super(0);
        this.activity = activity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        HostFragment activity = this.activity;
        LinearLayout contentLayout = activity.getContent();
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = activity.getSharedPreferences("general", 0);
        // One margin setter instance is shared by both rows.
        BottomMarginSetter bottomMargin = new BottomMarginSetter(activity);

        TextView text = new TextView(activity);
        text.setText(R.string.general_settings_apply_hint);
        text.setTextSize(0, text.getResources().getDimension(R.dimen.sp14));
        text.setTextColor(text.getResources().getColor(R.color.selvivia_text_primary));
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-1, -2);
        Resources resources = activity.getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "resources");
        textParams.bottomMargin = resources.getDimensionPixelSize(R.dimen.dp20);
        contentLayout.addView(text, textParams);

        // Labels follow the iteration order of languageOptions' values, while the selected index
        // comes from AppPreferences.languages, so both must list languages in the same order.
        Iterable<Integer> languageResIds = AppPreferences.languageOptions.values();
        // collectionSizeOrDefault gives the collection's size when it is known and 10 otherwise;
        // it only presizes the list.
        ArrayList<String> languageNames = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(
                languageResIds, 10));
        for (Integer num : languageResIds) {
            Intrinsics.checkNotNullExpressionValue(num, "it");
            String string = activity.getString(num.intValue());
            Intrinsics.checkNotNullExpressionValue(string, "getString(it)");
            languageNames.add(string);
        }
        // A stored value missing from the list gives -1, which is clamped to the first option.
        int languageIndex = AppPreferences.languages.indexOf(prefs.getString("language", "system"));
        SettingsRows.addRow(
                contentLayout,
                R.string.language_setting,
                languageNames,
                languageIndex < 0 ? 0 : languageIndex,
                bottomMargin,
                new LanguageSelectHandler(prefs, activity));

        ArrayList<String> fontScales = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(
                AppPreferences.fontScales, 10));
        for (Number number : AppPreferences.fontScales) {
            float floatValue = number.floatValue();
            Object[] objArr = {Float.valueOf(floatValue)};
            Locale locale = Locale.ROOT;
            // Locale.ROOT keeps a dot as the decimal separator and %.1f keeps one digit, so 1.0f
            // becomes "1.0×" and 1.5f becomes "1.5×".
            String format = String.format(locale, "%.1f×", Arrays.copyOf(objArr, 1));
            Intrinsics.checkNotNullExpressionValue(format, "format(locale, format, *args)");
            fontScales.add(format);
        }
        // Matching uses Float equality on the boxed stored value, so a stored scale not exactly
        // equal to a listed float gives -1 and shows the first option.
        int fontScaleIndex = AppPreferences.fontScales.indexOf(Float.valueOf(prefs.getFloat("fontScale", 1.0f)));
        SettingsRows.addRow(
                contentLayout,
                R.string.font_scale_setting,
                fontScales,
                fontScaleIndex < 0 ? 0 : fontScaleIndex,
                bottomMargin,
                new FontScaleSelectHandler(prefs, activity));
        return Unit.INSTANCE;
    }
}
