package org.webrtc;

// Runs one of two EGL connection callbacks, selected by b.
public final class g_2 implements Runnable {
  public final int b;

  public g_2(int kind) {
    b = kind;
  }

  @Override public final void run() {
    // Only 0 selects the EGL10 callback; every other value selects EGL14. Both are the empty
    // callbacks the EGL connections are created with, so neither does anything.
    switch (b) {
      case 0:
        return;
      default:
        return;
    }
  }
}
