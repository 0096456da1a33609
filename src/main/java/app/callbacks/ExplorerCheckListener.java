package app.callbacks;

import android.widget.CompoundButton;

import com.selvivia.src.RemoteStorageExplorerActivity;

public final class ExplorerCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final RemoteStorageExplorerActivity activity;
    public final int position;
    public ExplorerCheckListener(int position, RemoteStorageExplorerActivity activity) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        RemoteStorageExplorerActivity activityRef = this.activity;
        int position = this.position;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activityRef, "this$0");
        // The unchecked event is ignored, so each switch of mode saves and refreshes only once.
        if (isChecked) {
            activityRef.viewMode = position;
            activityRef.savePreferences();
            activityRef.refreshUi();
        }
    }
}
