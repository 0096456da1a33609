/*
 * Kind 0 calls RenderSynchronizer.c on the held synchronizer, and every other kind calls
 * RenderSynchronizer.a, so either can be posted as a Runnable.
 */
package org.webrtc;

// Runs one of two RenderSynchronizer callbacks, selected by b.
public final class u_2 implements Runnable {
  public final int b;
  public final RenderSynchronizer e;

  public u_2(RenderSynchronizer synchronizer, int kind) {
    b = kind;
    e = synchronizer;
  }

  @Override public final void run() {
    int kind = this.b;
    RenderSynchronizer synchronizer = this.e;
    switch (kind) {
      case 0:
        RenderSynchronizer.c(synchronizer);
        return;
      default:
        RenderSynchronizer.a(synchronizer);
        return;
    }
  }
}
