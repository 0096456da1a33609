package org.webrtc;

// Runs the callback selected by b with the target in f and the int argument in e.
public final class n_2 implements Runnable {
  public final int b;
  public final Object f;
  public final int e;

  /**
   * Note the argument order: the first parameter is the int passed on, and the second selects the
   * callback.
   */
  public n_2(int index, int kind, Object obj) {
    b = kind;
    f = obj;
    e = index;
  }

  @Override public final void run() {
    int kind = this.b;
    int idx = this.e;
    Object obj = this.f;
    switch (kind) {
      case 0:
        HardwareVideoEncoder.a((HardwareVideoEncoder) obj, idx);
        return;
      default:
        SurfaceTextureHelper.c((SurfaceTextureHelper) obj, idx);
        return;
    }
  }
}
