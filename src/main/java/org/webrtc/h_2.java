/*
 * Lets one Runnable class stand for eight one-object callbacks, fixed by an int at construction.
 * Cases 3, 4 and 6 act on the object directly: releasing an EGL connection, releasing an I420
 * buffer, or counting down a latch. The other cases call a static helper; any value outside 0 to 6
 * runs the VideoFileRenderer one. The object is cast only in run, so a wrong type throws
 * ClassCastException there.
 */
package org.webrtc;

import java.util.concurrent.CountDownLatch;

// Runs the single-argument callback selected by b on the object in e.
public final class h_2 implements Runnable {
  public final int b;
  public final Object e;

  public h_2(int kind, Object obj) {
    b = kind;
    e = obj;
  }

  @Override public final void run() {
    int kind = this.b;
    Object obj = this.e;
    switch (kind) {
      case 0:
        EglBase10Impl.EglConnection.a((EglBase10Impl.EglConnection) obj);
        return;
      case 1:
        EglBase14Impl.EglConnection.a((EglBase14Impl.EglConnection) obj);
        return;
      case 2:
        EglRenderer.b((EglRenderer) obj);
        return;
      case 3:
        ((EglBase.EglConnection) obj).release();
        return;
      case 4:
        ((VideoFrame.I420Buffer) obj).release();
        return;
      case 5:
        ScreenCapturerAndroid.a((ScreenCapturerAndroid) obj);
        return;
      case 6:
        ((CountDownLatch) obj).countDown();
        return;
      default:
        VideoFileRenderer.a((VideoFileRenderer) obj);
        return;
    }
  }
}
