package com.selvivia.src;

import android.net.Uri;
import android.os.Bundle;

import java.lang.ref.WeakReference;

import app.pairing.HostFragment;

/**
 * The sending side's host screen ("src"): the devices list, the Cast tab and the settings.
 * instanceRef lets other screens reach the live instance.
 */
public class MainActivity extends HostFragment {
    public static WeakReference<MainActivity> instanceRef = new WeakReference<>(null);

    @Override
    public String getRole() {
        return "src";
    }

    @Override
    public int getTitleResId() {
        return R.string.app_display_name;
    }

    @Override
    public int getLogoResId() {
        return R.drawable.ic_cast;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        instanceRef = new WeakReference<>(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void addRoleSection() {
    }

    /** A file or text imported for casting, and its id once registered with the core. */
    public static final class ImportedMedia {
        public final Uri uri;
        public final String mime;
        public final String name;
        public final String registeredId;
        public final String date;
        public final long size;
        public final boolean text;

        public ImportedMedia(Uri uri, String mime, String name, String registeredId, String date, long size) {
            this(uri, mime, name, registeredId, date, size, false);
        }

        public ImportedMedia(Uri uri, String mime, String name, String registeredId, String date, long size, boolean text) {
            this.uri = uri;
            this.mime = mime;
            this.name = name;
            this.registeredId = registeredId;
            this.date = date;
            this.size = size;
            this.text = text;
        }
    }

    /** An imported item in the cast list: its core media id and, once granted, its HTTPS link. */
    public static final class MediaItem {
        public final ImportedMedia media;
        public final String id;
        public final String url;

        public MediaItem(ImportedMedia media, String id, String url) {
            this.media = media;
            this.id = id;
            this.url = url;
        }
    }

    /** Reading a picked item needs a permission; requiresOriginal asks for the unredacted file. */
    public static final class PermissionException extends Exception {
        public final boolean requiresOriginal;

        public PermissionException(boolean requiresOriginal) {
            this.requiresOriginal = requiresOriginal;
        }
    }

    @Override
    public void onDestroy() {
        if (instanceRef.get() == this) instanceRef.clear();
        super.onDestroy();
    }
}
