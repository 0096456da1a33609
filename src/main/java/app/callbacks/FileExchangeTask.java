/*
 * The mode sets which step runs. Mode 0 works off the UI thread: it imports the uris using the
 * launching intent's MIME type, then posts a mode 3 task to the UI thread carrying the imported
 * list, or null on any failure. Mode 1 and every mode from 3 up take the same UI-side path. If the
 * activity is still alive they clear busy, then either show a failure toast and refresh the board
 * for null, or add the shared files. Mode 2 deletes the local copies of files flagged as text.
 */
package app.callbacks;

import kotlin.Result.Failure;
import kotlin.jvm.internal.Intrinsics;
import app.async.AppUtils;
import com.selvivia.src.FileExchangeActivity;
import com.selvivia.src.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Runs one of several file exchange callbacks, chosen by mode. */
public final class FileExchangeTask implements Runnable {
    public final int mode;
    public final List files;
    public final FileExchangeActivity activity;

    public FileExchangeTask(FileExchangeActivity fileExchangeActivity, List list, int mode) {
        this.mode = mode;
        this.activity = fileExchangeActivity;
        this.files = list;
    }

    public FileExchangeTask(FileExchangeActivity fileExchangeActivity, List list) {
        // The two-argument constructor always selects mode 2, the text-file cleanup.
        this.mode = 2;
        this.files = list;
        this.activity = fileExchangeActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Object result;
        ArrayList arrayList;
        switch (this.mode) {
            case 0:
                FileExchangeActivity fileExchangeActivity = this.activity;
                List list = this.files;
                Intrinsics.checkNotNullParameter(fileExchangeActivity, "this$0");
                Intrinsics.checkNotNullParameter(list, "$uris");
                try {
                    // Any throwable from the import becomes a Failure here instead of escaping the
                    // background thread.
                    result = AppUtils.importUris(fileExchangeActivity, list, fileExchangeActivity.getIntent().getType());
                } catch (Throwable error) {
                    result = new Failure(error);
                }
                // A Failure maps to null, which the UI-side path treats as "operation failed".
                fileExchangeActivity.runOnUiThread(new FileExchangeTask(fileExchangeActivity, (List) (result instanceof Failure ? null : result), 3));
                return;
            case 1:
                FileExchangeActivity fileExchangeActivity2 = this.activity;
                List list2 = this.files;
                Intrinsics.checkNotNullParameter(fileExchangeActivity2, "this$0");
                // A destroyed activity gets no UI updates, and busy is left as it was.
                if (fileExchangeActivity2.destroyed) {
                    return;
                }
                fileExchangeActivity2.busy = false;
                // null means the import failed; an empty list still counts as success and is
                // passed on to addSharedFiles.
                if (list2 == null) {
                    fileExchangeActivity2.showToast(R.string.operation_failed);
                    fileExchangeActivity2.refreshBoard();
                    return;
                }
                fileExchangeActivity2.addSharedFiles(list2);
                return;
            case 2:
                List list3 = this.files;
                FileExchangeActivity fileExchangeActivity3 = this.activity;
                Intrinsics.checkNotNullParameter(list3, "$files");
                Intrinsics.checkNotNullParameter(fileExchangeActivity3, "this$0");
                // The first pass keeps only entries whose text flag is set, and the second deletes
                // them; for [a text, b not, c text], a and c are deleted and b is kept.
                ArrayList collected = new ArrayList();
                Iterator it = list3.iterator();
                while (true) {
                    arrayList = collected;
                    if (!it.hasNext()) {
                        break;
                    }
                    Object next = it.next();
                    if (((ExchangeFile) next).text) {
                        arrayList.add(next);
                    }
                    collected = arrayList;
                }
                Iterator it2 = arrayList.iterator();
                while (it2.hasNext()) {
                    ExchangeFiles.INSTANCE.getClass();
                    ExchangeFiles.deleteLocalFile(fileExchangeActivity3, (ExchangeFile) it2.next());
                }
                return;
            default:
                FileExchangeActivity fileExchangeActivity4 = this.activity;
                List list4 = this.files;
                Intrinsics.checkNotNullParameter(fileExchangeActivity4, "this$0");
                if (fileExchangeActivity4.destroyed) {
                    return;
                }
                // busy is cleared before the result is checked, so both success and failure
                // unblock the screen.
                fileExchangeActivity4.busy = false;
                if (list4 == null) {
                    fileExchangeActivity4.showToast(R.string.operation_failed);
                    fileExchangeActivity4.refreshBoard();
                    return;
                }
                fileExchangeActivity4.addSharedFiles(list4);
                return;
        }
    }
}
