package com.selvivia.src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import app.pairing.CastMediaTest;
import app.pairing.MediaFiles;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The album picker over the media store: albums, the selection and its limit, the result. */
@RunWith(RobolectricTestRunner.class)
public class AlbumPickerTest {
    private static final String[] MEDIA = {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};

    @Before
    public void fillTheMediaStore() throws Exception {
        MediaFiles.install();
        File folder = Files.createTempDirectory("media").toFile();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        for (int i = 1; i <= 20; i++) MediaFiles.add(images, i, folder, "IMG_" + i + ".jpg", "image/jpeg", 10, "b1", "Camera");
        for (int i = 21; i <= 29; i++) MediaFiles.add(images, i, folder, "shot_" + i + ".png", "image/png", 10, "b2", "Screenshots");
        // A name whose type can't be cast is left out.
        MediaFiles.add(images, 30, folder, "notes.txt", "image/png", 10, "b2", "Screenshots");
        Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        for (int i = 31; i <= 32; i++) MediaFiles.add(videos, i, folder, "VID_" + i + ".mp4", "video/mp4", 10, "b1", "Camera");
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static List<String> labels(SpinnerAdapter adapter) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) labels.add(String.valueOf(adapter.getItem(i)));
        return labels;
    }

    @Test
    public void listsTheMediaByAlbumSelectsUpToTheLimitAndReturnsTheChoice() throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(MEDIA);
        AlbumPickerActivity picker = Robolectric.buildActivity(AlbumPickerActivity.class, new Intent()).setup().get();
        waitFor(() -> picker.albumChoice.getAdapter() != null && picker.albumChoice.getAdapter().getCount() == 3);

        // Albums by name with their counts, "all" last; the first album is shown, newest first.
        assertEquals(List.of("Camera (22)", "Screenshots (9)", picker.getString(R.string.album_all) + " (31)"),
                labels(picker.albumChoice.getAdapter()));
        assertEquals(22, picker.albumItems.size());
        assertEquals("VID_32.mp4", picker.albumItems.get(0).name);
        picker.albumChoice.setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals(31, picker.albumItems.size());
        // The type filter: videos only, then everything again.
        Spinner types = (Spinner) CastMediaTest.find(picker.getWindow().getDecorView(),
                view -> view instanceof Spinner && view != picker.albumChoice);
        types.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("VID_32.mp4", "VID_31.mp4"), List.of(picker.albumItems.get(0).name, picker.albumItems.get(1).name));
        assertEquals(2, picker.albumItems.size());
        types.setSelection(0);
        ShadowLooper.idleMainLooper();
        assertEquals(31, picker.albumItems.size());

        // Taps select in order up to 28; the 29th only tells the limit; a second tap deselects.
        for (int i = 0; i < 29; i++) picker.adapter.getView(i, null, picker.grid).performClick();
        assertEquals(28, picker.selected.size());
        assertFalse(picker.selected.containsKey(picker.albumItems.get(28).uri));
        assertEquals(picker.getString(R.string.album_limit, "28"), ShadowToast.getTextOfLatestToast());
        assertEquals(picker.getString(R.string.album_done, "28", "28"), picker.done.getText().toString());
        picker.adapter.getView(0, null, picker.grid).performClick();
        assertEquals(27, picker.selected.size());

        picker.done.performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        List<String> uris = result.getStringArrayListExtra("uris");
        List<String> mimes = result.getStringArrayListExtra("mimes");
        assertEquals(27, uris.size());
        for (int i = 0; i < 27; i++) {
            AlbumPickerActivity.Entry entry = picker.albumItems.get(i + 1);
            assertEquals(entry.uri, uris.get(i));
            assertEquals(entry.mime, mimes.get(i));
        }
        assertEquals("video/mp4", mimes.get(0));
        assertEquals("image/png", mimes.get(2));
    }

    @Test
    public void withoutThePermissionItAsksAndThenTellsWhyNothingIsListed() throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(MEDIA);
        AlbumPickerActivity picker = Robolectric.buildActivity(AlbumPickerActivity.class, new Intent()).setup().get();
        assertEquals(10, shadowOf(picker).getLastRequestedPermission().requestCode);
        picker.onRequestPermissionsResult(10, MEDIA, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        waitFor(() -> picker.getString(R.string.album_permission).equals(picker.empty.getText().toString()));
        assertTrue(picker.albumItems.isEmpty());
        assertFalse(picker.done.isEnabled());
    }
}
