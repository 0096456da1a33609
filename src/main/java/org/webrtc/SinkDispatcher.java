/*
 * Routes each frame to a static method on one of three target kinds chosen by kind: 0 for a
 * Camera1Session, 1 for a Camera2Session callback and any other value for a VideoSource.
 */
package org.webrtc;

public final class SinkDispatcher implements VideoSink {
  public final int kind;
  public final Object target;

  public SinkDispatcher(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onFrame(VideoFrame frame) {
    // target must have the type that kind selects, or the cast throws ClassCastException on the
    // first frame.
    switch (kind) {
      case 0:
        Camera1Session.a((Camera1Session) target, frame);
        break;
      case 1:
        Camera2Session.CaptureSessionCallback.a(
            (Camera2Session.CaptureSessionCallback) target, frame);
        break;
      default:
        VideoSource.b((VideoSource) target, frame);
        break;
    }
  }
}
