package app.async;

import app.media.ExoMediaPlayer;

// Runs a follow-up of a background load on the main thread; index is the load's generation.
public final class IndexedTask implements Runnable {
    public final int index;
    public final int kind;
    public final Object target;

    public IndexedTask(int index, int kind, Object target) {
        this.index = index;
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Kind 1: the image of an ExoMediaPlayer could not be loaded. A stale generation or a
        // released player is ignored; otherwise the failure is published as "error", which makes
        // play() reload the item.
        ExoMediaPlayer player = (ExoMediaPlayer) target;
        if (player.released || index != player.generation) {
            return;
        }
        player.playbackState = "error";
        player.playerListener.invoke(player.getPlayback());
    }
}
