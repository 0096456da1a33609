/*
 * Base activity for the remote-storage screens. It builds styled views in code from color and
 * dimension resources: buttons, checkboxes, text, icon buttons, header bars and dividers. It runs
 * work one task at a time on a private background thread, and each result goes to a success or
 * failure callback through DispatchTask. A SecureStore and a private SharedPreferences file named
 * "remote_storage_names" are each created lazily on the first getter call. onDestroy sets
 * destroyed and shuts the executor down, so no task can be queued after that.
 */
package app.callbacks;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvivia.src.R;

import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.audio.DispatchTask;
import app.locale.BaseLocaleActivity;
import app.pairing.ActionClickListener;
import app.transfer.SecureStore;
import app.transfer2.RippleButton;
import app.transfer2.RippleImageButton;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import ui.icons.TextIcons;

public abstract class BaseStorageActivity extends BaseLocaleActivity {
    /**
     * Matched by index with STORAGE_LABEL_IDS: "smb" pairs with storage_smb, "webdav" with
     * storage_webdav. Reordering one list without the other mislabels protocols.
     */
    public static final List<String> PROTOCOLS = kotlin.collections.CollectionsKt.listOf(new String[]{"smb", "ftp", "ftps", "sftp", "webdav"});
    public static final List<Integer> STORAGE_LABEL_IDS = kotlin.collections.CollectionsKt.listOf(new Integer[]{R.string.storage_smb, R.string.storage_ftp, R.string.storage_ftps, R.string.storage_sftp, R.string.storage_webdav});
    /**
     * Volatile so the write in onDestroy on the main thread is seen by code on the executor
     * thread.
     */
    public volatile boolean destroyed;
    /**
     * A single thread runs background tasks strictly in submission order, never two at once.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final kotlin.Lazy repository;
    private final kotlin.Lazy preferences;

    /**
     * The initializers capture this activity, and nothing is built until getRepository or
     * getPreferences is first called. Context-based creation therefore waits until the activity is
     * actually in use.
     */
    public BaseStorageActivity() {
        final class RepositoryInitializer extends Lambda implements Function0 {
            RepositoryInitializer() { super(0); }

            @Override
            public final Object invoke() { return new SecureStore(BaseStorageActivity.this); }
        }
        repository = kotlin.LazyKt.lazy(new RepositoryInitializer());
        final class PreferencesInitializer extends Lambda implements Function0 {
            PreferencesInitializer() { super(0); }

            @Override
            public final Object invoke() { return BaseStorageActivity.this.getSharedPreferences("remote_storage_names", 0); }
        }
        preferences = kotlin.LazyKt.lazy(new PreferencesInitializer());
    }

    /**
     * Converts a dimension resource to whole pixels using getDimensionPixelSize's rounding. All
     * pixel sizes in this class come through this method.
     */
    public final int dimen(int resource) {
        WeakHashMap<TextView, ?> cache = TextIcons.iconCache;
        Resources resources = getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "resources");
        return resources.getDimensionPixelSize(resource);
    }

    /**
     * The failure callback is always a StorageErrorToast bound to the given activity.
     */
    public static void runWithFailure(BaseStorageActivity activity, Function0 action, Function1 success) { activity.runInBackground(action, success, new StorageErrorToast(activity)); }

    /**
     * The action runs on the executor thread, and DispatchTask routes its outcome to success or
     * failure. After onDestroy has shut the executor down, execute rejects the task with
     * RejectedExecutionException.
     */
    public final <T> void runInBackground(Function0<? extends T> action, Function1<? super T, Unit> success, Function0<Unit> failure) {
        Intrinsics.checkNotNullParameter(failure, "failure");
        executor.execute(new DispatchTask(action, this, success, failure, 8));
    }

    public final RippleButton createButton(int text, Function0<Unit> action) {
        RippleButton view = new RippleButton(this);
        view.setText(text);
        view.setOnClickListener(new ActionClickListener(5, action));
        return view;
    }

    public final CheckBox createCheckBox(int text, boolean checked) {
        CheckBox view = new CheckBox(this);
        view.setText(text);
        view.setChecked(checked);
        view.setTextColor(color(R.color.selvivia_text_primary));
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the pixel value from dimen is applied
        // unchanged.
        view.setTextSize(0, dimen(R.dimen.sp16));
        view.setButtonTintList(ColorStateList.valueOf(color(R.color.selvivia_accent)));
        return view;
    }

    public final int color(int id) { return getResources().getColor(id); }
    /**
     * Orientation 1 is LinearLayout.VERTICAL.
     */
    public final LinearLayout createLayout() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(1); return layout; }

    public final View createDivider() {
        View line = new View(this);
        line.setBackgroundResource(R.color.selvivia_divider);
        // Width -1 is MATCH_PARENT, and the height is one dp in pixels, giving a full-width
        // hairline.
        line.setLayoutParams(new LinearLayout.LayoutParams(-1, dimen(R.dimen.dp1)));
        return line;
    }

    public final SecureStore getRepository() { return (SecureStore)repository.getValue(); }
    public final SharedPreferences getPreferences() { return (SharedPreferences)preferences.getValue(); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(color(R.color.selvivia_background));
        getWindow().setNavigationBarColor(color(R.color.selvivia_background));
        // 8192 is SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which draws dark status-bar icons over the
        // background color.
        if (Build.VERSION.SDK_INT >= 23) getWindow().getDecorView().setSystemUiVisibility(8192);
        // The flag is ORed into the current value so the light-status-bar flag set just above is
        // kept. 16 adds SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, which exists only from API 26.
        if (Build.VERSION.SDK_INT >= 26) getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | 16);
    }

    /**
     * destroyed is set before shutdownNow, which also interrupts a running task and drops queued
     * ones.
     */
    @Override public void onDestroy() { destroyed = true; executor.shutdownNow(); super.onDestroy(); }

    public final LinearLayout createHeaderBar(String title) {
        LinearLayout layout = new LinearLayout(this);
        // Gravity 16 is CENTER_VERTICAL.
        layout.setGravity(16);
        layout.setPadding(dimen(R.dimen.dp8), 0, dimen(R.dimen.dp8), 0);
        final class NavigateBackAction extends Lambda implements Function0 {
            NavigateBackAction() { super(0); }

            @Override
            public final Object invoke() {
                BaseStorageActivity.this.onBackPressed();
                return Unit.INSTANCE;
            }
        }
        // A 48dp square back button that calls onBackPressed.
        layout.addView(createIconButton(R.drawable.ic_back, new NavigateBackAction()), new LinearLayout.LayoutParams(dimen(R.dimen.dp48), dimen(R.dimen.dp48)));
        // Mask 4 forces the primary text color, so the passed color 0 is ignored. Bit 2 is clear,
        // so the size stays sp20.
        TextView value = createText(this, title, R.dimen.sp20, 0, 4);
        value.setMaxLines(1);
        value.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 gives the title all remaining width after the back button. -2 is
        // WRAP_CONTENT.
        layout.addView(value, new LinearLayout.LayoutParams(0, -2, 1.0F));
        return layout;
    }

    public final RippleImageButton createIconButton(int resource, Function0<Unit> action) {
        RippleImageButton button = new RippleImageButton(this);
        button.setSizedImage(resource, R.dimen.dp24);
        button.setColorFilter(color(R.color.selvivia_text_primary));
        button.setOnClickListener(new ActionClickListener(4, action));
        return button;
    }

    public final TextView createTextView(CharSequence value, int size, int color) {
        Intrinsics.checkNotNullParameter(value, "value");
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(color(color));
        view.setTextSize(0, dimen(size));
        return view;
    }

    public final RippleButton createActionRow(int text, int resource, Function0<Unit> action) {
        RippleButton row = createButton(text, action);
        // 8388627 is Gravity.START (8388611) ORed with CENTER_VERTICAL (16).
        row.setGravity(8388627);
        row.setTextColor(color(R.color.selvivia_text_secondary));
        // mutate() gives this row its own drawable state instead of the resource's shared one.
        Drawable drawable = row.getResources().getDrawable(resource).mutate();
        Intrinsics.checkNotNullExpressionValue(drawable, "resources.getDrawable(resource).mutate()");
        // setCompoundDrawablesRelative draws using the bounds already set, so the icon shows as a
        // 40dp square.
        drawable.setBounds(0, 0, dimen(R.dimen.dp40), dimen(R.dimen.dp40));
        row.setCompoundDrawablesRelative(drawable, null, null, null);
        row.setCompoundDrawablePadding(dimen(R.dimen.dp12));
        return row;
    }

    public final LinearLayout createPaddedLayout() {
        LinearLayout layout = createLayout();
        int padding = dimen(R.dimen.dp16);
        layout.setPadding(padding, padding, padding, padding);
        return layout;
    }

    /**
     * Mask bit 2 replaces size with sp16, and bit 4 replaces color with selvivia_text_primary. For
     * example, mask 6 yields sp16 primary text whatever size and color are passed.
     */
    public static TextView createText(BaseStorageActivity activity, CharSequence value, int size, int color, int mask) {
        return activity.createTextView(value, (mask & 2) != 0 ? R.dimen.sp16 : size,
                (mask & 4) != 0 ? R.color.selvivia_text_primary : color);
    }

    /**
     * Any value not matched below, including "sftp" and unknown protocols, gets the SFTP icon.
     */
    public static int iconForProtocol(String protocol) {
        Intrinsics.checkNotNullParameter(protocol, "protocol");
        switch (protocol) {
            case "webdav": return R.drawable.ic_storage_webdav;
            case "ftp": return R.drawable.ic_storage_ftp;
            case "smb": return R.drawable.ic_storage_smb;
            case "ftps": return R.drawable.ic_storage_ftps;
        }
        return R.drawable.ic_storage_sftp;
    }
}
