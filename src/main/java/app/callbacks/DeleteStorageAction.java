/*
 * Zero-argument callback that swaps a parent dialog for a delete confirmation for one saved
 * storage entry. It dismisses $parentDialog, then builds and shows a confirmation dialog whose
 * buttons are handled by a DialogClickListener bound to the activity, $item and code 1. It stores
 * that dialog in the activity's dialog field.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.widget.TextView;

import ui.icons.TextIcons;
import app.pairing.DialogClickListener;

import com.selvivia.src.R;
import com.selvivia.src.RemoteStorageDockerActivity;

import java.util.WeakHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DeleteStorageAction extends Lambda implements Function0 {
   public final RemoteStorageDockerActivity.SavedStorage $item;
   public final AlertDialog $parentDialog;
   public final RemoteStorageDockerActivity this$0;

   public DeleteStorageAction(AlertDialog alertDialog, RemoteStorageDockerActivity remoteStorageDockerActivity, RemoteStorageDockerActivity.SavedStorage savedStorage) {
      super(0);
      this.$parentDialog = alertDialog;
      this.this$0 = remoteStorageDockerActivity;
      this.$item = savedStorage;
   }

   @Override // kotlin.jvm.functions.Function0
   public final Object invoke() {
      // The parent dialog is closed first, so only the confirmation remains on screen.
      this.$parentDialog.dismiss();
      RemoteStorageDockerActivity remoteStorageDockerActivity = this.this$0;
      WeakHashMap<TextView, TextIcons.IconLayout> iconLayouts = TextIcons.iconCache;
      AlertDialog dialog = TextIcons.createDialogOptional(remoteStorageDockerActivity, R.string.storage_delete, Integer.valueOf(R.string.storage_ok), Integer.valueOf(R.string.storage_cancel), new DialogClickListener(this.this$0, this.$item, 1), 32).setMessage(R.string.storage_delete_message).create();
      dialog.show();
      // Stored so the activity holds a reference to the dialog that is now showing.
      remoteStorageDockerActivity.dialog = dialog;
      return Unit.INSTANCE;
   }
}
