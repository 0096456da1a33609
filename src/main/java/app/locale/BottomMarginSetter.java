/*
 * Function applied to a LinearLayout.LayoutParams that sets its bottom margin to the pixel size of
 * dimension resource R.dimen.dp20, resolved through the given activity's resources so its
 * configuration applies.
 */
package app.locale;

import android.app.Activity;
import android.content.res.Resources;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pairing.HostFragment;

import com.selvivia.src.R;

import kotlin.Unit;

import ui.icons.TextIcons;

import java.util.WeakHashMap;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class BottomMarginSetter extends Lambda implements Function1 {

  public final Activity activity;

  public BottomMarginSetter(HostFragment activity) {
    super(1);
    this.activity = activity;
  }

  @Override
  public final Object invoke(Object layoutParams) {
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)layoutParams;
    Intrinsics.checkNotNullParameter(params, "$this$null");
    WeakHashMap<TextView, TextIcons.IconLayout> states = TextIcons.iconCache;
    Resources resources = activity.getResources();
    Intrinsics.checkNotNullExpressionValue(resources, "resources");
    // getDimensionPixelSize rounds the converted value to whole pixels; the params are changed in
    // place and the function returns Unit.
    params.bottomMargin = resources.getDimensionPixelSize(R.dimen.dp20);
    return Unit.INSTANCE;
  }
}
