/*
 * Runs a screen for exchanging files with peers found on the local network. The activity builds
 * its views in code, creates a FileExchangeSession and acts as that session's listener for device
 * lists, toasts, dialogs and refreshes. Files come in from the launching share intent, from picker
 * results in onActivityResult, or through addSharedFiles, which merges them into the session's
 * outgoing ExchangeBatch or passes them to tasks on a single-thread executor; the busy flag
 * disables the source buttons and device rows while such work is queued. refreshBoard recomputes
 * the hint, section expansion, headers and per-file progress from session state, and rebuilds card
 * views only when a string key of that state changes; renderDevices does the same for the peer
 * list.
 */
package com.selvivia.src;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.SpannableString;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.async.SessionHolder;
import app.async.TaskRunnable;
import selvivia.common.AppHelpers;
import app.locale.BaseLocaleActivity;
import app.pairing.ActionClickListener;
import app.pairing.FileSaver;
import app.pairing.LanPeer;
import app.pairing.ShareActionListener;
import app.pairing.ViewClickHandler;
import refresh.RefreshListener;
import app.callbacks.ExchangeBatchList;
import app.callbacks.ClearExchangeAction;
import app.callbacks.DeferredUiAction;
import app.callbacks.DeleteFileAction;
import app.callbacks.DialogClickListener;
import app.callbacks.ExchangeBatch;
import app.callbacks.ExchangeChangedAction;
import app.callbacks.ExchangeFile;
import app.callbacks.FileExchangeCancelListener;
import app.callbacks.FileExchangeSession;
import app.callbacks.FileExchangeTask;
import ui.icons.TextIcons;
import app.transfer2.RippleImageButton;
import app.transfer2.RoundedActionButton;
import app.transfer2.TransferProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class FileExchangeActivity extends BaseLocaleActivity implements FileExchangeSession.SessionListener {
    /**
     * Stays null until onCreate passes the signature check, which is why refreshBoard,
     * onBackPressed, onDevicesFound and onDestroy test it first.
     */
    public FileExchangeSession exchange;
    public LinearLayout cardsContainer;
    public TextView targetHint;
    public LinearLayout deviceArea;
    public LinearLayout deviceList;
    public ScrollView scrollView;
    public SwipeRefreshLayout refreshLayout;
    public AlertDialog pairingDialog;
    /**
     * Set at the start of onDestroy so that refreshBoard calls arriving late do nothing.
     */
    public boolean destroyed;
    /**
     * Set to true before shared or picked uris are handed to the executor; while true,
     * refreshBoard disables the source buttons and renderDevices disables every device row.
     */
    public boolean busy;
    /**
     * Holds the three source buttons built in onCreate, so refreshBoard can enable or disable them
     * together.
     */
    public final ArrayList actionButtons = new ArrayList<>();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Last list passed to onDevicesFound; empty until the first discovery result.
     */
    public List<LanPeer> peers = EmptyList.INSTANCE;
    /**
     * Expanded state per section, keyed by the Boolean incoming flag (false for sent, true for
     * received). It is passed to ExchangeBatchList and is also part of the cards key, so toggling
     * a section forces a rebuild.
     */
    public final LinkedHashMap lastSelectedKeys = new LinkedHashMap<>();
    /**
     * File count per section from the previous refreshBoard, used to detect when a section reaches
     * exactly one file.
     */
    public final LinkedHashMap lastCounts = new LinkedHashMap<>();
    /**
     * Restored in onCreate and written in onSaveInstanceState, so it survives recreation.
     */
    public String textDraft = "";
    /**
     * Maps "exchangeId:fileId" to a Pair of row label and TransferProgressBar. In this class it is
     * only handed to ExchangeBatchList and then read when per-file progress is updated.
     */
    public final LinkedHashMap itemViews = new LinkedHashMap<>();
    /**
     * Header TextView per section, keyed like lastSelectedKeys by the incoming flag.
     */
    public final LinkedHashMap batchHeaders = new LinkedHashMap<>();
    /**
     * Keys start empty, and every computed key contains "true" or "false", so the first refresh
     * always renders.
     */
    public String lastCardsKey = "";
    public String lastDevicesKey = "";
    public final DeferredUiAction refreshRunnable = new DeferredUiAction(this, 0);

    /**
     * Brings the whole screen in line with the session in three passes: section expansion and
     * hint, card rebuild when the state key changes, and then header text and per-file rows on
     * every call. It ends with renderDevices.
     */
    @Override
    public final void refreshBoard() {
        if (!destroyed && exchange != null) {
            Iterator iterator = actionButtons.iterator();
            while (true) {
                boolean hasNext = iterator.hasNext();
                // A button is enabled only when the screen is neither busy nor connected; either
                // flag disables all three.
                boolean enabled = true;
                if (!hasNext) {
                    break;
                }
                View button = (RoundedActionButton) iterator.next();
                if (!this.busy) {
                    if (exchange.connected) {
                        enabled = false;
                    }
                } else {
                    enabled = false;
                }
                button.setEnabled(enabled);
            }
            ExchangeBatch openBatch = findOpenBatch();
            TextView hint = this.targetHint;
            int resId;
            String string;
            // Priority is connection status, then the open batch, then the choose prompt. For
            // example, not connected with an open batch of 3 files shows exchange_ready_batch with
            // 3.
            if (exchange.connected) {
                resId = R.string.file_transfer_status;
                string = getString(resId);
            } else if (openBatch != null) {
                string = getString(R.string.exchange_ready_batch, Integer.valueOf(openBatch.files.size()));
            } else {
                resId = R.string.exchange_choose_batch;
                string = getString(resId);
            }
            hint.setText(string);

            // Expand a section when it gets its first file and collapse it when it becomes empty
            Iterator countIterator = CollectionsKt.listOf(new Boolean[]{Boolean.FALSE, Boolean.TRUE}).iterator();
            LinkedHashMap expanded = this.lastSelectedKeys;
            while (countIterator.hasNext()) {
                // false selects batches that were sent (incoming false) and true selects received
                // ones.
                boolean received = (Boolean) countIterator.next();
                ArrayList batches = exchange.batches;
                ArrayList matching = new ArrayList<>();
                for (Object item : batches) {
                    if (((ExchangeBatch) item).incoming == received) {
                        matching.add(item);
                    }
                }
                int fileCount = 0;
                for (ExchangeBatch batch : (ArrayList<ExchangeBatch>) matching) {
                    fileCount += batch.files.size();
                }
                LinkedHashMap counts = lastCounts;
                // A section opens when its count becomes exactly 1 from any other value. A move
                // from 0 to 1 opens it, and so does a drop from 2 to 1, even if the user had
                // collapsed it; staying at 1 leaves the user's choice alone.
                if (fileCount == 1) {
                    Integer previous = (Integer) counts.get(received);
                    if (previous == null || previous.intValue() != 1) {
                        expanded.put(received, Boolean.TRUE);
                    }
                }
                // An empty section is always marked collapsed, and counts above 1 never change the
                // stored state.
                if (fileCount == 0) {
                    expanded.put(received, Boolean.FALSE);
                }
                counts.put(received, fileCount);
            }

            StringBuilder builder = new StringBuilder();
            // Builds one batch's share of the cards key as "exchangeId:isCurrentBatch:files", with
            // each file rendered by CompleteKeyMapper and joined by commas.
            final class BatchKey extends Lambda implements Function1 {
                @Override
                public final Object invoke(Object item) {
                    ExchangeBatch batch = (ExchangeBatch) item;
                    StringBuilder part = new StringBuilder().append(batch.exchangeId).append(':');
                    FileExchangeSession session = FileExchangeActivity.this.exchange;
                    return part.append(session.isCurrentBatch(batch)).append(':')
                            .append(CollectionsKt.joinToString(batch.files, ",", "", "", -1, "...", CompleteKeyMapper.INSTANCE))
                            .toString();
                }

                public BatchKey() {
                    super(1);
                }
            }
            StringBuilder keyBuilder = builder.append(CollectionsKt.joinToString(exchange.batches, "|", "", "", -1, "...", new BatchKey()));
            // Batches are joined with "|", and then the connection flag and the expanded map's
            // text are appended, so a change in connection or expansion also differs from
            // lastCardsKey.
            String key = keyBuilder.append(exchange.connected).append(expanded).toString();
            boolean unchanged = Intrinsics.areEqual(key, lastCardsKey);
            LinkedHashMap headers = this.batchHeaders;
            LinkedHashMap views = this.itemViews;
            // Rebuild the cards only when the batches or their expanded state changed
            if (!unchanged) {
                lastCardsKey = key;
                LinearLayout cards = cardsContainer;
                ArrayList batches = exchange.batches;
                ClearExchangeAction clearAction = new ClearExchangeAction(this);
                DeleteFileAction deleteAction = new DeleteFileAction(this);
                ExchangeChangedAction changedAction = new ExchangeChangedAction(this);
                // Rebuilds the cards from the batches and the expanded map, with the three
                // callbacks for clearing, deleting and change notices; the header and item maps
                // passed in are the ones read in the passes below.
                new ExchangeBatchList(this, cards, batches, expanded, views, headers, changedAction, clearAction,
                        deleteAction).render();
            }

            // Runs on every refresh, even when the cards were not rebuilt, so header totals and
            // progress stay current.
            Iterator headerIterator = CollectionsKt.listOf(new Boolean[]{Boolean.FALSE, Boolean.TRUE}).iterator();
            while (headerIterator.hasNext()) {
                boolean received = (Boolean) headerIterator.next();
                ArrayList batches = exchange.batches;
                ArrayList matching = new ArrayList<>();
                for (Object item : batches) {
                    if (((ExchangeBatch) item).incoming == received) {
                        matching.add(item);
                    }
                }
                ArrayList files = new ArrayList<>();
                for (ExchangeBatch batch : (ArrayList<ExchangeBatch>) matching) {
                    CollectionsKt.addAll(files, batch.files);
                }
                long totalSize = 0L;
                for (ExchangeFile file : (ArrayList<ExchangeFile>) files) {
                    long size = file.size;
                    // Skip unknown sizes and avoid overflowing the total
                    if (size > 0L && totalSize <= Long.MAX_VALUE - size) {
                        totalSize += size;
                    }
                }
                // A section with no header view in the map is skipped.
                TextView header = (TextView) headers.get(received);
                if (header != null) {
                    StringBuilder text = new StringBuilder();
                    int format = received ? R.string.exchange_received_batch : R.string.exchange_sent_batch;
                    Object[] args = new Object[3];
                    int completed;
                    if (files.isEmpty()) {
                        completed = 0;
                    } else {
                        completed = 0;
                        for (ExchangeFile file : (ArrayList<ExchangeFile>) files) {
                            // Counts files whose state is exactly "complete", throwing if the
                            // counter wraps past Integer.MAX_VALUE.
                            if (Intrinsics.areEqual(file.state, "complete") && ++completed < 0) {
                                throw new ArithmeticException("Count overflow has happened.");
                            }
                        }
                    }
                    // Format arguments are completed count, total count and formatted total size,
                    // for example 2 of 5 files and the platform's text for their summed bytes.
                    args[0] = completed;
                    args[1] = files.size();
                    args[2] = formatFileSize(totalSize);
                    StringBuilder headerText = text.append(getString(format, args));
                    // First file that is still in progress
                    Iterator fileIterator = files.iterator();
                    Object found;
                    ExchangeFile candidate;
                    do {
                        if (!fileIterator.hasNext()) {
                            found = null;
                            break;
                        }
                        found = fileIterator.next();
                        candidate = (ExchangeFile) found;
                    } while (CollectionsKt.listOf(new String[]{"complete", "pending"}).contains(candidate.state));
                    ExchangeFile active = (ExchangeFile) found;
                    String detail;
                    if (active != null) {
                        // The active file adds a second line: its status, a middle dot, then bytes
                        // received over its size.
                        detail = "\n" + getStatusText(active, received) + " \u00b7 " + formatFileSize(active.received)
                                + " / " + formatFileSize(active.size);
                    } else {
                        detail = null;
                    }
                    if (detail == null) {
                        detail = "";
                    }
                    header.setText(headerText.append(detail).toString());
                }
            }

            // Updates each file row that has a view in itemViews; files without one are skipped.
            for (ExchangeBatch batch : (ArrayList<ExchangeBatch>) exchange.batches) {
                for (ExchangeFile file : batch.files) {
                    // Same "exchangeId:fileId" key format used for itemViews.
                    Pair pair = (Pair) views.get(batch.exchangeId + ":" + file.id);
                    if (pair != null) {
                        TextView label = (TextView) pair.getFirst();
                        ProgressBar progress = (TransferProgressBar) pair.getSecond();
                        String name = file.name;
                        String transferred = formatFileSize(file.received);
                        String size = formatFileSize(file.size);
                        boolean received = batch.incoming;
                        // Row text is the name, then a line with received over size and the status
                        // text.
                        label.setText(name + "\n" + transferred + " / " + size + " \u00b7 " + getStatusText(file, received));
                        AppHelpers.applyStatusStyle(label, file.state);
                        // Only received, completed files with a stored location can be opened
                        boolean openable;
                        if (received && Intrinsics.areEqual(file.state, "complete") && file.uri.length() > 0) {
                            openable = true;
                        } else {
                            openable = false;
                        }
                        // A row that cannot be opened gets its click listener cleared and loses
                        // focus and clickability, so a row reused after a state change does not
                        // keep an old handler.
                        label.setOnClickListener(openable ? new ViewClickHandler(this, file, 3) : null);
                        label.setFocusable(openable);
                        label.setClickable(openable);
                        boolean complete = Intrinsics.areEqual(file.state, "complete");
                        // Progress runs on a 0 to 1000 scale, and a complete file is always full.
                        // For example, received 300 of size 1200 gives 250. Size 0 or unknown
                        // gives 0, and coerceIn clamps to 1000 when received exceeds size.
                        int value = 1000;
                        if (!complete) {
                            long total = file.size;
                            value = total > 0L ? RangesKt.coerceIn((int) ((double) file.received / total * 1000), 0, 1000) : 0;
                        }
                        progress.setProgress(value);
                    }
                }
            }
            renderDevices();
            return;
        }
    }

    /**
     * Adds shared files straight into the first outgoing batch when the session is open, not
     * connected and the list is non-empty. Duplicates by normalized uri are dropped, and a batch
     * may hold at most 28 files.
     */
    public final void addSharedFiles(List<ExchangeFile> files) {
        FileExchangeSession session = exchange;
        boolean closed = session.closed;
        boolean handled = false;
        if (!closed && !session.connected && !files.isEmpty()) {
            // Find the first batch that is not a received one
            Iterator iterator = session.batches.iterator();
            Object found;
            do {
                if (!iterator.hasNext()) {
                    found = null;
                    break;
                }
                found = iterator.next();
            } while (((ExchangeBatch) found).incoming);
            ExchangeBatch openBatch = (ExchangeBatch) found;
            Iterable existingFiles;
            if (openBatch != null) {
                existingFiles = openBatch.files;
            } else {
                existingFiles = null;
            }
            if (existingFiles == null) {
                existingFiles = EmptyList.INSTANCE;
            }
            ArrayList existingUris = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(existingFiles, 10));
            for (ExchangeFile file : (Iterable<ExchangeFile>) existingFiles) {
                existingUris.add(Uri.parse(file.uri).normalizeScheme().toString());
            }
            // Seeded with the batch's existing uris; add returns false for a repeat, which also
            // drops duplicates inside the new list.
            Set seen = new LinkedHashSet<>(existingUris);
            ArrayList added = new ArrayList<>();
            Iterator<ExchangeFile> fileIterator = files.iterator();
            while (fileIterator.hasNext()) {
                ExchangeFile file = fileIterator.next();
                if (seen.add(Uri.parse(file.uri).normalizeScheme().toString())) {
                    added.add(file);
                }
            }
            if (!added.isEmpty()) {
                List<ExchangeFile> batchFiles;
                int size;
                if (openBatch != null && (batchFiles = openBatch.files) != null) {
                    size = batchFiles.size();
                } else {
                    size = 0;
                }
                // The cap applies to the whole batch and is all or nothing. For example, 26
                // existing plus 3 new makes 29, so a toast is shown and none of the three are
                // added.
                if (added.size() + size > 28) {
                    session.listener.showToast(R.string.exchange_limit, "28");
                } else {
                    if (openBatch == null) {
                        // A new outgoing batch goes to index 0, so the searches above find it
                        // first.
                        session.batches.add(0, new ExchangeBatch(false, new ArrayList(added), null, 0, 27));
                    } else {
                        openBatch.files.addAll(added);
                        // count is kept equal to the list size after the merge.
                        openBatch.count = openBatch.files.size();
                    }
                    session.notifyStateChanged();
                    handled = true;
                }
            } else {
                // Every file was already present, so nothing changes but the files are treated as
                // handled.
                handled = true;
            }
        }
        // Reached when the session is closed, is connected, the list is empty, or the limit toast
        // was shown; the files then go to FileExchangeTask on the executor.
        if (!handled) {
            executor.execute(new FileExchangeTask(this, files));
            refreshBoard();
            return;
        }
        refreshBoard();
        View scroll = this.scrollView;
        // Posted to the scroll view's queue, so it runs after this refresh returns.
        scroll.post(new DeferredUiAction(this, 1));
    }

    /**
     * Replaces any open dialog with one holding the given views in a padded column. A pairing
     * title gets accept and decline buttons; any other title gets confirm and cancel. One
     * BooleanRef is shared by both button listeners and the cancel listener.
     */
    public final void showConfirmDialog(int titleRes, List<? extends View> views, Function1<? super Boolean, Unit> onResult) {
        dismissDialog();
        ViewGroup content = createColumn(true);
        Iterator<? extends View> iterator = views.iterator();
        while (iterator.hasNext()) {
            content.addView(iterator.next());
        }
        Ref.BooleanRef dismissed = new Ref.BooleanRef();
        (pairingDialog = TextIcons.createDialog(this, titleRes,
                titleRes == R.string.pairing_title ? R.string.pairing_accept : R.string.color_confirm,
                titleRes == R.string.pairing_title ? R.string.pairing_decline : R.string.exchange_cancel,
                new DialogClickListener(dismissed, this, onResult, 0), new DialogClickListener(dismissed, this, onResult, 1))
                .setView(content).setOnCancelListener(new FileExchangeCancelListener(dismissed, this, onResult)).create()).show();
    }

    public final int getDimensionPx(int resId) {
        Resources resources = getResources();
        // getDimensionPixelSize rounds the dimension to whole pixels.
        return resources.getDimensionPixelSize(resId);
    }

    /**
     * Rebuilds the device list only when the text of peers, the connection flag or busy changes.
     * Each peer gets a clickable row with an icon, a label and a divider below it.
     */
    public final void renderDevices() {
        StringBuilder builder = new StringBuilder().append(peers);
        String key = builder.append(exchange.connected).append(this.busy).toString();
        if (Intrinsics.areEqual(key, lastDevicesKey)) {
            return;
        }
        lastDevicesKey = key;
        ViewGroup list = this.deviceList;
        list.removeAllViews();
        // The empty-state text is added and the loop below then adds no rows.
        if (peers.isEmpty()) {
            String empty = getString(R.string.exchange_no_devices);
            deviceList.addView(createTextView(this, empty, 0, 0, 6));
        }
        for (LanPeer peer : peers) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(16);
            row.setPadding(getDimensionPx(R.dimen.dp12), getDimensionPx(R.dimen.dp16),
                    getDimensionPx(R.dimen.dp12), getDimensionPx(R.dimen.dp16));
            row.setMinimumHeight(getDimensionPx(R.dimen.dp72));
            TypedValue value = new TypedValue();
            Resources.Theme theme = getTheme();
            theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true);
            row.setBackgroundResource(value.resourceId);
            // Rows stay in the list but ignore taps while connected or busy.
            row.setEnabled(!exchange.connected && !this.busy);
            row.setFocusable(!exchange.connected && !this.busy);
            row.setOnClickListener(new ViewClickHandler(this, peer, 4));
            ImageView icon = new ImageView(this);
            icon.setImageResource(R.drawable.ic_devices);
            ViewGroup.MarginLayoutParams iconParams = new LinearLayout.LayoutParams(getDimensionPx(R.dimen.dp28),
                    getDimensionPx(R.dimen.dp28));
            iconParams.setMarginEnd(getDimensionPx(R.dimen.dp12));
            row.addView(icon, iconParams);
            Object[] args = new Object[3];
            args[0] = peer.name;
            args[1] = peer.host;
            String peerId = peer.id;
            // The last four characters of the id are shown, uppercased with Locale.ROOT so the
            // result does not depend on the device locale; for example, an id ending "ab12" shows
            // "AB12".
            String shortId = StringsKt.takeLast(peerId, 4);
            Locale locale = Locale.ROOT;
            args[2] = shortId.toUpperCase(locale);
            String text = getString(R.string.discovered_device, args);
            TextView label = createTextView(this, "", 0, 0, 6);
            SpannableString span = new SpannableString(text);
            String name = peer.name;
            // Only the first occurrence of the name is colored; a name that is missing from the
            // text or empty leaves the label plain.
            int start = StringsKt.indexOf(text, name, 0, false);
            // Highlight the peer name inside the label
            if (start >= 0) {
                if (name.length() > 0) {
                    span.setSpan(new ForegroundColorSpan(label.getResources()
                            .getColor(R.color.selvivia_pairing_code)), start, name.length() + start, 33);
                }
            }
            label.setText(span);
            row.addView(label, new LinearLayout.LayoutParams(0, -2, 1.0F));
            deviceList.addView(row, new LinearLayout.LayoutParams(-1, -2));
            View divider = new View(this);
            divider.setBackgroundResource(R.color.selvivia_divider);
            deviceList.addView(divider, new LinearLayout.LayoutParams(-1, getDimensionPx(R.dimen.dp1)));
        }
    }

    /**
     * Returns the first outgoing batch with at least one file, or null. The hint depends on this.
     */
    public final ExchangeBatch findOpenBatch() {
        Object result = null;
        for (Object item : exchange.batches) {
            ExchangeBatch batch = (ExchangeBatch) item;
            if (!batch.incoming && !batch.files.isEmpty()) {
                result = item;
                break;
            }
        }
        return (ExchangeBatch) result;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only request codes 900 and 902 with RESULT_OK (-1) and non-null data; any other
        // result is ignored.
        if (CollectionsKt.listOf(new Integer[]{900, 902}).contains(requestCode) && resultCode == -1 && data != null) {
            List uris = EmptyList.INSTANCE;
            if (requestCode == 902) {
                // Code 902 returns uris as a string list extra under "uris"; if the extra is
                // missing, the list stays empty.
                Iterable extra = data.getStringArrayListExtra("uris");
                ArrayList parsed;
                if (extra != null) {
                    parsed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(extra, 10));
                    for (String value : (Iterable<String>) extra) {
                        parsed.add(Uri.parse(value));
                    }
                } else {
                    parsed = null;
                }
                if (parsed != null) {
                    uris = parsed;
                }
            } else {
                // Code 900 results may carry several items in ClipData; a single pick can come
                // only through getData.
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    IntRange range = RangesKt.until(0, clipData.getItemCount());
                    ArrayList items = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
                    IntIterator iterator = range.iterator();
                    while (iterator.hasNext()) {
                        items.add(clipData.getItemAt(iterator.nextInt()).getUri());
                    }
                    uris = items;
                } else {
                    Uri uri = data.getData();
                    if (uri != null) {
                        uris = CollectionsKt.listOf(uri);
                    }
                }
            }
            // Nothing was selected, so busy is left unchanged.
            if (uris.isEmpty()) {
                return;
            }
            FileExchangeSession session = exchange;
            // While connected or already busy, the selection is dropped. Otherwise busy is set and
            // refreshBoard runs before the task starts, so the controls are disabled first.
            if (!session.connected && !this.busy) {
                this.busy = true;
                refreshBoard();
                TaskRunnable task = new TaskRunnable(this, uris, requestCode, 9);
                executor.execute(task);
            }
            return;
        }
    }

    @Override
    public final void onBackPressed() {
        FileExchangeSession session = exchange;
        if (session != null && session.connected) {
            String message = getString(R.string.exchange_leave);
            final class LeaveAction extends Lambda implements Function1 {
                @Override
                public final Object invoke(Object confirmed) {
                    if ((Boolean) confirmed) {
                        FileExchangeActivity.this.finish();
                    }
                    return Unit.INSTANCE;
                }

                public LeaveAction() {
                    super(1);
                }
            }
            showConfirmDialog(R.string.file_exchange, CollectionsKt.listOf(createTextView(this, message, 0, 0, 6)), new LeaveAction());
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the "device" preferences are read; if "id" is still missing afterwards,
        // onCreate throws.
        AppHelpers.INSTANCE.storeDeviceInfo(this);
        SharedPreferences prefs = getSharedPreferences("device", 0);
        String localId = prefs.getString("id", null);
        if (localId == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // Local name is the app's display name, "_" and the stored suffix, which defaults to
        // empty, giving a trailing "_" when there is none.
        String localName = getString(R.string.app_display_name) + "_" + prefs.getString("nameSuffix", "");
        String draft;
        if (savedInstanceState != null) {
            draft = savedInstanceState.getString("textDraft");
        } else {
            draft = null;
        }
        // A missing or absent draft becomes "", so textDraft is never null.
        textDraft = draft == null ? "" : draft;
        getWindow().setStatusBarColor(getResources().getColor(R.color.selvivia_background));
        if (Build.VERSION.SDK_INT >= 23) {
            // Dark status bar icons on the light background
            getWindow().getDecorView().setSystemUiVisibility(8192);
        }
        LinearLayout root = createColumn(false);
        root.setBackgroundResource(R.color.selvivia_background);
        LinearLayout header = new LinearLayout(this);
        header.setGravity(16);
        header.setPadding(getDimensionPx(R.dimen.dp8), 0, getDimensionPx(R.dimen.dp8), 0);
        // Sends the header back button through onBackPressed, so it gets the same confirmation
        // while connected.
        final class BackAction extends Lambda implements Function0 {
            @Override
            public final Object invoke() {
                FileExchangeActivity.this.onBackPressed();
                return Unit.INSTANCE;
            }

            public BackAction() {
                super(0);
            }
        }
        header.addView(createActionButton(R.drawable.ic_back, R.string.exchange_back,
                getDimensionPx(R.dimen.dp12), new BackAction()),
                new LinearLayout.LayoutParams(getDimensionPx(R.dimen.dp48), getDimensionPx(R.dimen.dp48), 0.0F));
        String title = getString(R.string.file_exchange);
        TextView titleView = createTextView(this, title, 0, R.dimen.sp20, 2);
        titleView.setGravity(17);
        header.addView(titleView, new LinearLayout.LayoutParams(0, -1, 1.0F));
        // Opens the save folder if FileSaver has one, otherwise the primary Download document. On
        // failure it tries, in order, the downloads view, the document picker, and the launch
        // intent of each listed file manager package.
        final class OpenFolderAction extends Lambda implements Function0 {
            @Override
            public final Object invoke() {
                FileExchangeActivity activity = FileExchangeActivity.this;
                String treeUri = FileSaver.getDirectory(activity);
                Uri uri;
                if (treeUri.length() > 0) {
                    Uri tree = Uri.parse(treeUri);
                    uri = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
                } else {
                    uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload");
                }
                // Try the folder view first, then the downloads view, the document picker and known file managers
                try {
                    activity.startActivity(new Intent("android.intent.action.VIEW")
                            .setDataAndType(uri, "vnd.android.document/directory").addFlags(1));
                } catch (Exception viewError) {
                    try {
                        activity.startActivity(new Intent("android.intent.action.VIEW_DOWNLOADS"));
                    } catch (Exception downloadsError) {
                        try {
                            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                            intent.addCategory("android.intent.category.OPENABLE");
                            intent.setType("*/*");
                            activity.startActivity(intent);
                        } catch (Exception pickerError) {
                            // Packages are tried in list order; the loop stops at the first one
                            // that launches, and the toast appears only if every package is
                            // missing or fails to start.
                            List packages = CollectionsKt.listOf(new String[]{"com.google.android.documentsui",
                                    "com.android.documentsui", "com.google.android.apps.nbu.files",
                                    "com.android.filemanager", "com.mi.android.globalFileexplorer",
                                    "com.estrongs.android.pop", "com.xiaomi.mitv.fileexplorer",
                                    "com.hisilicon.android.mediacenter", "com.droidlogic.filebrowser",
                                    "com.tcl.filemanager", "com.skyworth.filemanager", "com.hisense.filemanager",
                                    "com.changhong.filemanager", "com.letv.filemanager", "com.dangbei.filemanager",
                                    "com.android.tv.filemanager", "com.mstar.android.tv.filemanager"});
                            PackageManager packageManager = activity.getPackageManager();
                            Iterator iterator = packages.iterator();
                            while (true) {
                                if (!iterator.hasNext()) {
                                    Toast.makeText(activity, R.string.picker_unavailable, Toast.LENGTH_SHORT).show();
                                    break;
                                }
                                Intent launchIntent = packageManager.getLaunchIntentForPackage((String) iterator.next());
                                if (launchIntent == null) {
                                    continue;
                                }
                                Object result;
                                try {
                                    activity.startActivity(launchIntent);
                                    result = Unit.INSTANCE;
                                } catch (Throwable launchError) {
                                    // A launch failure is stored as Result.Failure, so the loop
                                    // moves on to the next package instead of stopping.
                                    result = new Result.Failure(launchError);
                                }
                                if (!(result instanceof Result.Failure)) {
                                    break;
                                }
                            }
                        }
                    }
                }
                return Unit.INSTANCE;
            }

            public OpenFolderAction() {
                super(0);
            }
        }
        header.addView(createActionButton(R.drawable.ic_folder, R.string.file_manager,
                getDimensionPx(R.dimen.dp12), new OpenFolderAction()),
                new LinearLayout.LayoutParams(getDimensionPx(R.dimen.dp48), getDimensionPx(R.dimen.dp48), 0.0F));
        root.addView(header, new LinearLayout.LayoutParams(-1, getDimensionPx(R.dimen.dp56)));
        ViewGroup content = createColumn(true);
        TextView identity = createTextView(this, "", 0, R.dimen.sp18, 2);
        Object[] identityArgs = new Object[2];
        identityArgs[0] = localName;
        String shortId = StringsKt.takeLast(localId, 4);
        Locale locale = Locale.ROOT;
        identityArgs[1] = shortId.toUpperCase(locale);
        String identityText = getString(R.string.device_identity, identityArgs);
        SpannableString span = new SpannableString(identityText);
        // The local name inside the identity line gets the pairing color when it is found.
        int start = StringsKt.indexOf(identityText, localName, 0, false);
        if (start >= 0) {
            span.setSpan(new ForegroundColorSpan(identity.getResources()
                    .getColor(R.color.selvivia_pairing_code)), start, localName.length() + start, 33);
        }
        identity.setText(span);
        LinearLayout.LayoutParams identityParams = new LinearLayout.LayoutParams(-1, -2);
        identityParams.bottomMargin = getDimensionPx(R.dimen.dp8);
        content.addView(identity, identityParams);
        LinearLayout sources = new LinearLayout(this);
        // Weight sum 3 with weight 1 for each of the three buttons gives them equal widths.
        sources.setWeightSum(3.0F);
        Pair[] sourceItems = new Pair[3];
        Integer selectLabel = R.string.exchange_select;
        Integer selectIcon = R.drawable.ic_file;
        sourceItems[0] = new Pair<>(selectLabel, selectIcon);
        Integer textLabel = R.string.exchange_select_text;
        Integer textIcon = R.drawable.ic_edit;
        sourceItems[1] = new Pair<>(textLabel, textIcon);
        Integer mediaLabel = R.string.exchange_select_media;
        Integer mediaIcon = R.drawable.ic_album;
        sourceItems[2] = new Pair<>(mediaLabel, mediaIcon);
        for (Pair source : (List<Pair>) CollectionsKt.listOf(sourceItems)) {
            int labelRes = ((Number) source.getFirst()).intValue();
            int iconRes = ((Number) source.getSecond()).intValue();
            View button = new RoundedActionButton(this, labelRes, Integer.valueOf(iconRes),
                    Integer.valueOf(R.drawable.src_gradient_bg));
            // The listener receives the label resource, which tells the three sources apart.
            button.setOnClickListener(new ShareActionListener(this, labelRes, 2));
            actionButtons.add(button);
            ViewGroup.MarginLayoutParams buttonParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
            buttonParams.setMargins(getDimensionPx(R.dimen.dp4), getDimensionPx(R.dimen.dp4),
                    getDimensionPx(R.dimen.dp4), getDimensionPx(R.dimen.dp4));
            sources.addView(button, buttonParams);
        }
        LinearLayout.LayoutParams sourcesParams = new LinearLayout.LayoutParams(-1, -2);
        sourcesParams.bottomMargin = getDimensionPx(R.dimen.dp20);
        content.addView(sources, sourcesParams);
        // Device area holds, top to bottom, the pull hint, the target hint that refreshBoard
        // updates, and the device list.
        LinearLayout area = this.deviceArea = createColumn(false);
        String pullHint = getString(R.string.pull_to_refresh);
        area.addView(createTextView(this, pullHint, 0, 0, 6));
        String chooseHint = getString(R.string.exchange_choose_batch);
        TextView hint = targetHint = createTextView(this, chooseHint, 0, 0, 6);
        deviceArea.addView(hint);
        LinearLayout devices = deviceList = createColumn(false);
        deviceArea.addView(devices);
        content.addView(deviceArea);
        LinearLayout cards = cardsContainer = createColumn(false);
        LinearLayout.LayoutParams cardsParams = new LinearLayout.LayoutParams(-1, -2);
        cardsParams.topMargin = getDimensionPx(R.dimen.dp20);
        content.addView(cards, cardsParams);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(content);
        this.scrollView = scroll;
        SwipeRefreshLayout refresh = new SwipeRefreshLayout(this);
        refresh.setColorSchemeColors(refresh.getResources().getColor(R.color.selvivia_accent));
        refresh.setOnChildScrollUpCallback(new SessionHolder(18, this));
        refresh.setOnRefreshListener(new RefreshListener(this, refresh, 14));
        refresh.addView(scrollView, new FrameLayout.LayoutParams(-1, -1));
        refreshLayout = refresh;
        // Height 0 with weight 1 lets the refresh layout fill the space below the 56dp header.
        root.addView(refresh, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        setContentView(root);
        // The check runs after setContentView, so on failure the views exist but exchange stays
        // null; the null guards elsewhere cover this.
        if (!AppHelpers.INSTANCE.verifySignature(this)) {
            showToast(R.string.signature_rejected);
            finish();
            return;
        }
        // The session gets the local id and name, with this activity as both context and listener.
        exchange = new FileExchangeSession(this, localId, localName, this);
        // Called once before any shared work, so the hint and buttons show the initial state.
        refreshBoard();
        Intent intent = getIntent();
        List shared = AppHelpers.getSharedUris(intent);
        // Uris shared into the launching intent are processed at once, with busy set first.
        if (!shared.isEmpty()) {
            this.busy = true;
            refreshBoard();
            FileExchangeTask task = new FileExchangeTask(this, shared, 0);
            executor.execute(task);
        }
        int sdk = Build.VERSION.SDK_INT;
        // Write access is requested only on API 23 to 28; 0 is PERMISSION_GRANTED, and 901 is the
        // request code.
        if (sdk >= 23 && sdk <= 28 && checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 901);
        }
    }

    /**
     * Maps a file state to its text. Any unlisted state, including "pending", falls to
     * exchange_pending, and "complete" reads differently for received and sent files.
     */
    public final String getStatusText(ExchangeFile file, boolean received) {
        String status = file.state;
        int resId;
        switch (status) {
            case "failed":
                resId = R.string.file_failed;
                break;
            case "preparing":
                resId = R.string.preparing_media;
                break;
            case "saving":
                resId = R.string.file_saving;
                break;
            case "connecting":
                resId = R.string.connecting;
                break;
            case "complete":
                resId = received ? R.string.exchange_receive_success : R.string.file_complete;
                break;
            case "receiving":
                resId = R.string.file_receiving;
                break;
            case "waiting":
                resId = R.string.exchange_waiting;
                break;
            default:
                resId = R.string.exchange_pending;
                break;
        }
        return getString(resId);
    }

    // Delivers the dialog result only once, whichever way the dialog was closed
    public static final void dismissOnce(Ref.BooleanRef dismissed, FileExchangeActivity activity,
            Function1<? super Boolean, Unit> onResult, boolean confirmed) {
        if (dismissed.element) {
            return;
        }
        // The flag is set and pairingDialog cleared before onResult runs, so a callback that opens
        // a new dialog keeps it in pairingDialog.
        dismissed.element = true;
        activity.pairingDialog = null;
        onResult.invoke(confirmed);
    }

    // Bit 2 of mask selects the default color, bit 4 the default text size
    public static TextView createTextView(FileExchangeActivity activity, String text, int colorRes, int sizeRes, int mask) {
        // For example, mask 6 gives the primary color at sp16 whatever colorRes and sizeRes are;
        // mask 4 keeps colorRes at sp16; mask 2 keeps sizeRes in the primary color.
        return activity.createLabel((mask & 2) != 0 ? R.color.selvivia_text_primary : colorRes, text,
                (mask & 4) != 0 ? R.dimen.sp16 : sizeRes);
    }

    @Override
    public final void showToast(int resId, String... args) {
        // The varargs are copied into an Object array and used as format arguments for the string.
        Toast.makeText(this, getString(resId, Arrays.copyOf(args, args.length)), Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void dismissDialog() {
        Dialog dialog = this.pairingDialog;
        if (dialog != null) {
            dialog.setOnCancelListener(null);
        }
        Dialog current = this.pairingDialog;
        if (current != null) {
            current.dismiss();
        }
        this.pairingDialog = null;
    }

    @Override
    public final void askConfirmation(String title, String code, Function1<? super Boolean, Unit> onConfirm) {
        showConfirmDialog(R.string.pairing_title,
                CollectionsKt.listOf(new TextView[]{createTextView(this, title, R.color.selvivia_pairing_code, 0, 4),
                        createLabel(R.color.selvivia_pairing_code, code, R.dimen.sp40)}), onConfirm);
    }

    @Override
    public final void onDevicesFound(List<LanPeer> peers) {
        this.peers = peers;
        SwipeRefreshLayout refresh = refreshLayout;
        refresh.setRefreshing(false);
        if (exchange != null) {
            renderDevices();
        }
    }

    public final LinearLayout createColumn(boolean padded) {
        LinearLayout layout = new LinearLayout(this);
        // Orientation 1 is vertical; padded columns get 24dp on every side.
        layout.setOrientation(1);
        if (padded) {
            layout.setPadding(getDimensionPx(R.dimen.dp24), getDimensionPx(R.dimen.dp24),
                    getDimensionPx(R.dimen.dp24), getDimensionPx(R.dimen.dp24));
        }
        return layout;
    }

    public final RippleImageButton createActionButton(int iconRes, int labelRes, int padding, Function0<Unit> action) {
        RippleImageButton button = new RippleImageButton(this);
        button.setImageResource(iconRes);
        // The label resource is kept as the view tag; the button has no visible text.
        button.setTag(Integer.valueOf(labelRes));
        button.setPadding(padding, padding, padding, padding);
        button.setOnClickListener(new ActionClickListener(3, action));
        return button;
    }

    public final TextView createLabel(int colorRes, String text, int sizeRes) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(view.getResources().getColor(colorRes));
        // Unit 0 is pixels, matching getDimension, which already returns pixels.
        view.setTextSize(0, view.getResources().getDimension(sizeRes));
        view.setPadding(0, getDimensionPx(R.dimen.dp6), 0, getDimensionPx(R.dimen.dp6));
        return view;
    }

    @Override
    public final void onDestroy() {
        // Set first so refreshBoard calls during teardown return at once.
        destroyed = true;
        View refresh = refreshLayout;
        refresh.removeCallbacks(refreshRunnable);
        dismissDialog();
        FileExchangeSession session = exchange;
        if (session != null) {
            session.close();
        }
        // shutdownNow drops queued tasks and interrupts the running one, so no task work continues
        // after the activity is gone.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Restored in onCreate from the same "textDraft" key.
        outState.putString("textDraft", textDraft);
        super.onSaveInstanceState(outState);
    }

    /**
     * Any negative byte count, such as -1, shows the unknown-size string; zero and above use the
     * platform formatter.
     */
    public final String formatFileSize(long bytes) {
        return bytes < 0L ? getString(R.string.exchange_unknown_size)
                : Formatter.formatFileSize(this, bytes);
    }
}
