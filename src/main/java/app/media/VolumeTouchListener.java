/*
 * Touch handler for the player surface that treats a vertical drag as a volume change and anything
 * else as a tap. The drag's start point, starting volume, changed flag, last send time and current
 * value live in Ref holders passed in by the creator, so they persist between events. While
 * dragging, it sets keepVolume on the controls view, shows the value, optionally previews it on
 * the player, and sends throttled SET_VOLUME commands. On release, it sends the final value,
 * reschedules hiding and, for a tap, toggles the controls.
 */
package app.media;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import kotlin.ranges.RangesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

// Vertical drags change the volume; a tap without dragging toggles the controls.
public final class VolumeTouchListener implements View.OnTouchListener {
    public final PlayerControlsView owner;
    public final Ref.BooleanRef changed;
    public final Ref.FloatRef initialVolume;
    public final Ref.LongRef lastSent;
    public final Ref.FloatRef startY;
    public final Ref.FloatRef value;

    public VolumeTouchListener(Ref.FloatRef floatRef, Ref.FloatRef floatRef2, PlayerControlsView playerControlsView, Ref.BooleanRef booleanRef, Ref.LongRef longRef, Ref.FloatRef floatRef3) {
        this.startY = floatRef;
        this.initialVolume = floatRef2;
        this.owner = playerControlsView;
        this.changed = booleanRef;
        this.lastSent = longRef;
        this.value = floatRef3;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        try {
            Ref.FloatRef floatRef = this.startY;
            Intrinsics.checkNotNullParameter(floatRef, "$startY");
            Ref.FloatRef floatRef2 = this.initialVolume;
            Intrinsics.checkNotNullParameter(floatRef2, "$initialVolume");
            PlayerControlsView playerControlsView = this.owner;
            Intrinsics.checkNotNullParameter(playerControlsView, "this$0");
            Ref.BooleanRef booleanRef = this.changed;
            Intrinsics.checkNotNullParameter(booleanRef, "$changed");
            Ref.LongRef longRef = this.lastSent;
            Intrinsics.checkNotNullParameter(longRef, "$lastSent");
            Ref.FloatRef floatRef3 = this.value;
            Intrinsics.checkNotNullParameter(floatRef3, "$value");
            int actionMasked = motionEvent.getActionMasked();
            // 0 is ACTION_DOWN, 1 ACTION_UP, 2 ACTION_MOVE and 3 ACTION_CANCEL; any other action
            // falls through and is still consumed.
            if (actionMasked != 0) {
                if (actionMasked == 1 || actionMasked == 3) {
                    playerControlsView.keepVolume = false;
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    // Only a drag that ends in UP sends the final value, which the throttle may
                    // have skipped; after CANCEL, the last throttled value is the one that was
                    // sent.
                    if (booleanRef.element && motionEvent.getActionMasked() == 1) {
                        Function2<String, JSONObject, Unit> function2 = playerControlsView.getOnCommand();
                        JSONObject put = new JSONObject().put("volume", Float.valueOf(floatRef3.element));
                        Intrinsics.checkNotNullExpressionValue(put, "JSONObject().put(\"volume\", value)");
                        function2.invoke("SET_VOLUME", put);
                    }
                    if (Intrinsics.areEqual(playerControlsView.state.state, "playing")) {
                        ControlsRunnable controlsRunnable = playerControlsView.hideControlsTask;
                        playerControlsView.removeCallbacks(controlsRunnable);
                        // Callbacks are removed first so only one hide task is pending, due 5 s
                        // after release.
                        playerControlsView.postDelayed(controlsRunnable, 5000L);
                    }
                    // A gesture that never passed the threshold counts as a tap, whether it ended
                    // with UP or CANCEL.
                    if (!booleanRef.element) {
                        view.performClick();
                        View view2 = playerControlsView.controlsContainer;
                        if (view2.getVisibility() == 0 && Intrinsics.areEqual(playerControlsView.state.state, "playing")) {
                            view2.setVisibility(8);
                        } else {
                            playerControlsView.showControls();
                        }
                    }
                } else if (actionMasked == 2) {
                    // Positive when the finger moved up, so upward drags raise the volume.
                    // Dividing by the height makes a full-height drag change the volume by 1.0,
                    // and heights below 1 are treated as 1 to avoid dividing by zero.
                    float y = floatRef.element - motionEvent.getY();
                    int height = view.getHeight();
                    float f = y / (height < 1 ? 1 : height);
                    // Movement within 3% of the height from the start is ignored; a 600 px view
                    // needs more than 18 px. Once this is exceeded, changed stays true for the
                    // rest of the gesture.
                    if (Math.abs(f) > 0.03f) {
                        booleanRef.element = true;
                        // The value is clamped relative to the starting volume: 0.5 plus a 200 px
                        // upward drag on a 400 px view gives 1.0, and 0.5 with a 300 px downward
                        // drag gives 0.
                        float coerceIn = RangesKt.coerceIn(floatRef2.element + f, 0.0f, 1.0f);
                        floatRef3.element = coerceIn;
                        playerControlsView.showVolume(coerceIn);
                        if (playerControlsView.localVolumePreview) {
                            playerControlsView.player.setVolume(floatRef3.element);
                        }
                        // Throttle volume commands while dragging.
                        if (SystemClock.elapsedRealtime() - longRef.element >= 150) {
                            // lastSent is reset to 0 on ACTION_DOWN, so the first move past the
                            // threshold sends at once; later sends wait at least 150 ms.
                            longRef.element = SystemClock.elapsedRealtime();
                            Function2<String, JSONObject, Unit> function22 = playerControlsView.getOnCommand();
                            JSONObject put2 = new JSONObject().put("volume", Float.valueOf(floatRef3.element));
                            Intrinsics.checkNotNullExpressionValue(put2, "JSONObject().put(\"volume\", value)");
                            function22.invoke("SET_VOLUME", put2);
                        }
                    }
                }
            } else {
                // ACTION_DOWN resets the gesture. keepVolume stops the hide task from closing the
                // controls, and disallowing intercept keeps a scrolling parent from taking the
                // drag.
                floatRef.element = motionEvent.getY();
                floatRef2.element = playerControlsView.state.volume;
                booleanRef.element = false;
                playerControlsView.keepVolume = true;
                longRef.element = 0L;
                view.getParent().requestDisallowInterceptTouchEvent(true);
            }
            // Returning true consumes every event, which is what lets this listener receive the
            // MOVE and UP events that follow DOWN.
            return true;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
