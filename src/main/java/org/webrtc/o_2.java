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
    // 0 is JavaI420Buffer's release callback and any other value YuvConverter's; both free the
    // natively allocated buffer.
    switch (kind) {
      case 0:
        JniCommon.nativeFreeByteBuffer(buffer);
        return;
      default:
        JniCommon.nativeFreeByteBuffer(buffer);
        return;
    }
  }
}
