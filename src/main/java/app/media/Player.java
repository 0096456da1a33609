package app.media;

import android.widget.FrameLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.List;

/**
 * Control surface of a media player. observePlayback registers a callback that receives Playback
 * snapshots.
 */
public interface Player {
    FrameLayout getView();

    Playback getPlayback();

    String getSelectedAudioTrackId();

    boolean isAudioOnly();

    List<AudioTrackOption> getAudioTracks();

    void load(Playable playable);

    void observePlayback(Function1<? super Playback, Unit> function1);

    void pause();

    void play();

    void release();

    void seekTo(long j);

    void setVolume(float f);

    /**
     * Selects the audio track with the given id from getAudioTracks; null returns to the default
     * selection. Returns false when the track could not be selected.
     */
    boolean selectAudioTrack(String str);

    void stop();
}
