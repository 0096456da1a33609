package app.locale;

import android.app.Activity;
import android.content.res.Resources;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pairing.BaseTabActivity;

import com.selvivia.src.R;

import j4.Unit;

import ui.icons.TextIcons;

import java.util.WeakHashMap;

import t4.Function1;

import u4.Intrinsics;
import u4.Lambda;

/**
 * Sets a LinearLayout bottom margin to R.dimen.dp20 in whole pixels.
 */
public final class BottomMarginSetter extends Lambda implements Function1 {

  public final Activity activity;

  public BottomMarginSetter(BaseTabActivity activity) {
    super(1);
    this.activity = activity;
  }

  @Override
  public final Object invoke(Object layoutParams) {
    // Any other layout params type fails here with a ClassCastException.
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)layoutParams;
    Intrinsics.checkNotNullParameter(params, "$this$null");
    WeakHashMap<TextView, TextIcons.State> states = TextIcons.states;
    // The activity's resources carry its wrapped configuration.
    Resources resources = activity.getResources();
    Intrinsics.checkNotNullExpressionValue(resources, "resources");
    params.bottomMargin = resources.getDimensionPixelSize(R.dimen.dp20);
    return Unit.INSTANCE;
  }
}
