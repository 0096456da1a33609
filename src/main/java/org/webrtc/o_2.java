package org.webrtc;

import java.nio.ByteBuffer;

// Runs the buffer callback selected by b on the buffer in e.
public final class o_2 implements Runnable {
  public final int b;
  public final ByteBuffer e;

  public o_2(ByteBuffer buffer, int kind) {
    b = kind;
    e = buffer;
  }

  @Override public final void run() {
    int kind = this.b;
    ByteBuffer buffer = this.e;
    // Only 0 hands the buffer to JavaI420Buffer.a; any other value hands it to YuvConverter.a.
    switch (kind) {
      case 0:
        JavaI420Buffer.a(buffer);
        return;
      default:
        YuvConverter.a(buffer);
        return;
    }
  }
}
