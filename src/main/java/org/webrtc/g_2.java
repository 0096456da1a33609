package org.webrtc;

// Runs one of two EGL connection callbacks, selected by b.
public final class g_2 implements Runnable {
  public final int b;

  public g_2(int kind) {
    b = kind;
  }

  @Override public final void run() {
    // Only 0 selects the EGL10 callback; every other value selects EGL14.
    switch (b) {
      case 0:
        EglBase10Impl.EglConnection.b();
        return;
      default:
        EglBase14Impl.EglConnection.b();
        return;
    }
  }
}
