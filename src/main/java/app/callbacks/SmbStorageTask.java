/*
 * Runs when a storage type has been chosen and always dismisses the choosing dialog first. For
 * "smb" it starts a LAN scan dialog. A loading indicator, a hidden status line and a scrolling
 * result list share one new cancel flag and one int holder with the background scan and its done
 * and error callbacks. Any other type opens the storage settings dialog straight away with empty
 * fields.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import app.media.DismissListener;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import app.transfer2.LoadingDotsView;
import com.selvivia.src.R;
import com.selvivia.src.RemoteStorageDockerActivity;
import ui.icons.TextIcons;

import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SmbStorageTask extends Lambda implements Function0 {
    public final AlertDialog dialog;
    public final String type;
    public final RemoteStorageDockerActivity activity;

    public SmbStorageTask(AlertDialog alertDialog, String str, RemoteStorageDockerActivity remoteStorageDockerActivity) {
        super(0);
        this.dialog = alertDialog;
        this.type = str;
        this.activity = remoteStorageDockerActivity;
    }

    @Override
    public final Object invoke() {
        this.dialog.dismiss();
        if (Intrinsics.areEqual(this.type, "smb")) {
            RemoteStorageDockerActivity remoteStorageDockerActivity = this.activity;
            // Cancel any previous scan before starting a new one.
            remoteStorageDockerActivity.getDestroyed().set(true);
            // The fresh flag belongs to this scan only. It goes to the dismiss listener and to the
            // scan task, while an older scan keeps the flag that was set above.
            AtomicBoolean atomicBoolean = new AtomicBoolean(false);
            remoteStorageDockerActivity.setDestroyed(atomicBoolean);
            ViewGroup container = remoteStorageDockerActivity.createPaddedLayout();
            LoadingDotsView loadingDotsView = new LoadingDotsView(remoteStorageDockerActivity);
            // -1 is MATCH_PARENT; the loading dots are a full-width row 40dp tall.
            container.addView(loadingDotsView, new LinearLayout.LayoutParams(-1, remoteStorageDockerActivity.dimen(R.dimen.dp40)));
            TextView createText = BaseStorageActivity.createText(remoteStorageDockerActivity, "", 0, R.color.selvivia_text_secondary, 2);
            // 17 is Gravity.CENTER and 8 is View.GONE, so the status line takes no space until a
            // callback shows it.
            createText.setGravity(17);
            createText.setVisibility(8);
            container.addView(createText);
            LinearLayout listLayout = remoteStorageDockerActivity.createLayout();
            ScrollView scrollView = new ScrollView(remoteStorageDockerActivity);
            scrollView.addView(listLayout);
            // The result list scrolls inside a fixed 220dp area so the dialog keeps a steady size
            // as entries arrive.
            container.addView(scrollView, new LinearLayout.LayoutParams(-1, remoteStorageDockerActivity.dimen(R.dimen.dp220)));
            WeakHashMap<TextView, TextIcons.IconLayout> weakHashMap = TextIcons.iconCache;
            AlertDialog create = TextIcons.createDialogOptional(remoteStorageDockerActivity, R.string.storage_smb, R.string.storage_manual, R.string.storage_cancel, new SmbConnectClickListener(remoteStorageDockerActivity), 32).setView(container).create();
            create.setOnDismissListener(new DismissListener(1, atomicBoolean));
            // The activity keeps this dialog as its current one.
            remoteStorageDockerActivity.dialog = create;
            create.show();
            // One int holder is shared by the scan task and the done callback, so both work on the
            // same value.
            Ref.IntRef intHolder = new Ref.IntRef();
            remoteStorageDockerActivity.runInBackground(new LanScanTask(create, listLayout, remoteStorageDockerActivity, atomicBoolean, intHolder), new StorageScanDoneCallback(create, loadingDotsView, createText, intHolder), new StorageErrorCallback(create, loadingDotsView, createText));
        } else {
            // Non-SMB types skip scanning; null and empty strings open the settings dialog with
            // nothing filled in.
            RemoteStorageDockerActivity.Companion.showStorageDialog(this.activity, this.type, null, null, "", "");
        }
        return Unit.INSTANCE;
    }
}
