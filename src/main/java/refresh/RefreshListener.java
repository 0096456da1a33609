package refresh;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.callbacks.FileExchangeSession;
import app.pairing.NsdPeerDiscovery;

import com.selvivia.src.FileExchangeActivity;
import com.selvivia.src.RemoteStorageExplorerActivity;

/**
 * Pull-to-refresh of a screen. Kind 14: FileExchangeActivity scans for devices again; the spinner
 * stops in onDevicesFound, at once when no session or discovery runs yet, or through the screen's
 * refreshRunnable once the scan's probes (750 ms each) have had two rounds, when nothing changed. Kind 15:
 * RemoteStorageExplorerActivity loads its current path again; its refreshUi stops the spinner once
 * the load ends.
 */
public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final Object activity;
    public final SwipeRefreshLayout layout;
    public final int kind;

    public RefreshListener(Object activity, SwipeRefreshLayout layout, int kind) {
        this.activity = activity;
        this.layout = layout;
        this.kind = kind;
    }

    @Override
    public void onRefresh() {
        switch (kind) {
            case 14: {
                FileExchangeSession exchange = ((FileExchangeActivity) activity).exchange;
                NsdPeerDiscovery transport = exchange != null ? exchange.connection.transport : null;
                if (transport == null) {
                    layout.setRefreshing(false);
                    return;
                }
                transport.refreshCandidates();
                layout.removeCallbacks(((FileExchangeActivity) activity).refreshRunnable);
                layout.postDelayed(((FileExchangeActivity) activity).refreshRunnable, 1500L);
                break;
            }
            default: {
                RemoteStorageExplorerActivity explorer = (RemoteStorageExplorerActivity) activity;
                explorer.navigateTo(explorer.getCurrentPath());
                break;
            }
        }
    }
}
