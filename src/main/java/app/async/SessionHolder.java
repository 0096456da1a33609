package app.async;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import android.view.View;

import com.selvivia.src.FileExchangeActivity;
import com.selvivia.src.RemoteStorageExplorerActivity;

import app.media.codec.PeerSession;

import org.webrtc.EglRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Kind 17: the video sink of a PeerSession (incoming frames). Kind 19: the pull-to-refresh
 * scroll check of the remote explorer.
 * Kind 18: the same check for the scroll view of the file exchange screen.
 */
public final class SessionHolder implements VideoSink, SwipeRefreshLayout.OnChildScrollUpCallback {
    public final int kind;
    public final Object target;
    /** Last rotated size reported to the session's size listener; 0 before the first frame. */
    private int width;
    private int height;

    public SessionHolder(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onFrame(VideoFrame frame) {
        PeerSession session = (PeerSession) target;
        // Frames that arrive during teardown are dropped.
        if (session.closed.get()) {
            return;
        }
        int frameWidth = frame.getRotatedWidth();
        int frameHeight = frame.getRotatedHeight();
        // The size listener hears only changes, not every frame.
        if (frameWidth != width || frameHeight != height) {
            width = frameWidth;
            height = frameHeight;
            session.sizeListener.invoke(frameWidth, frameHeight);
        }
        EglRenderer renderer = session.eglRenderer;
        if (renderer != null) {
            renderer.onFrame(frame);
        }
    }

    @Override
    public final boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
        if (kind == 18) {
            FileExchangeActivity exchange = (FileExchangeActivity) target;
            return exchange.scrollView.canScrollVertically(-1);
        }
        // Refresh starts only when the list is scrolled to its top.
        RemoteStorageExplorerActivity activity = (RemoteStorageExplorerActivity) target;
        return activity.getGridView().canScrollVertically(-1);
    }
}
