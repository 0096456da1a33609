/*
 * Reacts to audio focus changes for a SystemPlayer. Ducking lowers the volume, a transient loss
 * pauses and remembers whether to resume, a permanent loss pauses and gives up focus, and a gain
 * restores the volume and resumes if flagged. Nothing happens after release, or when the current
 * source did not ask for audio focus.
 */
package app.media;

import android.media.AudioManager;
import android.media.MediaPlayer;

import kotlin.jvm.internal.Intrinsics;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final SystemPlayer owner;

    @Override // android.media.AudioManager.OnAudioFocusChangeListener
    public final void onAudioFocusChange(int i) {
        SystemPlayer systemPlayer = this.owner;
        Intrinsics.checkNotNullParameter(systemPlayer, "this$0");
        if (systemPlayer.released){
            return;
        }
        Playable playable = systemPlayer.source;
        // -3: duck, -2: transient loss, -1: loss, 1: gain
        if (playable == null ? false : playable.audioFocus) {
            if (i != -3) {
                if (i != -2) {
                    if (i != -1) {
                        if (i == 1) {
                            MediaPlayer mediaPlayer = systemPlayer.mediaPlayer;
                            if (mediaPlayer != null) {
                                mediaPlayer.setVolume(systemPlayer.currentVolume(), systemPlayer.currentVolume());
                            }
                            // resumeOnFocus is cleared before play() so that a later gain does not
                            // resume a second time.
                            if (systemPlayer.resumeOnFocus) {
                                systemPlayer.resumeOnFocus = false;
                                systemPlayer.play();
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    systemPlayer.pause();
                    systemPlayer.abandonAudioFocus();
                    return;
                }
                // audible is read before pause(), so the flag records whether sound was playing at
                // the moment focus was lost.
                boolean z = systemPlayer.audible;
                systemPlayer.pause();
                systemPlayer.resumeOnFocus = z;
                return;
            }
            MediaPlayer mediaPlayer2 = systemPlayer.mediaPlayer;
            if (mediaPlayer2 != null) {
                // Ducks to a fifth of the current volume, so 0.5 becomes 0.1; the next gain
                // restores the full value.
                mediaPlayer2.setVolume(systemPlayer.currentVolume() * 0.2f, systemPlayer.currentVolume() * 0.2f);
                return;
            }
            return;
        }
    }

    public AudioFocusListener(SystemPlayer systemPlayer) {
        this.owner = systemPlayer;
    }
}
