/*
 * STAND-IN for ExoPlayer's FFmpeg extension (com.google.android.exoplayer2:extension-ffmpeg), which is
 * not served by any repository: it must be built locally with the NDK. Only the members the app calls
 * are here. The native library is never available, so the player takes its "no FFmpeg" path.
 */
package com.google.android.exoplayer2.ext.ffmpeg;

/** Configures and queries the (absent) native FFmpeg library. */
public final class FfmpegLibrary {

    private FfmpegLibrary() {}

    /** Returns whether the native library is loaded: never, in this stand-in. */
    public static boolean isAvailable() {
        return false;
    }

    /** Returns whether the library can decode the given sample MIME type; false when it is not available. */
    public static boolean supportsFormat(String mimeType) {
        return isAvailable();
    }
}
