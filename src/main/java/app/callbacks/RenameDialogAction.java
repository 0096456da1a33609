/*
 * Replaces the item's options dialog with a rename dialog: a text field prefilled with the current
 * name, inside a padded layout, with OK and Cancel buttons. The new dialog is stored in the
 * activity's dialog field.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import app.transfer2.DialogButtonListener;
import com.selvivia.src.R;
import com.selvivia.src.RemoteStorageDockerActivity;
import ui.icons.TextIcons;

public final class RenameDialogAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final RemoteStorageDockerActivity activity;
    public final AlertDialog dialog;
    public final RemoteStorageDockerActivity.SavedStorage item;

    public RenameDialogAction(AlertDialog alertDialog, RemoteStorageDockerActivity remoteStorageDockerActivity, RemoteStorageDockerActivity.SavedStorage savedStorage) {
        super(0);
        this.dialog = alertDialog;
        this.activity = remoteStorageDockerActivity;
        this.item = savedStorage;
    }

    @Override
    public final Object invoke() {
        this.dialog.dismiss();
        RemoteStorageDockerActivity remoteStorageDockerActivity = this.activity;
        RemoteStorageDockerActivity.SavedStorage savedStorage = this.item;
        // Called only for its effect of failing on a null activity.
        remoteStorageDockerActivity.getClass();
        EditText createFieldEditText = remoteStorageDockerActivity.createFieldEditText(savedStorage.name, false);
        ViewGroup container = remoteStorageDockerActivity.createPaddedLayout();
        container.addView(createFieldEditText);
        RemoteStorageDockerActivity remoteStorageDockerActivity2 = this.activity;
        AlertDialog create = TextIcons.createDialogOptional(remoteStorageDockerActivity2, R.string.storage_rename, R.string.storage_ok, R.string.storage_cancel, null, 48).setView(container).create();
        remoteStorageDockerActivity2.dialog = create;
        create.show();
        // getButton returns the button only after show, and a listener set on the button itself
        // replaces the default one, so the dialog is not dismissed automatically.
        // DialogButtonListener receives the dialog, the field and the item.
        create.getButton(-1).setOnClickListener(new DialogButtonListener(2, create, this.activity, createFieldEditText, this.item));
        return kotlin.Unit.INSTANCE;
    }
}
