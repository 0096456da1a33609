package app.callbacks;

public final class ExplorerToggleListener implements android.widget.CompoundButton.OnCheckedChangeListener {
    public final int type;
    public final com.selvivia.src.RemoteStorageExplorerActivity activity;
    public ExplorerToggleListener(int type2, com.selvivia.src.RemoteStorageExplorerActivity activityRef) {
        this.type = type2;
        this.activity = activityRef;
    }

    @Override
    public final void onCheckedChanged(android.widget.CompoundButton manager, boolean isOn) {
        // Type 0 toggles hidden files and any other type toggles descending order. Both save
        // preferences and refresh.
        switch (type) {
            case 0:
                com.selvivia.src.RemoteStorageExplorerActivity manager_ = activity;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(manager_, "this$0");
                manager_.showHidden = isOn;
                manager_.savePreferences();
                manager_.refreshUi();
                break;
            default:
                com.selvivia.src.RemoteStorageExplorerActivity manager_2 = activity;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(manager_2, "this$0");
                manager_2.descending = isOn;
                manager_2.savePreferences();
                manager_2.refreshUi();
                break;
        }
    }
}
