package app.async;

import com.selvivia.src.MainActivity;
import com.selvivia.src.R;

// Shows the outcome of a background media import on MainActivity; status 2 is a failed import.
public final class AsyncStatusRunnable implements Runnable {
    public final int generation;
    public final int status;
    public final MainActivity activity;

    public AsyncStatusRunnable(int generation, int status, MainActivity activity) {
        this.generation = generation;
        this.status = status;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // A result for a destroyed activity, or from before a newer transfer started, is dropped.
        if (activity.destroyed2 || generation != activity.transferGeneration) {
            return;
        }
        if (status == 2) {
            activity.status.setText(R.string.media_failed);
            activity.showMessage(R.string.media_failed);
        }
    }
}
