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

    String getMediaId();

    boolean isPlaying();

    List<AudioTrackOption> getQueue();

    void load(Playable playable);

    void observePlayback(Function1<? super Playback, Unit> function1);

    void pause();

    void play();

    void release();

    void seekTo(long j);

    void setVolume(float f);

    /**
     * Lets callers check a MIME type before calling load.
     */
    boolean supportsMime(String str);

    void stop();
}
