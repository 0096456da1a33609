/*
 * The types of target and activity depend on action: action 0 needs an AnimatedButton target,
 * while any other value needs an AlbumPickerActivity and one of its Entry items. The preview path
 * replaces the activity's current dialog, stores the new dialog and player on the activity, and
 * starts loading the entry's media once the dialog is shown. Both branches return true.
 */
package app.pairing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.audio.DispatchTask;
import app.callbacks.AlbumPickerClickListener;
import app.callbacks.DismissAction;
import app.callbacks.ExplorerSelectAction;
import app.callbacks.PanelKeyListener;
import app.media.Playable;
import app.media.Player;
import app.media.PlayerControlsView;
import app.transfer2.AnimatedButton;
import app.transfer2.RippleButton;
import com.selvivia.src.AlbumPickerActivity;
import com.selvivia.src.R;

public final class LongClickHandler implements View.OnLongClickListener {
    public final int action;
    public final Activity activity;
    public final Object target;

    public LongClickHandler(Activity activity, Object target, int action) {
        this.action = action;
        this.activity = activity;
        this.target = target;
    }

    // 0 resets the save directory; any other action previews an album item.
    @Override
    public final boolean onLongClick(View view) {
        switch (this.action) {
            case 0:
                // A target that is not an AnimatedButton throws ClassCastException here.
                TextView button = (AnimatedButton) this.target;
                Context activity = this.activity;
                // commit writes synchronously, so the next read of the preferences no longer sees
                // a directory.
                FileSaver.getPreferences(activity).edit().remove("directory").commit();
                // The label now shows the fixed "Download" name in place of the removed choice.
                button.setText(activity.getString(R.string.save_directory) + " · Download");
                return true;
            default:
                // Both casts throw ClassCastException if the listener was built with other types.
                AlbumPickerActivity activity2 = (AlbumPickerActivity) this.activity;
                AlbumPickerActivity.Entry item = (AlbumPickerActivity.Entry) this.target;
                Dialog dialog = activity2.dialog;
                // Dismissing first keeps a single dialog open; activity2.dialog is reassigned to
                // the new one below.
                if (dialog != null) {
                    dialog.dismiss();
                }
                Player videoPlayer = b.a_2.I(activity2);
                activity2.previewPlayer = videoPlayer;
                PlayerControlsView controlsView = new PlayerControlsView(activity2, videoPlayer, 0, false, 28);
                controlsView.setMedia(item.name, "");
                DispatchTask dispatchTask = new DispatchTask(activity2, item, videoPlayer, controlsView, 4);
                // Queued on the activity's loadExecutor rather than run inside the click handler.
                activity2.loadExecutor.execute(dispatchTask);
                videoPlayer.observePlayback(new ExplorerSelectAction(controlsView));
                LinearLayout layout = new LinearLayout(activity2);
                // 1 is LinearLayout.VERTICAL: controls above the done button.
                layout.setOrientation(1);
                layout.addView(controlsView);
                RippleButton doneButton = new RippleButton(activity2);
                doneButton.setText(R.string.album_preview_done);
                doneButton.setOnClickListener(new AlbumPickerClickListener(activity2, 1));
                layout.addView(doneButton);
                Dialog dialog2 = new Dialog(activity2, R.style.SelviViaContentDialogTheme);
                dialog2.setTitle(R.string.album_preview);
                dialog2.setContentView(layout);
                // The dismiss listener receives the controls, player and activity created here.
                dialog2.setOnDismissListener(new DismissAction(controlsView, videoPlayer, activity2, 0));
                dialog2.show();
                // Set after show(), once the dialog is on screen.
                controlsView.setHostWindow(dialog2.getWindow());
                dialog2.setOnKeyListener(new PanelKeyListener(controlsView));
                Window window = dialog2.getWindow();
                if (window != null) {
                    // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
                    window.setLayout(-1, -2);
                }
                activity2.dialog = dialog2;
                String uri = item.uri;
                // The entry's uri fills both of the first two arguments.
                Playable playable = new Playable(uri, uri, item.mime, 60000L);
                videoPlayer.load(playable);
                return true;
        }
    }
}
