package app.media;

import app.common.Utils;
import app.data.DataSource;

import kotlin.jvm.internal.Intrinsics;

public final class PrepareTask implements Runnable {
    public PrepareTask(Playable playable, ExoMediaPlayer exoMediaPlayer, int i, DataSource.PlayerFactory dataSource) {
        this.item = playable;
        this.owner = exoMediaPlayer;
        this.index = i;
        this.factory = dataSource;
    }

    /**
     * If MIME resolution throws, the item's own mime is used instead.
     */
    @Override
    public final void run() {
        int index = this.index;
        Playable item = this.item;
        Intrinsics.checkNotNullParameter(item, "$item");
        ExoMediaPlayer owner = this.owner;
        Intrinsics.checkNotNullParameter(owner, "this$0");
        DataSource.PlayerFactory factory = this.factory;
        Intrinsics.checkNotNullParameter(factory, "$factory");
        String result;
        try {
            result = Utils.resolveMimeType(item.url);
        } catch (Exception unused) {
            result = item.mime;
        }
        // The result is posted to the main handler, so the owner's state is only touched on that
        // thread.
        owner.mainHandler.post(new ActionRunnable(owner, index, result, item, factory, 0));
    }

    public final Playable item;
    public final ExoMediaPlayer owner;
    public final int index;
    public final DataSource.PlayerFactory factory;
}
