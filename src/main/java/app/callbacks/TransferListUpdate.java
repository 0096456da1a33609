/*
 * Callback that receives newly created MediaItem objects and installs them into MainActivity, but
 * only while its generation token and session id still match the activity's current ones.
 * Otherwise it releases the new items and the file. When applied, it appends to or replaces
 * mediaItems and sourceFiles, then builds either a transfer list or the preview, hides the status
 * view and refreshes the UI. The transfer list has one progress row per item plus cancel and clear
 * buttons. In replace mode the previous items and files are released only after the new ones are
 * in place.
 */
package app.callbacks;

import android.content.res.Resources;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.collections.CollectionsKt;
import ui.icons.TextIcons;
import app.ui.ResourceColors;
import app.transfer2.RippleImageButton;
import app.transfer2.RoundedActionButton;
import app.transfer2.TransferProgressBar;

import com.selvivia.src.MainActivity;
import com.selvivia.src.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

public final class TransferListUpdate extends Lambda implements Function1 {
   /**
    * Compared with the activity's transferGeneration; on a mismatch the result is released instead
    * of shown.
    */
   public final int $token;
   public final MainActivity this$0;
   public final String $sessionId;
   public final File $file;
   /**
    * true adds to the existing items, files and pending transfers; false replaces them and
    * releases the old ones.
    */
   public final boolean $append;
   /**
    * Chooses between building transfer rows and showing the preview.
    */
   public final boolean $showTransfers;

   public TransferListUpdate(int i, MainActivity mainActivity, String str, File file, boolean z, boolean z2) {
      super(1);
      this.$token = i;
      this.this$0 = mainActivity;
      this.$sessionId = str;
      this.$file = file;
      this.$append = z;
      this.$showTransfers = z2;
   }

   @Override // kotlin.jvm.functions.Function1
   public final Object invoke(Object obj) {
      List list = (List) obj;
      Intrinsics.checkNotNullParameter(list, "created");
      // First staleness check: any other current generation rejects this result.
      if (this.$token == this.this$0.transferGeneration) {
         JSONObject jSONObject = this.this$0.lastState;
         // Second staleness check: a null lastState, or one with another sessionId, also rejects
         // the result.
         if (Intrinsics.areEqual(jSONObject != null ? jSONObject.optString("sessionId") : null, this.$sessionId)) {
            MainActivity mainActivity = this.this$0;
            // The previous lists are kept so they can be released after a replace.
            List<MainActivity.MediaItem> previousItems = mainActivity.mediaItems;
            List previousFiles = mainActivity.sourceFiles;
            // Append example: 2 existing items plus 3 created gives 5, old ones first. Without
            // append, the created list is used directly.
            mainActivity.mediaItems = this.$append ? CollectionsKt.plus((java.util.Collection) previousItems, (Iterable) list) : list;
            MainActivity activity = this.this$0;
            List files;
            if (this.$append) {
               List currentFiles = activity.sourceFiles;
               // sourceFiles gains one entry per update, not one per media item.
               files = CollectionsKt.plus((java.util.Collection) currentFiles, (Object) this.$file);
            } else {
               files = CollectionsKt.listOf(this.$file);
            }
            activity.sourceFiles = files;
            if (!this.$append) {
               // pendingTransfers is emptied only on replace; appends keep its entries.
               this.this$0.pendingTransfers.clear();
            }
            boolean showTransfers = this.$showTransfers;
            int visible = 0;
            if (showTransfers) {
               MainActivity owner = this.this$0;
               // Rows are rebuilt from the full mediaItems list, earlier and appended items alike,
               // so the state map, view list and container are cleared first.
               owner.transferStates.clear();
               ArrayList progressViews = owner.progressViews;
               progressViews.clear();
               ViewGroup transferArea = owner.transferArea;
               if (transferArea == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("transferArea");
                  throw null;
               }
               transferArea.removeAllViews();
               // One row per item: label with cancel button, then its progress bar
               for (MainActivity.MediaItem item : owner.mediaItems) {
                  LinearLayout row = new LinearLayout(owner);
                  // Orientation 1 is vertical, so the header sits above the progress bar.
                  row.setOrientation(1);
                  row.setPadding(owner.dimenPx(R.dimen.dp12), owner.dimenPx(R.dimen.dp8),
                        owner.dimenPx(R.dimen.dp12), owner.dimenPx(R.dimen.dp8));
                  TextView label = new TextView(owner);
                  // Unit 0 is TypedValue.COMPLEX_UNIT_PX, which matches the pixel value
                  // getDimension returns.
                  label.setTextSize(0, label.getResources().getDimension(R.dimen.sp16));
                  label.setTextColor(ResourceColors.getColor(owner, R.color.selvivia_text_primary));
                  label.setText(item.media.name + " \u00b7 " + Formatter.formatFileSize(owner, item.media.size) + " \u00b7 "
                        + owner.getString(R.string.file_waiting));
                  ProgressBar bar = new TransferProgressBar(owner);
                  // A max of 1000 lets progress move in steps of 0.1 percent.
                  bar.setMax(1000);
                  LinearLayout header = new LinearLayout(owner);
                  // Gravity 16 is Gravity.CENTER_VERTICAL, so the label and the cancel button line
                  // up vertically.
                  header.setGravity(16);
                  // Zero width with weight 1 gives the label all the space the cancel button
                  // leaves; -2 is WRAP_CONTENT.
                  header.addView(label, new LinearLayout.LayoutParams(0, -2, 1.0F));
                  RippleImageButton cancel = new RippleImageButton(owner);
                  cancel.setImageResource(R.drawable.ic_cancel);
                  int padding = owner.dimenPx(R.dimen.dp6);
                  cancel.setPadding(padding, padding, padding, padding);
                  // Each row's cancel button gets its own ClickAction bound to that item and its
                  // row, with code 1.
                  cancel.setOnClickListener(new ClickAction(owner, item, row, 1));
                  ViewGroup.MarginLayoutParams cancelParams = new LinearLayout.LayoutParams(owner.dimenPx(R.dimen.dp32),
                        owner.dimenPx(R.dimen.dp32));
                  WeakHashMap<TextView, TextIcons.IconLayout> iconLayouts = TextIcons.iconCache;
                  Resources resources = owner.getResources();
                  Intrinsics.checkNotNullExpressionValue(resources, "resources");
                  cancelParams.setMarginStart(resources.getDimensionPixelSize(R.dimen.dp6));
                  Unit unit = Unit.INSTANCE;
                  header.addView(cancel, cancelParams);
                  row.addView(header);
                  // -1 is MATCH_PARENT, so the bar spans the row at a fixed dp12 height.
                  row.addView(bar, new LinearLayout.LayoutParams(-1, owner.dimenPx(R.dimen.dp12)));
                  ViewGroup area = owner.transferArea;
                  if (area == null) {
                     Intrinsics.throwUninitializedPropertyAccessException("transferArea");
                     throw null;
                  }
                  area.addView(row);
                  // Rows are added in mediaItems order, so index i of progressViews pairs the
                  // label and bar of item i.
                  progressViews.add(new Pair(label, bar));
               }
               LinearLayout buttons = new LinearLayout(owner);
               buttons.setPadding(0, owner.dimenPx(R.dimen.dp8), 0, owner.dimenPx(R.dimen.dp8));
               // Children of this container may draw beyond its padding and bounds.
               buttons.setClipToPadding(false);
               buttons.setClipChildren(false);
               View cancelButton = new RoundedActionButton(owner, R.string.file_cancel,
                     Integer.valueOf(R.drawable.ic_cancel), Integer.valueOf(R.drawable.src_gradient_bg), 1);
               // MainActionClickListener code 0 is attached to the cancel button and code 1 to the
               // clear-records button below.
               cancelButton.setOnClickListener(new MainActionClickListener(owner, 0));
               // Each button has zero width and weight 1, so the two split the row equally, with
               // dp8 margins on both sides.
               ViewGroup.MarginLayoutParams cancelButtonParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
               cancelButtonParams.setMarginEnd(owner.dimenPx(R.dimen.dp8));
               cancelButtonParams.setMarginStart(owner.dimenPx(R.dimen.dp8));
               Unit unit = Unit.INSTANCE;
               buttons.addView(cancelButton, cancelButtonParams);
               View clearButton = new RoundedActionButton(owner, R.string.clear_transfer_records,
                     Integer.valueOf(R.drawable.ic_delete), Integer.valueOf(R.drawable.src_gradient_bg), 1);
               clearButton.setOnClickListener(new MainActionClickListener(owner, 1));
               ViewGroup.MarginLayoutParams clearButtonParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
               clearButtonParams.setMarginEnd(owner.dimenPx(R.dimen.dp8));
               clearButtonParams.setMarginStart(owner.dimenPx(R.dimen.dp8));
               buttons.addView(clearButton, clearButtonParams);
               ViewGroup area = owner.transferArea;
               if (area == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("transferArea");
                  throw null;
               }
               area.addView(buttons);
               this.this$0.updateTransferRow(0);
            } else {
               this.this$0.showPreview();
               if (!this.$append) {
                  // Selection resets to the first item only on replace; on append the current
                  // selection is kept.
                  this.this$0.selectPreview(0);
               }
            }
            if (!this.$append) {
               // Old items and files are released only after the new lists are installed; on
               // append they remain in use.
               this.this$0.releaseMedia(previousItems, previousFiles);
            }
            View status = this.this$0.status;
            if (status == null) {
               Intrinsics.throwUninitializedPropertyAccessException("status");
               throw null;
            }
            status.setVisibility(8);
            View previewArea = this.this$0.previewArea;
            if (previewArea == null) {
               Intrinsics.throwUninitializedPropertyAccessException("previewArea");
               throw null;
            }
            // 8 is View.GONE and visible is 0, View.VISIBLE, so the preview shows only when
            // transfers are not shown.
            previewArea.setVisibility(this.$showTransfers ? 8 : visible);
            // Called last, after the new lists and views are in place.
            this.this$0.updateUi(1);
         } else {
            // The session changed, so the created items and this file are released instead of
            // installed.
            this.this$0.releaseMedia(list, CollectionsKt.listOf(this.$file));
         }
      } else {
         // A newer generation exists, so this result is released the same way.
         this.this$0.releaseMedia(list, CollectionsKt.listOf(this.$file));
      }
      return Unit.INSTANCE;
   }
}
