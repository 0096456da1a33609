/*
 * Creates EGL connections for a shared context. a picks the implementation from the context's
 * class. A null context gives an EGL14 connection with no shared context, and any unknown type is
 * rejected. b and c make unshared EGL10 and EGL14 connections.
 */
package org.webrtc;

public final class f {
  public static EglBase.EglConnection a(EglBase.Context context, int[] attributes) {
    if (context == null) {
      return c(attributes);
    }
    if (context instanceof EglBase14.Context)
      return new EglBase14Impl.EglConnection(
          ((EglBase14.Context) context).getRawContext(), attributes);
    if (context instanceof EglBase10.Context)
      return new EglBase10Impl.EglConnection(
          ((EglBase10.Context) context).getRawContext(), attributes);
    // Any other Context type fails here instead of falling back to a default.
    throw new IllegalArgumentException("Unrecognized Context");
  }

  public static EglBase.EglConnection b(int[] attributes) {
    return new EglBase10Impl.EglConnection(null, attributes);
  }

  public static EglBase.EglConnection c(int[] attributes) {
    return new EglBase14Impl.EglConnection(null, attributes);
  }
}
