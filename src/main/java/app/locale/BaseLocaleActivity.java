/*
 * Base activity that applies the stored language and font scale before any resources load, by
 * wrapping the base context, and rebuilds itself when those settings have changed on resume.
 */
package app.locale;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public abstract class BaseLocaleActivity extends Activity {

  public Pair<String, Float> savedPreferences;

  @Override
  public final void attachBaseContext(Context newBase) {
    Intrinsics.checkNotNullParameter(newBase, "newBase");
    super.attachBaseContext(AppPreferences.wrapContext(newBase));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Snapshot compared in onResume, so a change saved by another screen triggers recreate.
    savedPreferences = AppPreferences.readPreferences(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Language or font scale changed while away: rebuild with the new configuration
    if (!Intrinsics.areEqual(savedPreferences, AppPreferences.readPreferences(this))) {
      recreate();
    }
  }

  @Override
  public final void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
  }
}
