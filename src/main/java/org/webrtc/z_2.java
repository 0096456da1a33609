/*
 * Binds two objects and a kind so that a two-argument static helper can be posted as a Runnable.
 * Kinds 0 to 4 go to TextureBufferImpl, EglRenderer and VideoFileRenderer helpers, and any other
 * value goes to VideoSource.c with a frame. The casts happen only in run, so wrongly typed
 * arguments fail there, not at construction. The constructor puts arg1 in e and arg2 in f, ahead
 * of the kind.
 */
package org.webrtc;

import java.util.concurrent.CountDownLatch;

// Runs the two-argument callback selected by b with the objects in e and f.
public final class z_2 implements Runnable {
  public final int b;
  public final Object e;
  public final Object f;

  public z_2(Object arg1, Object arg2, int kind) {
    b = kind;
    e = arg1;
    f = arg2;
  }

  @Override public final void run() {
    int kind = this.b;
    Object arg2 = this.f;
    Object arg1 = this.e;
    switch (kind) {
      case 0:
        TextureBufferImpl.b((TextureBufferImpl) arg1, (TextureBufferImpl.RefCountMonitor) arg2);
        return;
      case 1:
        EglRenderer.h((EglRenderer) arg1, (CountDownLatch) arg2);
        return;
      case 2:
        EglRenderer.d((EglRenderer) arg1, (Runnable) arg2);
        return;
      case 3:
        VideoFileRenderer.c((VideoFileRenderer) arg1, (CountDownLatch) arg2);
        return;
      case 4:
        VideoFileRenderer.b((VideoFileRenderer) arg1, (VideoFrame) arg2);
        return;
      default:
        VideoSource.c((VideoSource) arg1, (VideoFrame) arg2);
        return;
    }
  }
}
