package app.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import app.callbacks.ToggleClickListener;
import com.selvivia.src.MainActivity;
import com.selvivia.src.PendingShareActivity;
import com.selvivia.src.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Sharing into the app: the share screen's cards, and its Cast handing the files to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ShareTargetTest {
    private Intent share;
    private Uri sea;
    private Uri sky;
    private MainActivity main;

    @Before
    public void twoImages() throws Exception {
        MediaFiles.install();
        File folder = Files.createTempDirectory("shared").toFile();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        sea = MediaFiles.add(images, 41, folder, "sea.jpg", "image/jpeg", 4000, "b1", "Camera");
        sky = MediaFiles.add(images, 42, folder, "sky.png", "image/png", 6000, "b1", "Camera");
        share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(sea, sky)));
    }

    private PendingShareActivity open() throws Exception {
        // Android hands the share to the activity the manifest names for it.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(share, 0);
        assertEquals(PendingShareActivity.class.getName(), target.activityInfo.name);
        PendingShareActivity pending = Robolectric.buildActivity(PendingShareActivity.class, share).setup().get();
        if (!pending.isFinishing()) pending.executor.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
        return pending;
    }

    private static boolean shows(View root, String text) {
        return CastMediaTest.find(root, view -> view instanceof TextView
                && ((TextView) view).getText().toString().startsWith(text)) != null;
    }

    @Test
    public void twoSharedImagesAreShownAndCastHandsThemToMainActivity() throws Exception {
        main = CastMediaTest.connected();
        PendingShareActivity pending = open();

        // One card for what goes out, summing up both files; opened, it lists each one.
        assertEquals(1, pending.cards.getChildCount());
        View card = pending.cards.getChildAt(0);
        assertTrue(shows(card, pending.getString(R.string.exchange_sent_batch, 0, 2, Formatter.formatFileSize(pending, 10000))));
        CastMediaTest.clickable(card, listener -> listener instanceof ToggleClickListener).performClick();
        card = pending.cards.getChildAt(0);
        assertTrue(shows(card, "sea.jpg\n" + Formatter.formatFileSize(pending, 4000) + " \u00b7 image/jpeg"));
        assertTrue(shows(card, "sky.png\n" + Formatter.formatFileSize(pending, 6000) + " \u00b7 image/png"));

        CastMediaTest.clickable(pending.getWindow().getDecorView(), listener -> listener instanceof ShareActionListener
                && ((ShareActionListener) listener).messageId == R.string.pending_cast).performClick();
        Intent back = shadowOf(pending).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(pending.isFinishing());

        // MainActivity casts them: both registered and listed, the first loaded on the device.
        CastMediaTest.waitFor(main, () -> CastMediaTest.sent(main, "LOAD").size() == 1);
        assertEquals(2, main.mediaItems.size());
        assertEquals("sea.jpg", main.mediaItems.get(0).media.name);
        assertEquals("sky.png", main.mediaItems.get(1).media.name);
        assertEquals(main.mediaItems.get(0).id, CastMediaTest.sent(main, "LOAD").get(0).getString("mediaId"));
        assertTrue(CastMediaTest.registered(main, main.mediaItems.get(1).id));
    }

    @Test
    public void withoutALiveMainActivityTheShareGoesThroughIt() throws Exception {
        MainActivity.instanceRef = new WeakReference<>(null);
        PendingShareActivity pending = open();
        Intent forward = shadowOf(pending).getNextStartedActivity();
        assertTrue(pending.isFinishing());
        assertEquals("com.selvivia.src.OPEN_PENDING", forward.getAction());
        assertEquals("image/*", forward.getType());

        // MainActivity, started with it, opens the share screen again with the same files.
        MainActivity started = Robolectric.buildActivity(MainActivity.class, forward).setup().get();
        Intent again = shadowOf(started).getNextStartedActivity();
        assertNotNull(again);
        assertEquals(PendingShareActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, again.getAction());
        assertEquals(Arrays.asList(sea, sky), again.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }
}
