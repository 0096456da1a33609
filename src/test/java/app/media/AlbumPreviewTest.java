package app.media;

import static app.media.Panels.button;
import static app.media.Panels.find;
import static app.media.Panels.status;
import static app.media.Panels.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import app.pairing.MediaFiles;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.selvivia.src.AlbumPickerActivity;
import com.selvivia.src.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The album preview: a long press on a tile of the album picker opens the player panel with the
 * item, played by the app's player (b.a_2.I) from the media store's content URI.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumPreviewTest {
    private ActivityController<AlbumPickerActivity> controller;

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
        // ExoPlayer keeps the decoders it found for the sandbox's later tests.
        MediaCodecUtil.clearDecoderInfoCache();
    }

    /** Opens the album picker on the media store's one row and long-presses its tile. */
    private PlayerControlsView preview(String name, String mime, String resource) throws Exception {
        MediaFiles.install();
        byte[] content = null;
        if (resource != null) {
            try (InputStream in = AlbumPreviewTest.class.getResourceAsStream("/media/" + resource)) {
                content = in.readAllBytes();
            }
        }
        MediaFiles.add(mime.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                1, Files.createTempDirectory("media").toFile(), name, mime, content, "album", "Album");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        controller = Robolectric.buildActivity(AlbumPickerActivity.class).setup();
        AlbumPickerActivity activity = controller.get();
        assertTrue(waitFor(() -> activity.albumItems.size() == 1));
        GridView grid = activity.grid;
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        assertTrue(grid.getChildAt(0).performLongClick());
        assertTrue(activity.dialog.isShowing());
        return find(activity.dialog.getWindow().getDecorView(), PlayerControlsView.class);
    }

    @Test
    public void videoPlaysPausesAndStops() throws Exception {
        PlayerControlsView panel = preview("clip.mp4", "video/mp4", "clip.mp4");
        assertTrue(status(panel), waitFor(() -> panel.state.position >= 1000));
        assertEquals("Playing  0:01 / 0:03", status(panel));

        // Paused, the position the panel reports stays where the player stopped.
        button(panel, R.string.control_pause).performClick();
        Panels.settle();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        long paused = panel.state.position;
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("paused", panel.state.state);
        assertEquals(paused, panel.state.position);

        button(panel, R.string.control_stop).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Stopped  0:00 / 0:03", status(panel));

        // Play after stop loads the item again.
        button(panel, R.string.control_play).performClick();
        assertTrue(status(panel), waitFor(() -> "playing".equals(panel.state.state)));
        assertTrue(waitFor(() -> "ended".equals(panel.state.state)));
        assertEquals("Ended  0:03 / 0:03", status(panel));
    }

    @Test
    public void seekBarVolumeDragAndFullscreen() throws Exception {
        PlayerControlsView panel = preview("clip.mp4", "video/mp4", "clip.mp4");
        assertTrue(status(panel), waitFor(() -> "playing".equals(panel.state.state)));
        AlbumPickerActivity activity = controller.get();

        // Dragging the seek bar's thumb to three quarters seeks there when it is let go.
        SeekBar bar = panel.seekBar;
        assertTrue(bar.getWidth() > 0);
        int y = bar.getHeight() / 2;
        int left = bar.getPaddingLeft();
        int width = bar.getWidth() - left - bar.getPaddingRight();
        touch(bar, MotionEvent.ACTION_DOWN, left + width / 10, y);
        touch(bar, MotionEvent.ACTION_MOVE, left + width * 3 / 4, y);
        long before = panel.state.position;
        touch(bar, MotionEvent.ACTION_UP, left + width * 3 / 4, y);
        Panels.settle();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(before + " -> " + panel.state.position, before < 1000 && panel.state.position >= 2200);

        // A drag down half the video's height halves the volume.
        View overlay = panel.videoContainer.getChildAt(2);
        int h = overlay.getHeight();
        touch(overlay, MotionEvent.ACTION_DOWN, 10, h / 4);
        touch(overlay, MotionEvent.ACTION_MOVE, 10, h * 3 / 4);
        touch(overlay, MotionEvent.ACTION_UP, 10, h * 3 / 4);
        ShadowLooper.idleMainLooper();
        assertEquals("Volume 50%", panel.volumeText.getText().toString());
        assertEquals(0.5f, panel.player.getPlayback().volume, 0.001f);

        // Fullscreen moves the panel over the dialog's window; Back brings it back.
        android.view.ViewParent inDialog = panel.getParent();
        button(panel, R.string.enter_fullscreen).performClick();
        assertEquals(activity.dialog.getWindow().getDecorView(), ((View) panel.getParent()).getParent());
        activity.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(inDialog, panel.getParent());
        assertTrue(activity.dialog.isShowing());
    }

    private static void touch(View view, int action, int x, int y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** Gives the device an AAC decoder that turns each input buffer into output with codec. */
    private static void aacDecoder(ShadowMediaCodec.CodecConfig.Codec codec) {
        MediaFormat aac = new MediaFormat();
        aac.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build()).build());
        ShadowMediaCodec.addDecoder("aac.decoder", new ShadowMediaCodec.CodecConfig(8192, 8192, codec));
    }

    @Test
    public void audioThatFailsToDecodePlaysAsSilentVideo() throws Exception {
        // The device's AAC decoder fails on the clip's audio, and FFmpeg's extension is not there:
        // the player goes on with the video alone.
        Constructor<MediaCodec.CodecException> failure = MediaCodec.CodecException.class
                .getDeclaredConstructor(int.class, int.class, String.class);
        failure.setAccessible(true);
        aacDecoder((in, out) -> {
            try {
                throw failure.newInstance(1, 0, "decoding failed");
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        PlayerControlsView panel = preview("clip.mp4", "video/mp4", "clip.mp4");
        assertTrue(waitFor(() -> ShadowLog.getLogsForTag("RpPlayer").stream()
                .anyMatch(log -> log.msg.equals("Audio decoding failed; continuing video without audio"))));
        long failedAt = panel.state.position;
        assertTrue(status(panel), waitFor(() -> panel.state.position >= failedAt + 1000));
        assertEquals("playing", panel.state.state);
        assertEquals(List.of(), panel.player.getAudioTracks());
    }

    @Test
    public void audioTrackChosenInTheTracksDialog() throws Exception {
        // A device with an AAC decoder (it hands the samples on as they are).
        aacDecoder((in, out) -> out.put(in));
        PlayerControlsView panel = preview("clip.mp4", "video/mp4", "clip.mp4");
        assertTrue(status(panel), waitFor(() -> "playing".equals(panel.state.state) && !panel.player.getAudioTracks().isEmpty()));

        // The dialog lists "auto" and the clip's one audio track; choosing the track selects it.
        button(panel, R.string.audio_tracks).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog tracks = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = tracks.getListView();
        assertEquals(2, rows.getCount());
        assertEquals("Track 1 · AAC · Channels: 1", rows.getAdapter().getItem(1));
        Shadows.shadowOf(tracks).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals("1:0", panel.player.getSelectedAudioTrackId());
        assertFalse(tracks.isShowing());

        // "auto" goes back to the player's own choice.
        button(panel, R.string.audio_tracks).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, again.getListView().getCheckedItemPosition());
        Shadows.shadowOf(again).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertNull(panel.player.getSelectedAudioTrackId());
    }

    @Test
    public void imageShowsForItsDuration() throws Exception {
        PlayerControlsView panel = preview("still.png", "image/png", "still.png");
        assertTrue(status(panel), waitFor(() -> "playing".equals(panel.state.state)));
        ImageView picture = (ImageView) ((ViewGroup) panel.player.getView()).getChildAt(1);
        assertEquals(View.VISIBLE, picture.getVisibility());
        assertNotNull(picture.getDrawable());
        ShadowLooper.idleMainLooper(2600, TimeUnit.MILLISECONDS);
        assertEquals("Playing  0:02 / 1:00", status(panel));

        button(panel, R.string.control_pause).performClick();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("Paused  0:02 / 1:00", status(panel));

        button(panel, R.string.control_play).performClick();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("Ended  1:00 / 1:00", status(panel));
    }

    @Test
    public void missingFileShowsThePlayersError() throws Exception {
        PlayerControlsView panel = preview("gone.mp4", "video/mp4", null);
        assertTrue(status(panel), waitFor(() -> "error".equals(panel.state.state)));
        assertEquals("Playback error  0:00 / 0:00", status(panel));
    }
}
