package org.webrtc;

// Runs one of two EglThread callbacks, selected by b.
public final class l_2 implements Runnable {
  public final int b;
  public final EglThread e;

  public l_2(EglThread thread, int kind) {
    b = kind;
    e = thread;
  }

  @Override public final void run() {
    int kind = this.b;
    EglThread thread = this.e;
    // Only 0 runs EglThread.b; every other value runs EglThread.c on the same thread.
    switch (kind) {
      case 0:
        EglThread.b(thread);
        return;
      default:
        EglThread.c(thread);
        return;
    }
  }
}
