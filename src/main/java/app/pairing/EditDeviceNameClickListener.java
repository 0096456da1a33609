/*
 * Opens the rename dialog when the device-name control is tapped. The dialog content is built in
 * code: a fixed prefix label, a single-line field prefilled with the current suffix, and a
 * horizontally scrolling row of preset-name buttons whose listeners receive that field. OK
 * handling is attached later by EditDeviceNameDialogListener, which gets the same shared name
 * holders, preferences, label and device id this listener was built with. Nothing happens when the
 * host has no session.
 */
package app.pairing;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.transfer2.RippleButton;
import com.selvivia.src.R;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import ui.icons.TextIcons;

import java.util.Iterator;

public final class EditDeviceNameClickListener implements View.OnClickListener {
    public final HostFragment owner;
    public final String namePrefix;
    public final Ref.ObjectRef<String> nameSuffix;
    public final Ref.ObjectRef<String> deviceName;
    public final SharedPreferences preferences;
    public final TextView identityLabel;
    public final String deviceId;

    public EditDeviceNameClickListener(HostFragment baseTabActivity, String str, Ref.ObjectRef<String> objectRef, Ref.ObjectRef<String> objectRef2, SharedPreferences sharedPreferences, TextView textView, String str2) {
        this.owner = baseTabActivity;
        this.namePrefix = str;
        this.nameSuffix = objectRef;
        this.deviceName = objectRef2;
        this.preferences = sharedPreferences;
        this.identityLabel = textView;
        this.deviceId = str2;
    }

    @Override
    public final void onClick(View view) {
        SharedPreferences sharedPreferences = this.preferences;
        HostFragment baseTabActivity = this.owner;
        Intrinsics.checkNotNullParameter(baseTabActivity, "this$0");
        String string = this.namePrefix;
        Intrinsics.checkNotNullParameter(string, "$namePrefix");
        Ref.ObjectRef<String> nameSuffixRef = this.nameSuffix;
        Intrinsics.checkNotNullParameter(nameSuffixRef, "$nameSuffix");
        Ref.ObjectRef<String> objectRef = this.deviceName;
        Intrinsics.checkNotNullParameter(objectRef, "$deviceName");
        TextView textView = this.identityLabel;
        Intrinsics.checkNotNullParameter(textView, "$identityLabel");
        String string2 = this.deviceId;
        Intrinsics.checkNotNullParameter(string2, "$deviceId");
        // This check runs before any view is built, so tapping without a session shows no dialog
        // at all.
        if (baseTabActivity.session == null) return;
        LinearLayout linearLayout = new LinearLayout(baseTabActivity);
        // Orientation 1 is vertical, so the prefix label, input field and preset row stack top to
        // bottom. The bottom padding is zero.
        linearLayout.setOrientation(1);
        linearLayout.setPadding(baseTabActivity.dp(R.dimen.dp24), baseTabActivity.dp(R.dimen.dp8), baseTabActivity.dp(R.dimen.dp24), 0);
        TextView textView2 = new TextView(baseTabActivity);
        textView2.setText(string);
        // Size unit 0 is pixels, which matches getDimension, since that already returns pixels for
        // the sp16 resource.
        textView2.setTextSize(0, textView2.getResources().getDimension(R.dimen.sp16));
        textView2.setTextColor(androidx.core.content.ContextCompat.getColor(baseTabActivity, R.color.selvivia_accent));
        linearLayout.addView(textView2);
        EditText editText = new EditText(baseTabActivity);
        editText.setSingleLine(true);
        // The field accepts at most 40 characters. The byte check on save still applies to prefix
        // plus suffix.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        editText.setTextSize(0, editText.getResources().getDimension(R.dimen.sp16));
        editText.setTextColor(androidx.core.content.ContextCompat.getColor(baseTabActivity, R.color.selvivia_text_primary));
        // Calling selectAll after setText lets the first keystroke replace the current suffix.
        editText.setText(nameSuffixRef.element);
        editText.selectAll();
        linearLayout.addView(editText);
        LinearLayout linearLayout2 = new LinearLayout(baseTabActivity);
        linearLayout2.setOrientation(0);
        // Preset name suggestions depend on the configured usage scenario
        Iterable iterable = (Iterable)(Intrinsics.areEqual(baseTabActivity.getSharedPreferences("general", 0).getString("usageScenario", "home"), "office") ? kotlin.collections.CollectionsKt.listOf(new Integer[]{R.string.device_name_office, R.string.device_name_meeting_room}) : kotlin.collections.CollectionsKt.listOf(new Integer[]{R.string.device_name_living_room, R.string.device_name_study, R.string.device_name_bedroom, R.string.device_name_office, R.string.device_name_meeting_room}));
        // The general preferences fall back to home when usageScenario is unset, which gives five
        // presets. Only the value office narrows the list to two.
        Iterator iterator = iterable.iterator();
        while (iterator.hasNext()) {
            int n;
            Number number = (Number)iterator.next();
            RippleButton rippleButton = new RippleButton(baseTabActivity);
            rippleButton.setText(n = number.intValue());
            // Each preset button's listener receives the input field and that button's string
            // resource id, along with the mode value 1.
            rippleButton.setOnClickListener(new ShareActionListener(editText, n, 1));
            // -2 is WRAP_CONTENT, so each button is only as wide as its label. The row may grow
            // wider than the screen, and the scroll view below handles that.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
            linearLayout2.addView(rippleButton, layoutParams);
        }
        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(baseTabActivity);
        horizontalScrollView.setHorizontalScrollBarEnabled(false);
        horizontalScrollView.addView(linearLayout2);
        // The scroll view fills the width (-1, MATCH_PARENT) and wraps its height.
        linearLayout.addView(horizontalScrollView, new LinearLayout.LayoutParams(-1, -2));
        AlertDialog alertDialog = TextIcons.createDialogOptional(baseTabActivity, R.string.edit_device_name, android.R.string.ok, android.R.string.cancel, null, 48).setView(linearLayout).create();
        EditDeviceNameDialogListener onShowListener = new EditDeviceNameDialogListener(alertDialog, sharedPreferences, editText, textView, baseTabActivity, string, string2, nameSuffixRef, objectRef);
        // The show listener is attached before show() so it is in place when the dialog first
        // appears.
        alertDialog.setOnShowListener(onShowListener);
        alertDialog.show();
    }
}
