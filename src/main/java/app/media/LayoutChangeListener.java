/*
 * View layout listener shared by both player implementations; kind picks which one reacts to a
 * layout change.
 */
package app.media;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int kind;
    public final Player owner;

    public LayoutChangeListener(Player player, int i) {
        this.kind = i;
        this.owner = player;
    }

    @Override
    public final void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        // Kind 0 treats the owner as an ExoMediaPlayer and re-lays out its video; any other kind
        // treats it as a SystemPlayer and reapplies its aspect ratio. A kind that does not match
        // the owner's class fails the cast.
        switch (this.kind) {
            case 0:
                ExoMediaPlayer exoMediaPlayer = (ExoMediaPlayer) this.owner;
                Intrinsics.checkNotNullParameter(exoMediaPlayer, "this$0");
                exoMediaPlayer.updateVideoLayout();
                break;
            default:
                SystemPlayer systemPlayer = (SystemPlayer) this.owner;
                Intrinsics.checkNotNullParameter(systemPlayer, "this$0");
                systemPlayer.applyAspectRatio();
        }
    }
}
