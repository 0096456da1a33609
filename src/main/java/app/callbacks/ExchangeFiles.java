/*
 * Creates and removes text entries that are stored as files in a private "file-exchange-text"
 * folder under the app's files directory. createTextEntry writes the text to a new file and
 * returns an ExchangeFile that points at it by file URI and is named with a timestamp.
 * deleteLocalFile removes such a file and leaves every other entry alone.
 */
package app.callbacks;

import android.content.Context;
import android.net.Uri;

import com.selvivia.src.FileExchangeActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.text.StringsKt;
import selvivia.common.AppHelpers;

public final class ExchangeFiles {

    public static final ExchangeFiles INSTANCE;

    public static ExchangeFile createTextEntry(FileExchangeActivity context, String text) {
        // Blank or whitespace-only text is rejected with IllegalArgumentException before anything
        // touches the disk.
        if (!(!StringsKt.isBlank(text))) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        final File file = new File(context.getFilesDir(), "file-exchange-text");
        boolean ok = true;
        if (!((file.isDirectory() || file.mkdirs()))) {
            ok = false;
        }
        if (!(ok)) {
            throw new IllegalStateException("Check failed.".toString());
        }
        final File file2 = new File(file, UUID.randomUUID().toString() + ".txt");
        try {
            AppHelpers.writeTextFile(file2, text);
            final String string = Uri.fromFile(file2).toString();
            Intrinsics.checkNotNullExpressionValue(string, "fromFile(file).toString()");
            final String timestampName = timestampName();
            final long length = file2.length();
            // Mask 97 gives a random id and the state "pending" while keeping the text flag true.
            // The size is the byte length of the written file.
            final ExchangeFile exchangeFile = new ExchangeFile(null, string, timestampName, "text/plain", length, null, true, 97);
            return exchangeFile;
        }
        catch (Exception th) {
            // If the write or the URI step fails, the partly written file is deleted before the
            // exception is rethrown.
            file2.delete();
            throw th;
        }
    }

    public static void deleteLocalFile(Context context, ExchangeFile entry) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(entry, "entry");
        final Uri parse = Uri.parse(entry.uri);
        if (entry.text && Intrinsics.areEqual(parse.getScheme(), "file")) {
            try {
                final String path = parse.getPath();

                if (path != null) {
                    // Canonical paths resolve ".." parts and symbolic links, so the parent check
                    // below compares real locations. Only files directly in the folder qualify,
                    // not files in its subfolders.
                    final File canonicalFile = new File(path).getCanonicalFile();
                    final File parentFile = canonicalFile.getParentFile();
                    final File file = new File(context.getFilesDir(), "file-exchange-text");
                    // Only files inside the private text folder are deleted
                    if (Intrinsics.areEqual(parentFile, file.getCanonicalFile())) {
                        canonicalFile.delete();
                    }

                    Unit unit = Unit.INSTANCE;
                    return;
                }
                // A URI without a path throws here and lands in the catch below. That catch
                // swallows every Throwable, so deletion failures are silent.
                throw new IllegalStateException("Required value was null.".toString());
            }
            catch (Throwable t) {
            }
        }
    }

    public static String timestampName() {
        // Locale.ROOT keeps the digits and separators of the name independent of the device
        // locale.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ROOT).format(new Date()) + ".txt";
    }

    static {
        INSTANCE = new ExchangeFiles();
    }
}
