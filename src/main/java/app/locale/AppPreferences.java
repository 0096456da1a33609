/*
 * Holds the language and font-scale choices offered to the user and turns the values stored in the
 * "general" SharedPreferences file into a Configuration. readPreferences returns the raw stored
 * pair for change detection, while wrapContext resolves a locale and a font scale and returns a
 * context built from them. The selection handlers write the index-chosen values that wrapContext
 * later reads, so list positions here are the indexes those handlers receive.
 */
package app.locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import com.selvivia.src.R;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public final class AppPreferences {

  /**
   * Maps each language tag to the string resource of its display name; insertion order fixes each
   * option's position, and mapCapacity(24) sizes the map for the 24 entries.
   */
  public static final LinkedHashMap<String, Integer> languageOptions = new LinkedHashMap<String, Integer>(MapsKt.mapCapacity(24));

  static {
    Pair<String, Integer>[] pairs = new Pair[] {
        new Pair<>("system", Integer.valueOf(R.string.language_system)),
        new Pair<>("zh-Hans", Integer.valueOf(R.string.language_chinese)),
        new Pair<>("zh-Hant", Integer.valueOf(R.string.language_chinese_traditional)),
        new Pair<>("en", Integer.valueOf(R.string.language_english)),
        new Pair<>("ar", Integer.valueOf(R.string.language_arabic)),
        new Pair<>("es-ES", Integer.valueOf(R.string.language_spanish_spain)),
        new Pair<>("es-MX", Integer.valueOf(R.string.language_spanish_mexico)),
        new Pair<>("pt-BR", Integer.valueOf(R.string.language_portuguese_brazil)),
        new Pair<>("pt-PT", Integer.valueOf(R.string.language_portuguese_portugal)),
        new Pair<>("fr", Integer.valueOf(R.string.language_french)),
        new Pair<>("de", Integer.valueOf(R.string.language_german)),
        new Pair<>("ja", Integer.valueOf(R.string.language_japanese)),
        new Pair<>("ko", Integer.valueOf(R.string.language_korean)),
        new Pair<>("ru", Integer.valueOf(R.string.language_russian)),
        new Pair<>("id", Integer.valueOf(R.string.language_indonesian)),
        new Pair<>("vi", Integer.valueOf(R.string.language_vietnamese)),
        new Pair<>("th", Integer.valueOf(R.string.language_thai)),
        new Pair<>("hi", Integer.valueOf(R.string.language_hindi)),
        new Pair<>("ms", Integer.valueOf(R.string.language_malay)),
        new Pair<>("it", Integer.valueOf(R.string.language_italian)),
        new Pair<>("tr", Integer.valueOf(R.string.language_turkish)),
        new Pair<>("pl", Integer.valueOf(R.string.language_polish)),
        new Pair<>("nl", Integer.valueOf(R.string.language_dutch)),
        new Pair<>("sv", Integer.valueOf(R.string.language_swedish))
    };

    // The bound matches the 24 pairs above, so adding an option means changing the array, this
    // bound and the capacity together.
    for (int index = 0; index < 24; index++) {
      languageOptions.put(pairs[index].getFirst(), pairs[index].getSecond());
    }
  }

  /**
   * Must stay below the static block: static initializers run in textual order, so an earlier copy
   * would see an empty map.
   */
  public static final List<String> languages = CollectionsKt.toList(languageOptions.keySet());

  /**
   * Stored scales are compared by Float.equals against these exact values, so only a value from
   * this list counts as valid.
   */
  public static final List<Float> fontScales = CollectionsKt.listOf(Float.valueOf(0.5f), Float.valueOf(0.8f), Float.valueOf(1.0f), Float.valueOf(1.2f), Float.valueOf(1.5f), Float.valueOf(2.0f));

  public static final Pair<String, Float> readPreferences(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    SharedPreferences preferences = context.getSharedPreferences("general", 0);
    return new Pair<>(preferences.getString("language", "system"), Float.valueOf(preferences.getFloat("fontScale", 1.0f)));
  }

  public static final Context wrapContext(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    SharedPreferences preferences = context.getSharedPreferences("general", 0);
    // Edits go to a copy, leaving the incoming context's configuration untouched.
    Configuration configuration = new Configuration(context.getResources().getConfiguration());
    String language = preferences.getString("language", "system");
    if (language == null) {
      language = "system";
    }
    // A tag not in the list, or "system", keeps the current locale; for example "pt-BR" yields
    // language pt and country BR.
    Locale selected = languages.contains(language) && !"system".equals(language) ? Locale.forLanguageTag(language) : configuration.locale;
    Locale toApply = selected;
    // Below API 24, Chinese locales without a country get a region that matches their script
    if (Build.VERSION.SDK_INT < 24 && "zh".equals(selected.getLanguage()) && selected.getCountry().isEmpty() && (CollectionsKt.listOf("Hans", "Hant").contains(selected.getScript()))) {
      // For example "zh-Hant" gains region TW and "zh-Hans" gains region SG.
      toApply = new Locale.Builder().setLocale(selected).setRegion("Hant".equals(selected.getScript()) ? "TW" : "SG").build();
    }
    // The locale is replaced only for a chosen listed language or an added region; layout
    // direction follows it, so "ar" gives right-to-left.
    if (languages.contains(language) && !"system".equals(language) || !Intrinsics.areEqual(toApply, selected)) {
      configuration.setLayoutDirection(toApply);
      if (Build.VERSION.SDK_INT >= 24) {
        configuration.setLocales(new LocaleList(toApply));
      } else {
        configuration.setLocale(toApply);
      }
    }
    // A stored scale that is not one of the offered options falls back to 1.0
    Float scale = Float.valueOf(preferences.getFloat("fontScale", 1.0f));
    // The chosen multiplier scales the device-wide font scale, so a stored 1.5 with a device scale
    // of 1.3 gives 1.95.
    configuration.fontScale = ((fontScales.contains(scale) ? scale : null) != null ? scale.floatValue() : 1.0f) * Resources.getSystem().getConfiguration().fontScale;
    Context wrapped = context.createConfigurationContext(configuration);
    Intrinsics.checkNotNullExpressionValue(wrapped, "context.createConfigurationContext(configuration)");
    return wrapped;
  }
}
