/*
 * Builds a media player control surface around a Player's view: a fixed-height video area layered
 * with audio artwork, a touch overlay for volume gestures, title and transport panels, and a
 * temporary volume label. Playback snapshots arrive through setState, which refreshes titles, the
 * play icon, the seek bar, the status text and the screen-on flag, while handleCommand maps named
 * JSON commands onto Player calls. Key handling, setState and showControls share the controls
 * container and a delayed hide task, so the controls hide themselves five seconds after being
 * shown, but only while playing. exitFullscreen puts the view back into its recorded parent and
 * restores the saved window flags and size.
 */
package app.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selvivia.src.R;

import java.util.Objects;

import org.json.JSONObject;

import app.capture.MediaDates;
import app.transfer2.RippleImageButton;
import app.ui.ResourceColors;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.FloatRef;
import kotlin.jvm.internal.Ref.LongRef;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class PlayerControlsView extends LinearLayout {
    public static final int DEFAULT_FLAGS;

    /**
     * When true, the video area fills the remaining height instead of the fixed heightResource
     * height, and setHeightResource only stores the id.
     */
    public boolean fullscreen;
    public Window hostWindow;
    /**
     * While true, setState leaves the seek bar progress alone, so incoming position updates do not
     * fight the user's drag.
     */
    public boolean seeking;
    /**
     * When true, setState keeps the previous snapshot's volume instead of the incoming one and
     * never shows the volume overlay for it.
     */
    public boolean keepVolume;
    public FrameLayout fullscreenContainer;
    /**
     * Where this view sat before going fullscreen; exitFullscreen reinserts it at originalIndex
     * with originalLayoutParams and then clears originalParent.
     */
    public ViewGroup originalParent;
    public int originalIndex;
    public ViewGroup.LayoutParams originalLayoutParams;
    /**
     * Window size and system UI visibility that exitFullscreen restores.
     */
    public int restoreWidth;
    public int restoreHeight;
    public int restoreSystemUiFlags;
    /**
     * When false, exitFullscreen clears the window's fullscreen flag.
     */
    public boolean showStatusBar;
    public AlertDialog dialog;
    /**
     * Key code whose down event this view consumed; further downs of it (auto-repeat) and its
     * matching up are swallowed, and the up clears it.
     */
    public Integer lastKeyCode;
    public final Player player;
    /**
     * Dimension resource id for the video area's non-fullscreen height, resolved to pixels each
     * time it is applied.
     */
    public int heightResource;
    public boolean localVolumePreview;
    public Function2<? super String, ? super JSONObject, Unit> onCommand;
    /**
     * Latest snapshot; it starts idle with an empty id, zero position and duration, and full
     * volume.
     */
    public Playback state;
    public final RippleImageButton playButton;
    public final RippleImageButton fullscreenButton;
    public final RippleImageButton muteButton;
    public boolean muted;
    public final TextView statusText;
    public final SeekBar seekBar;
    public final SpinningIconView audioArtwork;
    public final FrameLayout videoContainer;
    public final FrameLayout controlsContainer;
    public final TextView titleText;
    public final TextView subtitleText;
    public final TextView volumeText;
    /**
     * Both runnables are posted on this view with delays and cancelled in onDetachedFromWindow;
     * the int argument tells the two apart.
     */
    public final ControlsRunnable hideControlsTask;
    public final ControlsRunnable hideVolumeTask;
    public String mediaName;
    public String mediaDetails;

    static {
        DEFAULT_FLAGS = 0;
    }

    // Bit 4 of defaults selects the default height, bit 16 turns the mute button off.
    public PlayerControlsView(Context context, Player player, int i, boolean z, int defaults) {
        super(context);
        // When the flag is set, the height resource passed in is replaced, not combined.
        if ((defaults & 4) != 0) {
            i = R.dimen.dp400;
        }
        // z2 decides whether the mute button exists; the flag forces it off whatever z says.
        boolean z2 = (defaults & 0x10) != 0 ? false : z;
        this.player = player;
        this.heightResource = i;
        this.localVolumePreview = true;
        this.onCommand = new CommandHandler(this);
        this.state = new Playback("", "idle", 0L, 0L, 1.0f);
        this.playButton = new RippleImageButton(context);
        this.fullscreenButton = new RippleImageButton(context);
        RippleImageButton tracksButton = new RippleImageButton(context);
        this.muteButton = new RippleImageButton(context);
        // muted starts true whatever z2 is; when the mute button is present, the player is also
        // set to volume zero below.
        this.muted = true;
        TextView textView = new TextView(context);
        textView.setTextColor(getColor(R.color.selvivia_white));
        textView.setGravity(17);
        textView.setTextSize(0, textView.getResources().getDimension(R.dimen.sp14));
        this.statusText = textView;
        SeekBar seekBar = new SeekBar(context);
        // Layout direction 0 is left-to-right, so progress grows rightward even in right-to-left
        // locales.
        seekBar.setLayoutDirection(0);
        // A max of 1000 makes progress thousandths of the duration, and the key increment of 10
        // moves one percent per arrow press.
        seekBar.setMax(1000);
        seekBar.setKeyProgressIncrement(10);
        // The seek bar shares the buttons' focus-aware background, so it is outlined when focused.
        seekBar.setBackground(createButtonBackground());
        seekBar.setFocusable(true);
        seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(getColor(R.color.selvivia_progress_background)));
        this.seekBar = seekBar;
        this.audioArtwork = new SpinningIconView(context);
        this.videoContainer = new FrameLayout(context);
        this.controlsContainer = new FrameLayout(context);
        TextView textView2 = new TextView(context);
        textView2.setTextColor(getColor(R.color.selvivia_white));
        textView2.setTextSize(0, textView2.getResources().getDimension(R.dimen.sp14));
        textView2.setMaxLines(Integer.MAX_VALUE);
        this.titleText = textView2;
        TextView textView3 = new TextView(context);
        textView3.setTextColor(getColor(R.color.selvivia_white));
        textView3.setTextSize(0, textView3.getResources().getDimension(R.dimen.sp14));
        textView3.setMaxLines(2);
        this.subtitleText = textView3;
        TextView textView4 = new TextView(context);
        textView4.setTextColor(getColor(R.color.selvivia_white));
        textView4.setTextSize(0, textView4.getResources().getDimension(R.dimen.sp14));
        textView4.setPadding(dimenToPixels(R.dimen.dp12), dimenToPixels(R.dimen.dp8), dimenToPixels(R.dimen.dp12), dimenToPixels(R.dimen.dp8));
        textView4.setBackgroundColor(getColor(R.color.selvivia_volume_scrim));
        // Starts GONE (8); showVolume reveals it and hideVolumeTask is posted to hide it.
        textView4.setVisibility(8);
        this.volumeText = textView4;
        this.hideControlsTask = new ControlsRunnable(this, 0);
        this.hideVolumeTask = new ControlsRunnable(this, 1);
        this.mediaName = "";
        this.mediaDetails = "";
        setOrientation(1);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // FOCUS_AFTER_DESCENDANTS (262144) lets children such as the play button take focus before
        // this view itself.
        setDescendantFocusability(262144);
        setBackgroundColor(getColor(R.color.selvivia_black));
        // Children of the video container stack in the order they are added, so later views draw
        // and take touches on top: player view, artwork, touch overlay, then the controls panels
        // and the volume label.
        this.videoContainer.addView(player.getView(), new FrameLayout.LayoutParams(-1, -1));
        this.videoContainer.addView(this.audioArtwork, new FrameLayout.LayoutParams(-1, -1));
        TextView touchOverlay = new TextView(context);
        // Gravity TOP|END (8388661) with 12dp padding on every side.
        touchOverlay.setGravity(8388661);
        touchOverlay.setTextColor(getColor(R.color.selvivia_white));
        Resources resources = touchOverlay.getResources();
        int dimensionPixelSize = resources.getDimensionPixelSize(R.dimen.dp12);
        Resources resources2 = touchOverlay.getResources();
        int dimensionPixelSize2 = resources2.getDimensionPixelSize(R.dimen.dp12);
        Resources resources3 = touchOverlay.getResources();
        int dimensionPixelSize3 = resources3.getDimensionPixelSize(R.dimen.dp12);
        Resources resources4 = touchOverlay.getResources();
        touchOverlay.setPadding(dimensionPixelSize, dimensionPixelSize2, dimensionPixelSize3, resources4.getDimensionPixelSize(R.dimen.dp12));
        // The Ref holders give the touch listener mutable state that survives between touch
        // events: a gesture's start point and start value, whether it moved, the running value and
        // the time of the last send. The start and current values begin at 1.0.
        FloatRef startPosition = new FloatRef();
        FloatRef startValue = new FloatRef();
        startValue.element = 1.0f;
        BooleanRef moved = new BooleanRef();
        FloatRef currentValue = new FloatRef();
        currentValue.element = 1.0f;
        LongRef lastSent = new LongRef();
        touchOverlay.setOnTouchListener(new VolumeTouchListener(startPosition, startValue, this, moved, lastSent, currentValue));
        this.videoContainer.addView(touchOverlay, new FrameLayout.LayoutParams(-1, -1));
        Resources resources5 = getResources();
        // Uses i, possibly replaced by the flag above, as the fixed pixel height of the video
        // area.
        int dimensionPixelSize4 = resources5.getDimensionPixelSize(i);
        addView(this.videoContainer, new LinearLayout.LayoutParams(-1, dimensionPixelSize4));
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(1);
        linearLayout.setPadding(dimenToPixels(R.dimen.dp12), dimenToPixels(R.dimen.dp8), dimenToPixels(R.dimen.dp12), dimenToPixels(R.dimen.dp8));
        linearLayout.setBackgroundColor(getColor(R.color.selvivia_controls_scrim));
        linearLayout.addView(this.titleText, new LinearLayout.LayoutParams(-1, -2));
        linearLayout.addView(this.subtitleText, new LinearLayout.LayoutParams(-1, -2));
        // The title panel is pinned to the top (gravity 48) of the controls overlay, and the
        // transport panel below is pinned to the bottom (gravity 80).
        this.controlsContainer.addView(linearLayout, new FrameLayout.LayoutParams(-1, -2, 48));
        LinearLayout linearLayout2 = new LinearLayout(context);
        linearLayout2.setOrientation(1);
        linearLayout2.setBackgroundColor(getColor(R.color.selvivia_controls_scrim));
        linearLayout2.setPadding(dimenToPixels(R.dimen.dp20), dimenToPixels(R.dimen.dp20), dimenToPixels(R.dimen.dp20), dimenToPixels(R.dimen.dp20));
        linearLayout2.addView(this.statusText, new LinearLayout.LayoutParams(-1, -2));
        linearLayout2.addView(this.seekBar, new LinearLayout.LayoutParams(-1, -2));
        ViewGroup linearLayout3 = new LinearLayout(context);
        // Buttons split the row equally through zero width and weight 1; the index given to each
        // ControlClickListener marks its button: 0 play, 1 stop, 2 tracks, 3 mute, 4 fullscreen.
        styleButton(this.playButton, R.drawable.ic_play, R.string.control_play);
        this.playButton.setOnClickListener(new ControlClickListener(this, 0));
        this.playButton.requestFocus();
        linearLayout3.addView(this.playButton, new LinearLayout.LayoutParams(0, dimenToPixels(R.dimen.dp48), 1.0f));
        RippleImageButton stopButton = new RippleImageButton(context);
        styleButton(stopButton, R.drawable.ic_stop, R.string.control_stop);
        stopButton.setOnClickListener(new ControlClickListener(this, 1));
        linearLayout3.addView(stopButton, new LinearLayout.LayoutParams(0, dimenToPixels(R.dimen.dp48), 1.0f));
        styleButton(tracksButton, R.drawable.ic_tracks, R.string.audio_tracks);
        tracksButton.setOnClickListener(new ControlClickListener(this, 2));
        linearLayout3.addView(tracksButton, new LinearLayout.LayoutParams(0, dimenToPixels(R.dimen.dp48), 1.0f));
        // With the mute button enabled, local playback starts silent, and the button's label
        // offers unmute.
        if (z2) {
            player.setVolume(0.0f);
            styleButton(this.muteButton, R.drawable.ic_mute, R.string.local_audio_unmute);
            this.muteButton.setOnClickListener(new ControlClickListener(this, 3));
            linearLayout3.addView(this.muteButton, new LinearLayout.LayoutParams(0, dimenToPixels(R.dimen.dp48), 1.0f));
        }
        styleButton(this.fullscreenButton, R.drawable.ic_fullscreen, R.string.enter_fullscreen);
        this.fullscreenButton.setOnClickListener(new ControlClickListener(this, 4));
        linearLayout3.addView(this.fullscreenButton, new LinearLayout.LayoutParams(0, dimenToPixels(R.dimen.dp48), 1.0f));
        linearLayout2.addView(linearLayout3, new LinearLayout.LayoutParams(-1, -2));
        this.controlsContainer.addView(linearLayout2, new FrameLayout.LayoutParams(-1, -2, 80));
        this.videoContainer.addView(this.controlsContainer, new FrameLayout.LayoutParams(-1, -1));
        // The volume label is centered (17), wraps its content and is added last, so it draws
        // above the controls.
        this.videoContainer.addView(this.volumeText, new FrameLayout.LayoutParams(-2, -2, 17));
        this.seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
    }

    /**
     * The focused variant gets the scrim fill and a 2dp stroke in the selected colour; the
     * unfocused variant is transparent. Both have 10dp rounded corners.
     */
    public static final GradientDrawable buildControlBackground(PlayerControlsView playerControlsView, boolean z) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(playerControlsView.getColor(z ? R.color.selvivia_controls_scrim : R.color.selvivia_transparent));
        drawable.setCornerRadius(playerControlsView.getResources().getDimension(R.dimen.dp10));
        if (z) {
            Resources resources = playerControlsView.getResources();
            drawable.setStroke(resources.getDimensionPixelSize(R.dimen.dp2), playerControlsView.getColor(R.color.selvivia_selected));
        }
        return drawable;
    }

    /**
     * Returns true when a command was carried out, and false for unknown commands or for an audio
     * track request that does not apply or fails. A missing required key makes getLong or
     * getDouble throw JSONException, which sneakyThrow rethrows unchecked instead of turning it
     * into false.
     */
    public final boolean handleCommand(String command, JSONObject payload) {
        try {
            Player player = this.player;
            switch (command) {
                case "PLAY":
                    player.play();
                    return true;
                case "SEEK":
                    player.seekTo(payload.getLong("positionMs"));
                    return true;
                case "STOP":
                    player.stop();
                    return true;
                case "PAUSE":
                    player.pause();
                    return true;
                case "SET_AUDIO_TRACK":
                    // A track change applies only when the payload's mediaId equals the current
                    // playback id and a trackId key is present; a JSON null trackId is passed on
                    // as null.
                    if (Objects.equals(payload.optString("mediaId"), player.getPlayback().playbackId) && payload.has("trackId")) {
                        if (player.selectAudioTrack(payload.isNull("trackId") ? null : payload.getString("trackId"))) {
                            return true;
                        }
                        // A failed selection shows a short toast and falls through to return
                        // false.
                        Toast.makeText(getContext(), R.string.audio_track_failed, Toast.LENGTH_SHORT).show();
                    }
                    return false;
                case "SET_VOLUME":
                    player.setVolume((float) payload.getDouble("volume"));
                    // The overlay shows the volume the player reports after the change, not the
                    // raw payload value.
                    showVolume(player.getPlayback().volume);
                    return true;
                default:
                    return false;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final int dimenToPixels(int i) {
        Resources resources = getResources();
        return resources.getDimensionPixelSize(i);
    }

    @Override // android.view.ViewGroup, android.view.View
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // The select keys are DPAD_CENTER (23), ENTER (66) and NUMPAD_ENTER (160); 82 is MENU.
        boolean isSelectKey = CollectionsKt.listOf(new Integer[]{23, 66, 160}).contains(event.getKeyCode());
        boolean isMenuKey = event.getKeyCode() == 82;
        Integer handledKey;
        // Action 1 is ACTION_UP. The up of a key whose down was consumed here is swallowed as
        // well, so a child such as the play button never sees half a press, and lastKeyCode is
        // cleared.
        if (event.getAction() == 1) {
            Integer pressed = this.lastKeyCode;
            int keyCode = event.getKeyCode();
            if (pressed != null && pressed.intValue() == keyCode) {
                handledKey = null;
                this.lastKeyCode = handledKey;
                return true;
            }
        }
        // Ups of other keys and any non-down action go through normal dispatch.
        if (event.getAction() != 0) {
            return super.dispatchKeyEvent(event);
        }
        Integer pressed2 = this.lastKeyCode;
        int keyCode2 = event.getKeyCode();
        // Auto-repeat downs of a consumed key are swallowed until its up arrives.
        if (pressed2 != null && pressed2.intValue() == keyCode2) {
            return true;
        }
        // BACK (4) while the controls are visible during playback hides them and cancels the
        // pending hide. Focus moves to this view if it was inside the hidden panel, so it is not
        // left on an invisible button. In any other state BACK passes through.
        if (event.getKeyCode() == 4 && this.controlsContainer.getVisibility() == 0 && Objects.equals(this.state.state, "playing")) {
            removeCallbacks(this.hideControlsTask);
            boolean hadFocus = this.controlsContainer.hasFocus();
            this.controlsContainer.setVisibility(8);
            if (hadFocus) {
                requestFocus();
            }
            handledKey = Integer.valueOf(event.getKeyCode());
        } else {
            // MENU always opens the controls, and so does a select key when they are hidden or
            // when focus sits on this view itself; play gets focus and the key is consumed, so the
            // same press does not also click.
            if (isMenuKey || (isSelectKey && (this.controlsContainer.getVisibility() != 0 || Objects.equals(findFocus(), this)))) {
                showControls();
                this.playButton.requestFocus();
                handledKey = Integer.valueOf(event.getKeyCode());
            } else {
                // Arrow keys (21, 22, 19, 20) and the remaining select presses show the controls,
                // which restarts the hide timer, and are then dispatched normally to move focus or
                // click.
                if (CollectionsKt.listOf(new Integer[]{21, 22, 19, 20}).contains(event.getKeyCode()) || isSelectKey) {
                    showControls();
                }
                return super.dispatchKeyEvent(event);
            }
        }
        this.lastKeyCode = handledKey;
        return true;
    }

    /**
     * In fullscreen the video area gets zero height with weight 1, so it fills whatever the
     * vertical layout has left; otherwise it returns to the heightResource size.
     */
    public final void setFullscreen(boolean z) {
        this.fullscreen = z;
        if (z) {
            this.videoContainer.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1.0f));
        } else {
            Resources resources = getResources();
            this.videoContainer.setLayoutParams(new LinearLayout.LayoutParams(-1, resources.getDimensionPixelSize(this.heightResource)));
        }
    }

    /**
     * Each call cancels any pending hide, so repeated calls restart the five-second countdown;
     * outside the playing state nothing is posted and the controls stay up.
     */
    public final void showControls() {
        this.controlsContainer.setVisibility(0);
        removeCallbacks(this.hideControlsTask);
        if (Objects.equals(this.state.state, "playing")) {
            postDelayed(this.hideControlsTask, 5000L);
        }
    }

    /**
     * Title and subtitle show only for loading, playing or paused; any other state blanks them and
     * hides the subtitle.
     */
    public final void setState(Playback value) {
        boolean hasMedia = CollectionsKt.listOf(new String[]{"loading", "playing", "paused"}).contains(value.state);
        this.titleText.setText(hasMedia ? this.mediaName : "");
        this.subtitleText.setText(hasMedia ? MediaDates.formatCapturedDate(getContext(), this.mediaDetails) : "");
        this.subtitleText.setVisibility((!hasMedia || StringsKt.isBlank(this.mediaDetails)) ? 8 : 0);
        boolean audioOnly = this.player.isAudioOnly();
        boolean playing = Objects.equals(value.state, "playing");
        SpinningIconView spinningIconView = this.audioArtwork;
        // The spinner shows for audio-only media and spins while it plays. Otherwise its
        // animation time and angle reset to zero so the next start begins fresh.
        spinningIconView.setVisibility(audioOnly ? 0 : 8);
        spinningIconView.spinning = audioOnly && playing;
        if (!audioOnly) {
            spinningIconView.animator.pause();
            spinningIconView.animator.accumulated = 0L;
            spinningIconView.angle = 0.0f;
        }
        spinningIconView.updateAnimation();
        Playback playback = this.state;
        Playback next = value;
        // keepVolume carries the previous volume into the stored snapshot, so a snapshot at 0.3
        // arriving after one at 0.8 is stored with 0.8.
        if (this.keepVolume) {
            next = new Playback(value.playbackId, value.state, value.position, value.duration, playback.volume, value.buffered, value.seekable);
        }
        // Stored before showControls runs, because showControls reads this.state to decide whether
        // to schedule hiding.
        this.state = next;
        if (!Objects.equals(value.state, playback.state) || !Objects.equals(value.playbackId, playback.playbackId)) {
            showControls();
        }
        // Paused keeps the controls visible and cancels any pending hide, even when the state did
        // not change.
        if (Objects.equals(value.state, "paused")) {
            this.controlsContainer.setVisibility(0);
            removeCallbacks(this.hideControlsTask);
        }
        // The volume overlay appears only for a change of at least 0.01 within the same playback
        // id, for example 0.50 to 0.55; a new id or keepVolume skips it.
        if (!this.keepVolume && Objects.equals(value.playbackId, playback.playbackId) && Math.abs(value.volume - playback.volume) >= 0.01f) {
            showVolume(value.volume);
        }
        // While playing, the play button shows the pause icon; its tag holds the matching label
        // string resource id.
        int custom = Objects.equals(value.state, "playing") ? R.drawable.ic_pause : R.drawable.ic_play;
        int string = Objects.equals(value.state, "playing") ? R.string.control_pause : R.string.control_play;
        this.playButton.setImageResource(custom);
        this.playButton.setTag(Integer.valueOf(string));
        // Progress is position over duration in thousandths: 30000 ms of 120000 ms gives
        // 30000*1000/120000 = 250. A zero or negative duration gives 0 instead of dividing.
        if (!this.seeking) {
            long duration = value.duration;
            long position = value.position;
            this.seekBar.setProgress(duration > 0 ? (int) ((position * 1000) / duration) : 0);
        }
        // Seeking is allowed only with a positive duration and in a state other than idle, stopped
        // or error.
        this.seekBar.setEnabled(value.duration > 0 && !CollectionsKt.listOf(new String[]{"idle", "stopped", "error"}).contains(value.state));
        String state = value.state;
        // Unknown states, idle among them, fall back to the empty-media label.
        int i = Objects.equals(state, "loading") ? R.string.media_loading : Objects.equals(state, "playing") ? R.string.playback_playing : Objects.equals(state, "paused") ? R.string.playback_paused : Objects.equals(state, "stopped") ? R.string.playback_stopped : Objects.equals(state, "ended") ? R.string.playback_ended : Objects.equals(state, "error") ? R.string.player_error : R.string.media_empty;
        // Produces the label, two spaces, then position and duration, such as 1:05 / 3:20.
        this.statusText.setText(getContext().getString(i) + "  " + formatTime(value.position) + " / " + formatTime(value.duration));
        // The screen is kept on only while loading or playing.
        setKeepScreenOn(CollectionsKt.listOf(new String[]{"loading", "playing"}).contains(value.state));
    }

    public final int getHeightResource() {
        return this.heightResource;
    }

    /**
     * The pixel size is resolved first, so an unknown resource id throws before heightResource
     * changes. In fullscreen only the id is stored, and setFullscreen(false) applies it later.
     */
    public final void setHeightResource(int i) {
        Resources resources = getResources();
        int dimensionPixelSize = resources.getDimensionPixelSize(i);
        this.heightResource = i;
        if (this.fullscreen) {
            return;
        }
        this.videoContainer.setLayoutParams(new LinearLayout.LayoutParams(-1, dimensionPixelSize));
    }

    /**
     * Whole minutes, then seconds zero-padded to two digits. Minutes never roll over into hours,
     * so 65000 ms gives 1:05 and 3725000 ms gives 62:05.
     */
    public static String formatTime(long j) {
        return String.format("%d:%02d", Long.valueOf(j / 60000), Long.valueOf(j / 1000 % 60));
    }

    /**
     * Returns false with no changes when no fullscreen container is recorded. Otherwise it
     * detaches this view and the container, reinserts this view where it was, resets the layout
     * and button, then restores the window state.
     */
    public final boolean exitFullscreen() {
        FrameLayout frameLayout = this.fullscreenContainer;
        if (frameLayout == null) {
            return false;
        }
        frameLayout.removeView(this);
        ViewParent parent = frameLayout.getParent();
        ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        if (viewGroup != null) {
            viewGroup.removeView(frameLayout);
        }
        ViewGroup viewGroup2 = this.originalParent;
        if (viewGroup2 != null) {
            // Reapplying the saved layout params along with the index gives the view back its
            // earlier size and position among its siblings.
            viewGroup2.addView(this, this.originalIndex, this.originalLayoutParams);
        }
        this.fullscreenContainer = null;
        this.originalParent = null;
        setFullscreen(false);
        styleButton(this.fullscreenButton, R.drawable.ic_fullscreen, R.string.enter_fullscreen);
        // Falls back to the context's window when the context is an Activity; with neither, the
        // window state is left alone.
        Window window = this.hostWindow;
        if (window == null) {
            Context context = getContext();
            Activity activity = context instanceof Activity ? (Activity) context : null;
            window = activity != null ? activity.getWindow() : null;
        }
        if (window != null) {
            if (!this.showStatusBar) {
                // 1024 is FLAG_FULLSCREEN.
                window.clearFlags(1024);
            }
            window.getDecorView().setSystemUiVisibility(this.restoreSystemUiFlags);
            window.setLayout(this.restoreWidth, this.restoreHeight);
        }
        return true;
    }

    /**
     * StateListDrawable uses the first entry that matches, so the focused entry must come before
     * the empty set, which matches every state.
     */
    public final StateListDrawable createButtonBackground() {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, buildControlBackground(this, true));
        stateListDrawable.addState(new int[0], buildControlBackground(this, false));
        return stateListDrawable;
    }

    /**
     * Sets the icon, a white tint, the focus-aware background and 12dp padding. The tag stores the
     * label string resource id, which setState later replaces for the play button.
     */
    public final void styleButton(RippleImageButton rippleImageButton, int i, int i2) {
        rippleImageButton.setImageResource(i);
        rippleImageButton.setColorFilter(getColor(R.color.selvivia_white));
        rippleImageButton.setRippleBackground(createButtonBackground());
        rippleImageButton.setFocusable(true);
        rippleImageButton.setTag(Integer.valueOf(i2));
        rippleImageButton.setPadding(dimenToPixels(R.dimen.dp12), dimenToPixels(R.dimen.dp12), dimenToPixels(R.dimen.dp12), dimenToPixels(R.dimen.dp12));
    }

    public final Window getHostWindow() {
        return this.hostWindow;
    }

    public final void setHostWindow(Window window) {
        this.hostWindow = window;
    }

    public final boolean getLocalVolumePreview() {
        return this.localVolumePreview;
    }

    public final void setLocalVolumePreview(boolean z) {
        this.localVolumePreview = z;
    }

    @SuppressWarnings("unchecked")
    public final Function2<String, JSONObject, Unit> getOnCommand() {
        // The unchecked cast narrows the stored wildcard function type for callers.
        return (Function2<String, JSONObject, Unit>) this.onCommand;
    }

    public final void setOnCommand(Function2<? super String, ? super JSONObject, Unit> handler) {
        this.onCommand = handler;
    }

    public final Player getPlayer() {
        return this.player;
    }

    /**
     * Updates the text at once, whatever the playback state, and shows the controls; a later
     * setState blanks the text again unless the state is loading, playing or paused.
     */
    public final void setMedia(String name, String details) {
        this.mediaName = name;
        this.mediaDetails = details;
        this.titleText.setText(name);
        this.subtitleText.setText(MediaDates.formatCapturedDate(getContext(), details));
        this.subtitleText.setVisibility(StringsKt.isBlank(details) ? 8 : 0);
        showControls();
    }

    /**
     * Clamps to 0..1 and truncates to a whole percent, so 0.756 shows 75 and 1.2 shows 100. Each
     * call reposts the hide, so the label stays up for two seconds after the latest change.
     */
    public final void showVolume(float value) {
        this.volumeText.setText(getContext().getString(R.string.volume_percent, String.valueOf((int) (RangesKt.coerceIn(value, 0.0f, 1.0f) * 100))));
        this.volumeText.setVisibility(0);
        removeCallbacks(this.hideVolumeTask);
        postDelayed(this.hideVolumeTask, 2000L);
    }

    public final int getColor(int resourceId) {
        return ResourceColors.getColor(getContext(), resourceId);
    }

    @Override // android.view.ViewGroup, android.view.View
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        showControls();
        this.volumeText.setVisibility(8);
    }

    @Override // android.view.ViewGroup, android.view.View
    public final void onDetachedFromWindow() {
        // Dismisses any open dialog and cancels both delayed tasks, so none of them runs against a
        // detached view.
        Dialog dialog = this.dialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        this.dialog = null;
        removeCallbacks(this.hideControlsTask);
        removeCallbacks(this.hideVolumeTask);
        super.onDetachedFromWindow();
    }

    // Rethrows checked exceptions such as JSONException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is erased, so the throwable leaves unchanged; the RuntimeException
        // return type lets callers write throw sneakyThrow(...) to satisfy the compiler.
        throw (T) thrown;
    }
}
