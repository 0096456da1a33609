package app.callbacks;

import com.selvivia.src.MainActivity;

/** Opens [FileExchangeActivity]. */
public final class FileExchangeMenuListener implements android.view.MenuItem.OnMenuItemClickListener {
    public final MainActivity activity;
    public FileExchangeMenuListener(MainActivity activityRef) {
        this.activity = activityRef;
    }

    @Override
    public final boolean onMenuItemClick(android.view.MenuItem menuItem) {
        android.content.Context context = activity;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "this$0");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(menuItem, "it");
        // The activity itself is the Context, so the new screen opens in the current task without
        // FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(new android.content.Intent(context, com.selvivia.src.FileExchangeActivity.class));
        // Returning true consumes the click.
        return true;
    }
}
