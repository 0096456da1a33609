package app.audio;

import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import app.async.TaskRunnable2;
import app.callbacks.BaseStorageActivity;
import app.media.Player;
import app.media.PlayerControlsView;

import com.selvivia.src.AlbumPickerActivity;
import com.selvivia.src.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Which job runs depends on kind; the meaning of first..fourth follows from it.
 * Kind 2 (UI thread): activity, loaded entries, albums as (id, name) pairs, their labels; fills the
 * album spinner and the list. Kind 4 (load executor): activity, entry, preview player, controls;
 * reads the capture date of the entry and shows it under its name. Kind 8 (storage executor):
 * action, activity, success, failure; runs action and hands its result to success, or calls
 * failure when it throws, both on the UI thread.
 */
public final class DispatchTask implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final int kind;

    public DispatchTask(Object first, Object second, Object third, Object fourth, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.kind = kind;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void run() {
        switch (this.kind) {
            case 2: {
                AlbumPickerActivity activity = (AlbumPickerActivity) this.first;
                List<AlbumPickerActivity.Entry> items = (List<AlbumPickerActivity.Entry>) this.second;
                List<Pair<String, String>> albums = (List<Pair<String, String>>) this.third;
                List<String> labels = (List<String>) this.fourth;
                if (activity.destroyed) {
                    return;
                }
                // albumEntries holds label to album id, in the order of the spinner positions.
                ArrayList<Pair<String, String>> entries = new ArrayList<>(albums.size());
                for (int i = 0; i < albums.size(); i++) {
                    entries.add(new Pair<>(labels.get(i), albums.get(i).getFirst()));
                }
                activity.albumEntries = entries;
                activity.candidateItems.clear();
                activity.candidateItems.addAll(items);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, labels);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                Spinner albumChoice = activity.albumChoice;
                albumChoice.setAdapter(adapter);
                // With nothing found the empty view says so instead of "loading".
                if (items.isEmpty()) {
                    TextView empty = activity.empty;
                    empty.setText(R.string.media_empty);
                }
                activity.applyFilter();
                return;
            }
            case 4: {
                final AlbumPickerActivity activity = (AlbumPickerActivity) this.first;
                final AlbumPickerActivity.Entry entry = (AlbumPickerActivity.Entry) this.second;
                final Player player = (Player) this.third;
                final PlayerControlsView controls = (PlayerControlsView) this.fourth;
                String date = null;
                try {
                    Uri uri = Uri.parse(entry.uri);
                    if (entry.mime.startsWith("video/")) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(activity, uri);
                            date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                        } finally {
                            retriever.release();
                        }
                    } else {
                        InputStream input = activity.getContentResolver().openInputStream(uri);
                        if (input != null) {
                            try {
                                date = new ExifInterface(input).getAttribute(ExifInterface.TAG_DATETIME);
                            } finally {
                                input.close();
                            }
                        }
                    }
                } catch (Exception error) {
                    // Without a readable date only the name is shown.
                }
                if (date == null) {
                    return;
                }
                final String details = "media-date:" + date;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped when the preview was closed or replaced meanwhile.
                        if (!activity.destroyed && activity.previewPlayer == player) {
                            controls.setMedia(entry.name, details);
                        }
                    }
                });
                return;
            }
            default: {
                Function0<?> action = (Function0<?>) this.first;
                final BaseStorageActivity activity = (BaseStorageActivity) this.second;
                Function1<Object, Unit> success = (Function1<Object, Unit>) this.third;
                final Function0<Unit> failure = (Function0<Unit>) this.fourth;
                Object result;
                try {
                    result = action.invoke();
                } catch (Exception error) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Like success, failure is reported only to a live activity.
                            if (!activity.destroyed && !activity.isFinishing()) {
                                failure.invoke();
                            }
                        }
                    });
                    return;
                }
                activity.runOnUiThread(new TaskRunnable2(activity, success, result, 20));
                return;
            }
        }
    }
}
