/*
 * Runnable that looks up a Playable's MIME type from its server. It then posts an ActionRunnable
 * carrying the type, the item, its index and its data source factory to the owning
 * ExoMediaPlayer's main handler. run blocks on network I/O for up to the connect and read
 * timeouts.
 */
package app.media;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class PrepareTask implements Runnable {
    public PrepareTask(Playable playable, ExoMediaPlayer exoMediaPlayer, int i, DataSource.Factory dataSource) {
        this.item = playable;
        this.owner = exoMediaPlayer;
        this.index = i;
        this.factory = dataSource;
    }

    @Override
    public final void run() {
        int index = this.index;
        Playable item = this.item;
        Intrinsics.checkNotNullParameter(item, "$item");
        ExoMediaPlayer owner = this.owner;
        Intrinsics.checkNotNullParameter(owner, "this$0");
        DataSource.Factory factory = this.factory;
        Intrinsics.checkNotNullParameter(factory, "$factory");
        String result;
        // Any failure, including a non-2xx status or a missing Content-Type, falls back to the
        // MIME type already stored on the item.
        try {
            result = resolveMimeType(item.url);
        } catch (Exception unused) {
            result = item.mime;
        }
        // Posting moves the player update onto the main handler's looper rather than running it on
        // this thread.
        owner.mainHandler.post(new ActionRunnable(owner, index, result, item, factory, 0));
    }

    /**
     * Asks the server for the URL's type with a HEAD request and returns the Content-Type without
     * its parameters, so "application/x-mpegURL; charset=UTF-8" gives "application/x-mpegurl".
     * Throws when the request fails or the server names no type.
     */
    public static String resolveMimeType(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("HEAD");
            // Allows 10 s to connect and 15 s per read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            if (code < 200 || code >= 300 || type == null) {
                throw new IOException("No media type for " + code);
            }
            return type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        } finally {
            // The connection is disconnected on every path, including when an exception is thrown.
            connection.disconnect();
        }
    }

    public final Playable item;
    public final ExoMediaPlayer owner;
    public final int index;
    public final DataSource.Factory factory;
}
