/*
 * Callback for a font-scale choice: maps the selected index into AppPreferences.fontScales, stores
 * it under "fontScale" and recreates the activity so wrapContext applies it.
 */
package app.locale;

import android.app.Activity;
import android.content.SharedPreferences;

import app.pairing.HostFragment;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

public final class FontScaleSelectHandler extends Lambda implements Function1 {

  public final SharedPreferences preferences;

  public final Activity activity;

  @Override
  public final Object invoke(Object index) {
    float fontScale = ((float)((Number) AppPreferences.fontScales.get(((Number)index).intValue())).floatValue());
    // Choosing the scale already stored skips the write and the recreate; an index outside the
    // list throws.
    if (fontScale != preferences.getFloat("fontScale", 1.0f)) {
      preferences.edit().putFloat("fontScale", fontScale).apply();
      activity.recreate();
    }
    return Unit.INSTANCE;
  }

  public FontScaleSelectHandler(SharedPreferences preferences, HostFragment activity) {
    super(1);
    this.preferences = preferences;
    this.activity = activity;
  }
}
