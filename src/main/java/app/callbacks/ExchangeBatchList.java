/*
 * Rebuilds a view tree of file-exchange batches inside a container, with at most one card for
 * batches whose incoming flag is false and one for those where it is true. render clears the
 * container and the rows and summaries maps. It then adds a card for each non-empty group, with a
 * header and a clear button. Only for directions marked expanded in cardExpanded does it also add
 * a label, a delete button and a progress bar per file. The maps and the batch list are the
 * caller's own objects, held without copying, and user actions leave through onClearBatch and
 * onDeleteRow.
 */
package app.callbacks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvivia.src.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Pair;
import kotlin.Unit;
import app.pairing.ActionClickListener;
import app.transfer2.RippleButton;
import app.transfer2.RippleImageButton;
import app.transfer2.StyledTextView;
import app.transfer2.TransferProgressBar;
import kotlin.collections.CollectionsKt;
import ui.icons.TextIcons;

public final class ExchangeBatchList {

    public final Context context;

    public final LinearLayout container;

    public final List<ExchangeBatch> batches;

    /**
     * Holds the expanded state per direction, keyed by the incoming flag. A missing key counts as
     * collapsed, because only an explicit TRUE expands a card.
     */
    public final Map<Boolean, Boolean> cardExpanded;

    /**
     * render fills this with each shown file's label and progress bar, keyed as the batch's
     * exchangeId, a colon, then the file's id.
     */
    public final Map<String, Pair<TextView, TransferProgressBar>> rows;

    /**
     * render fills this with each card's title view, keyed by the incoming flag.
     */
    public final Map<Boolean, TextView> summaries;

    public final Function0<Unit> onClearRequest;

    public final Function1<List<ExchangeBatch>, Unit> onClearBatch;

    public final Function2<ExchangeBatch, ExchangeFile, Unit> onDeleteRow;

    public final void render() {
        // Clearing both maps first keeps them from pointing at views from an earlier render. With
        // an empty batch list, the container and both maps are left empty.
        container.removeAllViews();
        rows.clear();
        summaries.clear();
        if (batches.isEmpty()) {
            return;
        }
        // Groups are visited false first, then true, so the card for non-incoming batches is
        // always added above the incoming card.
        final Boolean[] boolArr = new Boolean[]{Boolean.FALSE, Boolean.TRUE};
        for (final boolean z : CollectionsKt.listOf(boolArr)) {
            // Collects this direction's batches in their order within batches. ClearAction
            // captures this list, so a clear click passes only this card's batches.
            final ArrayList incoming = new ArrayList();
            for (final Object item : batches) {
                if (((ExchangeBatch)item).incoming == z) {
                    incoming.add(item);
                }
            }
            if (!incoming.isEmpty()) {
                final LinearLayout card = new LinearLayout(this.context);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setPadding(this.dimenToPx(R.dimen.dp16), this.dimenToPx(R.dimen.dp16), this.dimenToPx(R.dimen.dp16), this.dimenToPx(R.dimen.dp16));
                card.setTag(z ? "exchange_received_card" : "exchange_card");
                card.setBackground(new GradientDrawable(){

                    {
                    this.setColor(card.getResources().getColor(R.color.selvivia_white));
                    this.setCornerRadius(card.getResources().getDimension(R.dimen.dp12));
                    }
                });
                card.setElevation(card.getResources().getDimension(R.dimen.dp4));
                final LinearLayout header = new LinearLayout(this.context);
                header.setGravity(Gravity.CENTER_VERTICAL);
                header.setMinimumHeight(this.dimenToPx(R.dimen.dp48));
                header.setFocusable(true);
                // The header's tag holds the string resource for its next action: collapse when
                // the card is expanded, expand otherwise. This matches the arrow icon chosen
                // below.
                header.setTag(Intrinsics.areEqual(this.cardExpanded.get(z), Boolean.TRUE) ? R.string.collapse_section : R.string.expand_section);
                header.setOnClickListener(new ToggleClickListener(this, z));
                final TextView title = new TextView(this.context);
                // The title starts empty; summaries keeps a handle to it under the incoming flag,
                // so code holding that map can set the text without a rebuild.
                title.setText("");
                title.setTextColor(title.getResources().getColor(R.color.selvivia_text_primary));
                title.setTextSize(0, title.getResources().getDimension(R.dimen.sp16));
                title.setPadding(0, this.dimenToPx(R.dimen.dp6), 0, this.dimenToPx(R.dimen.dp6));
                summaries.put(z, title);
                // A width of 0 with weight 1 lets the title take all the header space left after
                // the arrow.
                header.addView(title, new LinearLayout.LayoutParams(0, -2, 1.0f));
                final ImageView arrow = new ImageView(this.context);
                arrow.setImageResource(Intrinsics.areEqual(this.cardExpanded.get(z), Boolean.TRUE) ? R.drawable.ic_up : R.drawable.ic_down);
                header.addView(arrow, new LinearLayout.LayoutParams(this.dimenToPx(R.dimen.dp24), this.dimenToPx(R.dimen.dp24)));
                card.addView(header);
                // Clears every batch shown on this card
                final class ClearAction extends Lambda implements Function0 {
                    ClearAction() {
                        super(0);
                    }

                    @Override
                    public final Object invoke() {
                        onClearBatch.invoke(incoming);
                        return Unit.INSTANCE;
                    }
                }
                final ClearAction clearAction = new ClearAction();
                final RippleButton clearButton = new RippleButton(this.context);
                clearButton.setText(R.string.exchange_clear);
                clearButton.setOnClickListener(new ActionClickListener(2, clearAction));
                final LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(-2, -2);
                clearParams.gravity = Gravity.END;
                card.addView(clearButton, clearParams);
                // File rows exist only for an expanded card, so rows holds entries only for files
                // in expanded directions. A collapsed card shows just its header and clear button.
                if (Intrinsics.areEqual(this.cardExpanded.get(z), Boolean.TRUE)) {
                    for (final ExchangeBatch batch : (ArrayList<ExchangeBatch>) incoming) {
                        for (final ExchangeFile file : batch.files) {
                            final LinearLayout row = new LinearLayout(this.context);
                            row.setGravity(Gravity.CENTER_VERTICAL);
                            final StyledTextView label = new StyledTextView(this.context, 0, R.dimen.dp10, 246);
                            label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                            label.setMaxLines(4);
                            label.setTextSize(0, label.getResources().getDimension(R.dimen.sp14));
                            row.addView(label, new LinearLayout.LayoutParams(0, -2, 1.0f));
                            final int padding = this.dimenToPx(R.dimen.dp6);
                            // Removes this file from its batch
                            final class DeleteAction extends Lambda implements Function0 {
                                DeleteAction() {
                                    super(0);
                                }

                                @Override
                                public final Object invoke() {
                                    onDeleteRow.invoke(batch, file);
                                    return Unit.INSTANCE;
                                }
                            }
                            final DeleteAction deleteAction = new DeleteAction();
                            final RippleImageButton deleteButton = new RippleImageButton(this.context);
                            deleteButton.setImageResource(R.drawable.ic_cancel);
                            deleteButton.setTag(R.string.exchange_delete);
                            deleteButton.setPadding(padding, padding, padding, padding);
                            deleteButton.setOnClickListener(new ActionClickListener(1, deleteAction));
                            row.addView(deleteButton, new LinearLayout.LayoutParams(this.dimenToPx(R.dimen.dp32), this.dimenToPx(R.dimen.dp32)));
                            card.addView(row);
                            final TransferProgressBar bar = new TransferProgressBar(this.context);
                            // Progress on this bar uses a 0 to 1000 scale, so halfway is 500.
                            bar.setMax(1000);
                            card.addView(bar, new LinearLayout.LayoutParams(-1, this.dimenToPx(R.dimen.dp10)));
                            // If a file id repeats within one batch, both rows share a key. The
                            // later row replaces the earlier one in rows, while both stay on
                            // screen.
                            rows.put(batch.exchangeId + ":" + file.id, new Pair<>(label, bar));
                        }
                    }
                }
                // A width of -1 fills the container and a height of -2 wraps the card's contents.
                final LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
                cardParams.setMargins(this.dimenToPx(R.dimen.dp6), this.dimenToPx(R.dimen.dp8), this.dimenToPx(R.dimen.dp6), this.dimenToPx(R.dimen.dp8));
                container.addView(card, cardParams);
            }
        }
    }

    /**
     * Stores the given maps and list as they are. The caller therefore sees every change render
     * makes to rows and summaries, and edits to batches or cardExpanded take effect on the next
     * render.
     */
    public ExchangeBatchList(Context context, LinearLayout container, List list, LinkedHashMap linkedHashMap, LinkedHashMap linkedHashMap2, LinkedHashMap linkedHashMap3, Function0 onClearRequest, Function1 onClearBatch, Function2 function2) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(list, "batches");
        Intrinsics.checkNotNullParameter(linkedHashMap, "cardExpanded");
        Intrinsics.checkNotNullParameter(linkedHashMap2, "rows");
        Intrinsics.checkNotNullParameter(linkedHashMap3, "summaries");
        this.context = context;
        this.container = container;
        this.batches = list;
        this.cardExpanded = linkedHashMap;
        this.rows = linkedHashMap2;
        this.summaries = linkedHashMap3;
        this.onClearRequest = onClearRequest;
        this.onClearBatch = onClearBatch;
        this.onDeleteRow = function2;
    }

    /**
     * Converts a dimension resource to whole pixels for the current display with
     * getDimensionPixelSize. That call rounds the size and gives at least one pixel for any
     * non-zero size.
     */
    public final int dimenToPx(int n) {
        final WeakHashMap<TextView, TextIcons.IconLayout> tracked = TextIcons.iconCache;
        final Resources resources = this.context.getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "resources");
        return resources.getDimensionPixelSize(n);
    }
}
