/*
 * Kinds 0, 1 and 2 call SurfaceTextureHelper.b, g and f on the held helper, and any other value
 * calls a. The action is fixed when the object is built, so several posts can share one Runnable
 * class.
 */
package org.webrtc;

// Runs one of several SurfaceTextureHelper callbacks, selected by b.
public final class w_2 implements Runnable {
  public final int b;
  public final SurfaceTextureHelper e;

  public w_2(SurfaceTextureHelper surfaceTextureHelper, int kind) {
    b = kind;
    e = surfaceTextureHelper;
  }

  @Override public final void run() {
    int kind = this.b;
    SurfaceTextureHelper surfaceTextureHelper = this.e;
    switch (kind) {
      case 0:
        SurfaceTextureHelper.b(surfaceTextureHelper);
        return;
      case 1:
        SurfaceTextureHelper.g(surfaceTextureHelper);
        return;
      case 2:
        SurfaceTextureHelper.f(surfaceTextureHelper);
        return;
      default:
        SurfaceTextureHelper.a(surfaceTextureHelper);
        return;
    }
  }
}
