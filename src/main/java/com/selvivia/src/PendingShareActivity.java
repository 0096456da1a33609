/*
 * Screen for files shared into the app that works only while the main activity is alive; otherwise
 * it forwards the shared URIs to MainActivity and finishes. onCreate builds the whole view tree in
 * code, registers renderDevices as the main activity's refresh callback, and loads the URIs on a
 * single background thread. The selection batch and the expansion map are shared by renderCards,
 * its remove and clear callbacks, and the save-state path. The device overlay is opened and closed
 * through setDeviceListExpanded.
 */
package com.selvivia.src;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import app.callbacks.ExchangeBatch;
import app.callbacks.ExchangeBatchList;
import app.callbacks.ExchangeFile;
import app.callbacks.PendingShareClickListener;

import selvivia.common.AppHelpers;

import ui.icons.TextIcons;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.locale.BaseLocaleActivity;

import app.pairing.HostFragment;
import app.pairing.ShareActionListener;

import app.async.TaskRunnable2;

import app.transfer2.RippleImageButton;
import app.transfer2.RoundedActionButton;
import app.transfer2.TransferProgressBar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PendingShareActivity extends BaseLocaleActivity {

   public static final int defaultIndex;

   /**
    * The view fields start null and are set in onCreate; any method that reads one earlier throws
    * UninitializedPropertyAccessException.
    */
   public TextView title;
   public LinearLayout devices;
   public LinearLayout cards;
   public FrameLayout deviceOverlay;
   public RippleImageButton deviceToggle;
   /**
    * Set only when the shared MainActivity is alive and not finishing, and cleared in onDestroy.
    */
   public MainActivity mainActivity;

   /**
    * Holds the connected name seen on the previous renderDevices call, so that call can detect the
    * moment a connection appears.
    */
   public String connectedName;
   /**
    * When true, onSaveInstanceState stores the selected URIs, so a recreated activity reloads them
    * instead of the URIs in the intent.
    */
   public boolean restoreSelection;
   /**
    * Set to true in onDestroy and never reset.
    */
   public boolean destroyed;

   /**
    * A single thread runs tasks one at a time in submission order, and onDestroy stops it with
    * shutdownNow.
    */
   public final ExecutorService executor = Executors.newSingleThreadExecutor();
   /**
    * All selected files as one batch. The card callbacks change its files list, and renderCards
    * and onSaveInstanceState read it.
    */
   public final ExchangeBatch selection = new ExchangeBatch(false, null, null, 0, 31);
   /**
    * Starts as the single entry false mapped to false; onSaveInstanceState reads the value under
    * false as the expanded flag.
    */
   public final LinkedHashMap<Boolean, Boolean> expandedStates;

   static {
      defaultIndex = 0;
   }

   public PendingShareActivity() {
      Pair[] entries = new Pair[1];
      Boolean collapsed = Boolean.FALSE;
      entries[0] = new Pair<>(collapsed, collapsed);
      // mapCapacity(1) sizes the table so the one entry fits without a resize.
      LinkedHashMap map = new LinkedHashMap<>(MapsKt.mapCapacity(1));
      Pair entry = entries[0];
      map.put(entry.getFirst(), entry.getSecond());
      expandedStates = map;
   }

   public final int dimenPixels(int resId) {
      WeakHashMap<TextView, TextIcons.IconLayout> iconCache = TextIcons.iconCache;
      Resources resources = getResources();
      Intrinsics.checkNotNullExpressionValue(resources, "resources");
      return resources.getDimensionPixelSize(resId);
   }

   /**
    * Rebuilds the selection card inside cards, then fills in the footer summary and each file row;
    * this throws if it runs before onCreate has set cards.
    */
   public final void renderCards() {
      String key;
      // ExchangeBatchList fills both maps. keyToView maps "exchangeId:fileId" to a row's name view
      // and progress bar, and batchViews maps a batch key to its footer text view.
      LinkedHashMap keyToView = new LinkedHashMap<>();
      LinkedHashMap batchViews = new LinkedHashMap<>();
      LinearLayout container = this.cards;
      if (container == null) {
         Intrinsics.throwUninitializedPropertyAccessException("cards");
         throw null;
      }
      ExchangeBatch batch = selection;
      // When the selection is empty, no batch is rendered at all, instead of an empty card.
      List batchList = batch.files.isEmpty() ? EmptyList.INSTANCE : CollectionsKt.listOf(batch);
      // Lets the list ask for a full redraw, which calls back into this method.
      PendingShareActivity$RenderCards rerender = new PendingShareActivity$RenderCards(this);

      // Empties the selection and redraws the cards
      final class ClearFilesCallback extends Lambda implements Function1 {
         public ClearFilesCallback() {
            super(1);
         }

         @Override
         public final Object invoke(Object value) {
            Intrinsics.checkNotNullParameter((List) value, "it");
            // Clears the batch's own files list and redraws from scratch; the list argument is
            // only null-checked.
            selection.files.clear();
            PendingShareActivity.this.renderCards();
            return Unit.INSTANCE;
         }
      }

      // Drops a single file from the selection and redraws the cards
      final class RemoveFileCallback extends Lambda implements Function2 {
         public RemoveFileCallback() {
            super(2);
         }

         @Override
         public final Object invoke(Object batchValue, Object fileValue) {
            ExchangeBatch removedFrom = (ExchangeBatch) batchValue;
            ExchangeFile file = (ExchangeFile) fileValue;
            Intrinsics.checkNotNullParameter(removedFrom, "<anonymous parameter 0>");
            Intrinsics.checkNotNullParameter(file, "file");
            // remove matches by ExchangeFile equality; when no element matches, the list is
            // unchanged but the cards are still redrawn.
            selection.files.remove(file);
            PendingShareActivity.this.renderCards();
            return Unit.INSTANCE;
         }
      }

      // render has to run before the lookups below, because it is what fills keyToView and
      // batchViews.
      new ExchangeBatchList(this, container, batchList, expandedStates, keyToView, batchViews, rerender,
            new ClearFilesCallback(), new RemoveFileCallback()).render();

      List<ExchangeFile> footerFiles = batch.files;
      long footerSize = 0L;
      // A negative size means the length is unknown and counts as zero. Example: sizes 100, -1 and
      // 50 give a total of 150 bytes.
      for (ExchangeFile file : footerFiles) {
         long fileSize = file.size;
         long adjustedSize = (fileSize >= 0) ? fileSize : 0L;
         footerSize += adjustedSize;
      }
      // This is null when the selection is empty, because no batch was rendered, so the footer
      // update is skipped.
      TextView footerView = (TextView) batchViews.get(Boolean.FALSE);
      if (footerView != null) {
         // The first count is fixed at 0, followed by the number of files and the formatted total
         // size.
         footerView.setText(getString(R.string.exchange_sent_batch, Integer.valueOf(0),
               Integer.valueOf(footerFiles.size()), Formatter.formatFileSize(this, footerSize)));
      }

      for (ExchangeFile entry : footerFiles) {
         // The key must use the same "exchangeId:fileId" form as ExchangeBatchList; when no entry
         // matches, that file is skipped.
         key = batch.exchangeId + ":" + entry.id;
         Pair keyRef = (Pair) keyToView.get(key);
         if (keyRef != null) {
            TextView nameView = (TextView) keyRef.getFirst();
            TransferProgressBar progressBar = (TransferProgressBar) keyRef.getSecond();
            long displaySize = entry.size;
            // Example: size -1 shows the unknown-size string, while 2048 shows the
            // locale-formatted size from Formatter.
            String sizeText = displaySize < 0 ? this.getString(R.string.exchange_unknown_size) : Formatter.formatFileSize(this, displaySize);
            nameView.setText(entry.name + "\n" + sizeText + " \u00b7 " + entry.mime);
            // 8 is View.GONE, which hides the progress bar so the row shows only name, size and
            // type.
            progressBar.setVisibility(8);
         }
      }
   }

   /**
    * Updates the header title, colour and icon from the main activity's connected name, then asks
    * the main activity to rebuild the device rows.
    */
   public final void renderDevices() {
      String connectedName = null;
      HostFragment mainActivity = this.mainActivity;
      if (mainActivity != null) {
         connectedName = mainActivity.connectedName;
      }
      // Collapses the device overlay only when the state changes from not connected to connected,
      // not on every refresh while a device is connected.
      if (connectedName != null && this.connectedName == null) {
         this.setDeviceListExpanded(false);
      }
      // Stored after the check above, so that check compares against the value from the previous
      // call.
      this.connectedName = connectedName;
      TextView title = this.title;
      if (title == null) {
         Intrinsics.throwUninitializedPropertyAccessException("title");
         throw null;
      }
      // With no connection, the title shows the connect_first prompt in the secondary text colour
      // instead of the accent colour.
      title.setText(connectedName != null ? connectedName : getString(R.string.connect_first));
      int color2 = connectedName != null ? R.color.selvivia_accent : R.color.selvivia_text_secondary;
      int color = getResources().getColor(color2);
      title.setTextColor(color);
      WeakHashMap<TextView, TextIcons.IconLayout> iconCache = TextIcons.iconCache;
      Integer connectedIcon = connectedName != null ? Integer.valueOf(R.drawable.ic_connected) : null;
      int successColor = getResources().getColor(R.color.selvivia_transfer_success);
      TextIcons.applyIcon(title, connectedIcon, R.dimen.dp24, R.dimen.dp8, 0,
            ColorStateList.valueOf(successColor), 80);
      HostFragment mainActivity2 = this.mainActivity;
      if (mainActivity2 != null) {
         LinearLayout devices = this.devices;
         if (devices == null) {
            Intrinsics.throwUninitializedPropertyAccessException("devices");
            throw null;
         }
         // Skipped when the main activity is gone, which leaves the existing rows in place.
         mainActivity2.rebuildDevices(devices);
      }
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // An empty reference, or an activity that is finishing or destroyed, counts as no main
      // activity.
      MainActivity activity = MainActivity.instanceRef.get();
      this.mainActivity = activity != null && !activity.isFinishing() && !activity.isDestroyed() ? activity : null;

      List files;
      Iterable stringList;
      // Saved URIs from a recreated activity take priority over those in the launch intent.
      if (savedInstanceState != null && (stringList = savedInstanceState.getStringArrayList("selectedUris")) != null) {
         // collectionSizeOrDefault presizes the list to the source size, or to 10 when the source
         // is not a Collection.
         ArrayList uriList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(stringList, 10));
         files = uriList;

         for (var item : (Iterable<String>) stringList) {
            uriList.add(Uri.parse(item));
         }
      } else {
         Intent intent = this.getIntent();
         Intrinsics.checkNotNullExpressionValue(intent, "intent");
         files = AppHelpers.getSharedUris(intent);
      }

      // Without a live main activity, no views are built. The URIs are relaunched in MainActivity
      // with the OPEN_PENDING action and the original MIME type, and this activity finishes.
      if (this.mainActivity == null) {
         var launchIntent = AppHelpers.buildUriIntent(this, MainActivity.class, files);
         launchIntent.setAction("com.selvivia.src.OPEN_PENDING");
         launchIntent.setType(this.getIntent().getType());
         this.startActivity(launchIntent);
         this.finish();
         return;
      }

      LinearLayout mainLayout = new LinearLayout(this);
      // 1 is LinearLayout.VERTICAL. In this method, gravity 16 is CENTER_VERTICAL and 17 is
      // CENTER.
      mainLayout.setOrientation(1);
      mainLayout.setBackgroundResource(R.color.selvivia_background);

      LinearLayout headerBar = new LinearLayout(this);
      headerBar.setGravity(16);
      headerBar.setPadding(
            PendingShareActivity.this.dimenPixels(R.dimen.dp8),
            0,
            PendingShareActivity.this.dimenPixels(R.dimen.dp8),
            0
      );

      RippleImageButton backButton = new RippleImageButton(this);
      backButton.setImageResource(R.drawable.ic_back);
      // PendingShareClickListener is told apart by its second argument: 0 for back, 1 for the
      // device toggle, and 2 for the overlay backdrop.
      backButton.setOnClickListener(new PendingShareClickListener(this, 0));
      var backButtonParams = new LinearLayout.LayoutParams(
            PendingShareActivity.this.dimenPixels(R.dimen.dp48),
            PendingShareActivity.this.dimenPixels(R.dimen.dp48)
      );
      headerBar.addView(backButton, backButtonParams);

      TextView headerTitle = new TextView(this);
      headerTitle.setGravity(17);
      headerTitle.setTextColor(headerTitle.getResources().getColor(R.color.selvivia_text_secondary));
      headerTitle.setSingleLine(true);
      headerTitle.setEllipsize(TextUtils.TruncateAt.END);
      headerTitle.setTextSize(0, headerTitle.getResources().getDimension(R.dimen.sp20));
      this.title = headerTitle;
      // The weighted spaces on each side of the title and toggle split the leftover width evenly,
      // which centres that pair between the back button and the right edge.
      headerBar.addView(new Space(this), new LinearLayout.LayoutParams(0, 0, 1.0F));
      TextView titleView = this.title;
      if (titleView == null) {
         Intrinsics.throwUninitializedPropertyAccessException("title");
         throw null;
      }
      headerBar.addView(titleView, new LinearLayout.LayoutParams(-2, -2));

      LinearLayout devicesLayout = new LinearLayout(this);
      devicesLayout.setOrientation(LinearLayout.VERTICAL);
      // Created here but placed inside the overlay's scroll view further down.
      PendingShareActivity.this.devices = devicesLayout;

      RippleImageButton toggleButton = new RippleImageButton(this);
      toggleButton.setImageResource(R.drawable.ic_down);
      toggleButton.setOnClickListener(new PendingShareClickListener(this, 1));
      PendingShareActivity.this.deviceToggle = toggleButton;

      var toggleButtonParams = new LinearLayout.LayoutParams(
            PendingShareActivity.this.dimenPixels(R.dimen.dp48),
            PendingShareActivity.this.dimenPixels(R.dimen.dp48)
      );
      headerBar.addView(toggleButton, toggleButtonParams);
      headerBar.addView(new Space(this), new LinearLayout.LayoutParams(0, 0, 1.0F));
      // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, here and below.
      var headerBarParams = new LinearLayout.LayoutParams(-1, PendingShareActivity.this.dimenPixels(R.dimen.dp56));
      mainLayout.addView(headerBar, headerBarParams);

      LinearLayout contentLayout = new LinearLayout(this);
      contentLayout.setOrientation(LinearLayout.VERTICAL);
      contentLayout.setPadding(
            PendingShareActivity.this.dimenPixels(R.dimen.dp24),
            PendingShareActivity.this.dimenPixels(R.dimen.dp16),
            PendingShareActivity.this.dimenPixels(R.dimen.dp24),
            PendingShareActivity.this.dimenPixels(R.dimen.dp24)
      );

      LinearLayout cardsContainer = new LinearLayout(this);
      cardsContainer.setOrientation(LinearLayout.VERTICAL);
      PendingShareActivity.this.cards = cardsContainer;
      contentLayout.addView(cardsContainer);

      var scrollView = new ScrollView(this);
      scrollView.addView(contentLayout);
      // A height of 0 with weight 1 makes the scroll area fill all space left between the header
      // and the button panel.
      mainLayout.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0F));

      var buttonPanel = new LinearLayout(this);
      buttonPanel.setOrientation(LinearLayout.VERTICAL);
      buttonPanel.setClipChildren(false);
      buttonPanel.setClipToPadding(false);
      buttonPanel.setPadding(
            PendingShareActivity.this.dimenPixels(R.dimen.dp24),
            PendingShareActivity.this.dimenPixels(R.dimen.dp8),
            PendingShareActivity.this.dimenPixels(R.dimen.dp24),
            PendingShareActivity.this.dimenPixels(R.dimen.dp24)
      );

      Pair[] actions = new Pair[3];
      actions[0] = new Pair<>(Integer.valueOf(R.string.pending_cast), Integer.valueOf(R.drawable.ic_cast));
      actions[1] = new Pair<>(Integer.valueOf(R.string.pending_send), Integer.valueOf(R.drawable.ic_transfer));
      actions[2] = new Pair<>(Integer.valueOf(R.string.pending_exchange), Integer.valueOf(R.drawable.ic_devices));
      // Each pair holds a label string and an icon drawable, and the label id is also handed to
      // ShareActionListener.
      List<Pair> actionList = (List<Pair>) ArraysKt.asList(actions);

      for (Pair labelPair : actionList) {
         int labelResId = ((Number) labelPair.getFirst()).intValue();
         int iconResId = ((Number) labelPair.getSecond()).intValue();

         LinearLayout buttonContainer = new LinearLayout(this);
         buttonContainer.setGravity(17);
         // A weight sum of 3 with the button's weight of 2 gives the button two thirds of the row
         // width, centred by gravity 17.
         buttonContainer.setWeightSum(3.0F);
         buttonContainer.setClipChildren(false);
         buttonContainer.setClipToPadding(false);

         var button = new RoundedActionButton(this, labelResId, Integer.valueOf(iconResId),
               Integer.valueOf(R.drawable.src_gradient_bg), 1);
         button.setOnClickListener(new ShareActionListener(this, labelResId, 3));

         LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(0, -2, 2.0F);
         buttonLayoutParams.topMargin = PendingShareActivity.this.dimenPixels(R.dimen.dp8);

         buttonContainer.addView(button, buttonLayoutParams);
         buttonPanel.addView(buttonContainer, new LinearLayout.LayoutParams(-1, -2));
      }

      mainLayout.addView(buttonPanel, new LinearLayout.LayoutParams(-1, -2));
      FrameLayout deviceListContainer = new FrameLayout(this);
      // The overlay starts hidden, and setDeviceListExpanded shows it.
      deviceListContainer.setVisibility(View.GONE);
      deviceListContainer.setOnClickListener(new PendingShareClickListener(this, 2));
      PendingShareActivity.this.deviceOverlay = deviceListContainer;

      ScrollView deviceListContent = new ScrollView(this);
      // Making the card clickable lets it consume its own taps, so only taps on the backdrop reach
      // listener 2.
      deviceListContent.setClickable(true);
      deviceListContent.setPadding(
            PendingShareActivity.this.dimenPixels(R.dimen.dp12),
            PendingShareActivity.this.dimenPixels(R.dimen.dp8),
            PendingShareActivity.this.dimenPixels(R.dimen.dp12),
            PendingShareActivity.this.dimenPixels(R.dimen.dp8)
      );

      GradientDrawable backgroundDrawable = new GradientDrawable();
      backgroundDrawable.setColor(deviceListContent.getResources().getColor(R.color.selvivia_white));
      deviceListContent.setBackground(backgroundDrawable);
      deviceListContent.setElevation(deviceListContent.getResources().getDimension(R.dimen.dp8));
      deviceListContent.setClipToOutline(true);

      LinearLayout devicesContainer = PendingShareActivity.this.devices;
      if (devicesContainer == null) {
         Intrinsics.throwUninitializedPropertyAccessException("devices");
         throw null;
      }
      FrameLayout.LayoutParams devicesLayoutParams = new FrameLayout.LayoutParams(-1, -2);
      deviceListContent.addView(devicesContainer, devicesLayoutParams);

      FrameLayout deviceListLayout = PendingShareActivity.this.deviceOverlay;
      if (deviceListLayout == null) {
         Intrinsics.throwUninitializedPropertyAccessException("deviceOverlay");
         throw null;
      }
      // 48 is Gravity.TOP, and the dp56 top margin places the card just below the dp56 header.
      FrameLayout.LayoutParams deviceListLayoutParams = new FrameLayout.LayoutParams(-1, -2, 48);
      deviceListLayoutParams.setMargins(
            PendingShareActivity.this.dimenPixels(R.dimen.dp24),
            PendingShareActivity.this.dimenPixels(R.dimen.dp56),
            PendingShareActivity.this.dimenPixels(R.dimen.dp24),
            PendingShareActivity.this.dimenPixels(R.dimen.dp24)
      );
      deviceListLayout.addView(deviceListContent, deviceListLayoutParams);

      // mainLayout is added first, so the overlay added later draws on top of it.
      FrameLayout rootContainer = new FrameLayout(this);
      rootContainer.addView(mainLayout, new FrameLayout.LayoutParams(-1, -1));

      FrameLayout deviceOverlay = PendingShareActivity.this.deviceOverlay;
      if (deviceOverlay == null) {
         Intrinsics.throwUninitializedPropertyAccessException("deviceOverlay");
         throw null;
      }
      rootContainer.addView(deviceOverlay, new FrameLayout.LayoutParams(-1, -1));

      this.setContentView(rootContainer);
      HostFragment mainActivity2 = this.mainActivity;
      if (mainActivity2 != null) {
         // Lets the main activity call renderDevices through refreshCallback; onDestroy removes
         // this link.
         mainActivity2.refreshCallback = new PendingShareActivity$RenderDevices(this);
      }

      // Runs after title and devices exist; calling it earlier would throw.
      this.renderDevices();
      // URI loading runs off the main thread on the single executor and receives
      // savedInstanceState as well.
      this.executor.execute(new TaskRunnable2(this, files, savedInstanceState, 18));
   }

   @Override
   public final void onDestroy() {
      // Set before the callback and executor are torn down.
      this.destroyed = true;
      HostFragment mainActivity = this.mainActivity;
      if (mainActivity != null) {
         // Clearing this stops the main activity from calling renderDevices on a destroyed screen.
         mainActivity.refreshCallback = null;
      }

      this.mainActivity = null;
      // shutdownNow interrupts a running load and drops any tasks still queued.
      this.executor.shutdownNow();
      super.onDestroy();
   }

   @Override
   public final void onSaveInstanceState(Bundle outState) {
      Intrinsics.checkNotNullParameter(outState, "outState");
      // URIs are saved only when restoreSelection is set; otherwise a recreated activity falls
      // back to the shared URIs in the intent.
      if (this.restoreSelection) {
         Iterable files = this.selection.files;
         List uriList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(files, 10));
         for (Object fileObj : files) {
            ExchangeFile file = (ExchangeFile) fileObj;
            uriList.add(file.uri);
         }

         // Copied into an ArrayList because putStringArrayList requires that type.
         outState.putStringArrayList("selectedUris", new ArrayList<>(uriList));
      }
      // Comparing against true treats a missing or null entry as collapsed.
      boolean expanded = Intrinsics.areEqual(this.expandedStates.get(false), true);
      outState.putBoolean("expanded", expanded);
      super.onSaveInstanceState(outState);
   }

   /**
    * Shows or hides the overlay and switches the toggle arrow to match; throws if it runs before
    * onCreate has built both views.
    */
   public final void setDeviceListExpanded(boolean expanded) {
      FrameLayout deviceOverlay = this.deviceOverlay;
      if (deviceOverlay == null) {
         Intrinsics.throwUninitializedPropertyAccessException("deviceOverlay");
         throw null;
      }
      int visibility = expanded ? View.VISIBLE : View.GONE;
      deviceOverlay.setVisibility(visibility);

      int resourceId = expanded ? R.drawable.ic_up : R.drawable.ic_down;
      RippleImageButton deviceToggle = this.deviceToggle;
      if (deviceToggle == null) {
         Intrinsics.throwUninitializedPropertyAccessException("deviceToggle");
         throw null;
      }
      deviceToggle.setImageResource(resourceId);
   }

   @Override
   public final void onBackPressed() {
      // Checking for null first avoids the uninitialized-property exception when back arrives
      // before the views exist, as after the early finish in onCreate.
      FrameLayout deviceOverlay = this.deviceOverlay;
      if (deviceOverlay != null) {
         FrameLayout currentOverlay = this.deviceOverlay;
         if (currentOverlay == null) {
            Intrinsics.throwUninitializedPropertyAccessException("deviceOverlay");
            throw null;
         }
         int visibility = currentOverlay.getVisibility();
         // An open device list is closed first; only a later press leaves the screen.
         if (visibility == View.VISIBLE) {
            setDeviceListExpanded(false);
            return;
         }
      }
      super.onBackPressed();
   }
}
