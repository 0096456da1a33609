package app.callbacks;

import com.selvivia.src.FileExchangeActivity;
import com.selvivia.src.R;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Clear button of an exchange card. It asks first; only a confirmed answer removes every batch
 * that the card showed, each as a whole (ExchangeRequestAction with no file).
 */
public final class ClearExchangeAction extends Lambda<Unit> implements Function1<List<ExchangeBatch>, Unit> {
    public final FileExchangeActivity activity;

    public ClearExchangeAction(FileExchangeActivity activity) {
        super(1);
        this.activity = activity;
    }

    @Override
    public final Unit invoke(List<ExchangeBatch> batches) {
        Intrinsics.checkNotNullParameter(batches, "batches");
        // A copy, because removing a batch changes the session's list the card was built from.
        final List<ExchangeBatch> cleared = new ArrayList<>(batches);
        final class ClearConfirmed extends Lambda<Unit> implements Function1<Boolean, Unit> {
            ClearConfirmed() { super(1); }

            @Override
            public final Unit invoke(Boolean confirmed) {
                for (ExchangeBatch batch : cleared) {
                    new ExchangeRequestAction(activity, batch, null).invoke(confirmed);
                }
                return Unit.INSTANCE;
            }
        }
        activity.showConfirmDialog(R.string.exchange_clear, CollectionsKt.emptyList(), new ClearConfirmed());
        return Unit.INSTANCE;
    }
}
