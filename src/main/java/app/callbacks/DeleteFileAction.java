package app.callbacks;

import com.selvivia.src.FileExchangeActivity;
import com.selvivia.src.R;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Delete button of a file row on the exchange cards. It asks first, showing the file name; only a
 * confirmed answer removes the file from its batch (ExchangeRequestAction).
 */
public final class DeleteFileAction extends Lambda<Unit> implements Function2<ExchangeBatch, ExchangeFile, Unit> {
    public final FileExchangeActivity activity;

    public DeleteFileAction(FileExchangeActivity activity) {
        super(2);
        this.activity = activity;
    }

    @Override
    public final Unit invoke(ExchangeBatch batch, ExchangeFile file) {
        Intrinsics.checkNotNullParameter(batch, "batch");
        Intrinsics.checkNotNullParameter(file, "file");
        // Mask 6 gives the default size and colour.
        activity.showConfirmDialog(R.string.exchange_delete,
                CollectionsKt.listOf(FileExchangeActivity.createTextView(activity, file.name, 0, 0, 6)),
                new ExchangeRequestAction(activity, batch, file));
        return Unit.INSTANCE;
    }
}
