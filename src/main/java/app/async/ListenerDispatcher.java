/*
 * Turns one player-state change into a ListenerSet event. accept casts each listener to
 * PeersListener.PlayerListener and calls the callback that kind selects. It reads owner's fields
 * when accept runs, so each listener sees the state current at that moment.
 */
package app.async;

import app.playback.ListenerSet;

// kind picks which player state change is forwarded to the listener.
public final class ListenerDispatcher implements ListenerSet.Listener {
    public final int kind;
    public final PlayerState owner;

    public ListenerDispatcher(PlayerState owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void accept(Object listener) {
        switch (kind) {
            case 0: ((PeersListener.PlayerListener) listener).onPlaybackSuppressionReasonChanged(owner.suppressionReason); break;
            case 1: ((PeersListener.PlayerListener) listener).onIsPlayingChanged(StateUtil.isPlaying(owner)); break;
            case 2: ((PeersListener.PlayerListener) listener).onPlaybackParametersChanged(owner.playbackParameters); break;
            case 3: ((PeersListener.PlayerListener) listener).onPlayerErrorChanged(owner.playerError); break;
            case 4: ((PeersListener.PlayerListener) listener).onPlayerError(owner.playerError); break;
            case 5: ((PeersListener.PlayerListener) listener).onTracksChanged(owner.trackSelection.tracks); break;
            // Kind 6 calls the no-argument loading callback first, then the one taking the loading
            // flag.
            case 6: { PeersListener.PlayerListener p = (PeersListener.PlayerListener) listener; boolean v = owner.loading; p.onLoadingChanged(); p.onIsLoadingChanged(v); break; }
            case 7: { PeersListener.PlayerListener p = (PeersListener.PlayerListener) listener; boolean v2 = owner.playWhenReady; p.onPlayerStateChanged(owner.playbackState, v2); break; }
            // Any kind other than 0 to 7 reports the playback state.
            default: ((PeersListener.PlayerListener) listener).onPlaybackStateChanged(owner.playbackState); break;
        }
    }
}
