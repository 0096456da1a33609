/*
 * Callback for a language choice: the index selects a tag from AppPreferences.languages, whose
 * order follows languageOptions, so index 3 gives "en".
 */
package app.locale;

import android.app.Activity;
import android.content.SharedPreferences;

import app.pairing.HostFragment;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class LanguageSelectHandler extends Lambda implements Function1 {

  public final SharedPreferences preferences;

  public final Activity activity;

  @Override
  public final Object invoke(Object index) {
    int i = ((Number)index).intValue();
    String language = (String)AppPreferences.languages.get(i);
    Intrinsics.checkNotNullExpressionValue(language, "AppPreferences.languages[index]");
    // Compared against the same "system" default as AppPreferences, so picking system when nothing
    // is stored changes nothing.
    if (!Intrinsics.areEqual(language, preferences.getString("language", "system"))) {
      // apply updates the in-memory values at once, so the recreated activity's wrapContext reads
      // the new tag.
      preferences.edit().putString("language", language).apply();
      activity.recreate();
    }
    return Unit.INSTANCE;
  }

  public LanguageSelectHandler(SharedPreferences preferences, HostFragment activity) {
    super(1);
    this.preferences = preferences;
    this.activity = activity;
  }
}
