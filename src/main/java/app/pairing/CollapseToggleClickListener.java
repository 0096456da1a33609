/*
 * Toggles a collapsible section on each tap. It flips the shared collapsed flag, saves the new
 * value in preferences under the given key, then hides or shows the body and swaps the arrow icon
 * to match. The flag is a shared BooleanRef, so other code holding the same reference sees the
 * change.
 */
package app.pairing;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvivia.src.R;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class CollapseToggleClickListener implements View.OnClickListener {
    public final Ref.BooleanRef collapsed;
    public final SharedPreferences preferences;
    public final String key;
    public final LinearLayout body;
    public final ImageView indicator;

    public CollapseToggleClickListener(Ref.BooleanRef booleanRef, SharedPreferences sharedPreferences, String string, LinearLayout linearLayout, ImageView imageView) {
        this.collapsed = booleanRef;
        this.preferences = sharedPreferences;
        this.key = string;
        this.body = linearLayout;
        this.indicator = imageView;
    }

    @Override
    public final void onClick(View view) {
        Ref.BooleanRef booleanRef = this.collapsed;
        Intrinsics.checkNotNullParameter(booleanRef, "$collapsed");
        LinearLayout linearLayout = this.body;
        Intrinsics.checkNotNullParameter(linearLayout, "$body");
        ImageView imageView = this.indicator;
        Intrinsics.checkNotNullParameter(imageView, "$indicator");
        // The flag is flipped first so the stored value, the visibility and the icon below all use
        // the new state.
        booleanRef.element = !booleanRef.element;
        SharedPreferences.Editor editor = this.preferences.edit();
        String string = this.key;
        boolean bl = booleanRef.element;
        // apply() writes asynchronously, so the click does not wait on disk I/O.
        editor.putBoolean(string, bl).apply();
        // Collapsed true gives 8 (View.GONE) and false gives 0 (View.VISIBLE). For example, a
        // second tap on a collapsed section sets the flag to false and shows the body again with
        // the up icon.
        linearLayout.setVisibility((int)(booleanRef.element ? 1 : 0) != 0 ? 8 : 0);
        imageView.setImageResource((int)(booleanRef.element ? 1 : 0) != 0 ? R.drawable.ic_down : R.drawable.ic_up);
    }
}
