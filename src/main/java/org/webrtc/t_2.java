/*
 * Choreographer frame callback that passes each frame time to RenderSynchronizer.b for the
 * synchronizer it holds. Both branches make the same call, so the field b does not change what
 * happens.
 */
package org.webrtc;

import android.view.Choreographer;

public final class t_2 implements Choreographer.FrameCallback {
  public final int b;
  public final RenderSynchronizer e;

  public t_2(RenderSynchronizer synchronizer, int kind) {
    b = kind;
    e = synchronizer;
  }

  @Override public final void doFrame(long frameTimeNanos) {
    int kind = this.b;
    RenderSynchronizer synchronizer = this.e;
    switch (kind) {
      case 0:
        RenderSynchronizer.b(synchronizer, frameTimeNanos);
        return;
      default:
        RenderSynchronizer.b(synchronizer, frameTimeNanos);
        return;
    }
  }
}
