/*
 * Single click listener whose kind field picks one of seven actions, with target and payload cast
 * to the types that action needs. The actions open a web page or a local file, connect to a peer,
 * toggle an album selection, start an outgoing file-exchange batch, build a capture-colour picker
 * dialog, or show and hide an advanced settings section. The casts happen inside onClick, so a
 * kind paired with the wrong object types fails only when the view is clicked. Several actions
 * report failures through short toasts instead of throwing.
 */
package app.pairing;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputFilter;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selvivia.src.AlbumPickerActivity;
import com.selvivia.src.CaptureColorSaver;
import com.selvivia.src.FileExchangeActivity;
import com.selvivia.src.MainActivity;
import com.selvivia.src.R;
import com.selvivia.src.RemoteStorageDockerActivity;

import app.callbacks.ExchangeBatch;
import app.callbacks.ExchangeFile;
import app.callbacks.FileExchangeSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.WeakHashMap;

import ui.icons.TextIcons;
import selvivia.common.AppHelpers;
import app.transfer2.ColorFieldWatcher;
import app.transfer2.ColorPickerClickListener;
import app.transfer2.ColorSeekBarListener;
import app.transfer2.DialogShowListener;
import app.transfer2.HsvChangeHandler;
import app.transfer2.HsvPickerView;
import app.transfer2.RippleButton;

public final class ViewClickHandler implements View.OnClickListener {
    // Selects which of the click actions below this instance performs.
    public final int kind;
    /**
     * The item the action is about: a path, peer, album entry, exchange file, colour label or
     * toggle button, with its type fixed by kind.
     */
    public final Object payload;
    /**
     * The object the action runs against: a Context, the host fragment, an activity or a layout,
     * also typed by kind.
     */
    public final Object target;

    /**
     * Arguments come in the order target, payload, kind, and callers must pass the pair of objects
     * that matches the casts for that kind.
     */
    public ViewClickHandler(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View it) {
        // Every kind other than 0 to 5 falls to the default branch, which toggles the advanced
        // section.
        switch (this.kind) {
            case 0:
                Context context = (Context) this.target;
                String path = (String) this.payload;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "$context");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(path, "$path");
                // The path is appended as-is to the fixed site address, with no separator added.
                try {
                    context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://clipboard-app.example" + path)));
                    return;
                } catch (ActivityNotFoundException ignored) {
                    Toast.makeText(context, R.string.webpage_open_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
            case 1:
                ((HostFragment) this.target).connectToPeer((LanPeer) this.payload);
                return;
            case 2:
                AlbumPickerActivity albumPickerActivity = (AlbumPickerActivity) this.target;
                AlbumPickerActivity.Entry entry = (AlbumPickerActivity.Entry) this.payload;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(albumPickerActivity, "this$0");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(entry, "$item");
                // The selection is keyed by the entry's URI in an insertion-ordered map. Tapping a
                // selected item removes it, and tapping an unselected one appends it.
                LinkedHashMap<String, AlbumPickerActivity.Entry> selectedItems = albumPickerActivity.selected;
                String itemUri = entry.uri;
                if (selectedItems.containsKey(itemUri)) {
                    selectedItems.remove(itemUri);
                } else {
                    int size = selectedItems.size();
                    albumPickerActivity.isFileExchange();
                    // Adding is refused once 28 items are held. For example, with 28 selected, a
                    // 29th tap shows the exchange or album limit toast formatted with "28" and
                    // returns before the done button or grid is refreshed. Deselecting is never
                    // blocked.
                    if (size >= 28) {
                        int messageRes = albumPickerActivity.isFileExchange() ? R.string.exchange_limit : R.string.album_limit;
                        Object[] formatArgs = new Object[1];
                        albumPickerActivity.isFileExchange();
                        formatArgs[0] = String.valueOf(28);
                        Toast.makeText(albumPickerActivity, albumPickerActivity.getString(messageRes, formatArgs), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    selectedItems.put(itemUri, entry);
                }
                // Both add and remove reach this point, so the done button and the grid reflect
                // the new selection count.
                albumPickerActivity.updateDoneButton();
                BaseAdapter adapter = albumPickerActivity.adapter;
                if (adapter == null) {
                    // This branch runs only if the adapter is read before the activity has set it.
                    // The Kotlin helper throws, so the throw null after it is never reached.
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("adapter");
                    throw null;
                }
                adapter.notifyDataSetChanged();
                return;
            case 3:
                FileExchangeActivity fileExchangeActivity = (FileExchangeActivity) this.target;
                ExchangeFile file = (ExchangeFile) this.payload;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(fileExchangeActivity, "this$0");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(file, "$file");
                FileSaver.INSTANCE.getClass();
                String uri = file.uri;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(uri, "uri");
                String mime = file.mime;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mime, "mime");
                try {
                    // The intent carries both data/type and a ClipData holding the same URI, plus
                    // flag 1 (FLAG_GRANT_READ_URI_PERMISSION). Together these let the receiving
                    // app read the URI.
                    Uri fileUri = Uri.parse(uri);
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setDataAndType(fileUri, mime);
                    intent.setClipData(ClipData.newRawUri("", fileUri));
                    intent.addFlags(1);
                    fileExchangeActivity.startActivity(intent);
                    return;
                } catch (Exception ignored) {
                    Toast.makeText(fileExchangeActivity, R.string.file_open_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
            case 4:
                FileExchangeActivity activity = (FileExchangeActivity) this.target;
                LanPeer peer = (LanPeer) this.payload;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "this$0");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(peer, "$peer");
                FileExchangeSession session = activity.exchange;
                if (session == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("exchange");
                    throw null;
                }
                // The tap is ignored if the session is already connected or the activity is busy,
                // so repeated taps cannot start a second send.
                if (session.connected || activity.busy) {
                    return;
                }
                ExchangeBatch batch = activity.findOpenBatch();
                // With no open batch, the user is asked to choose one and nothing else changes.
                if (batch == null) {
                    activity.showToast(R.string.exchange_choose_batch);
                    return;
                }
                FileExchangeSession sendingSession = activity.exchange;
                if (sendingSession == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("exchange");
                    throw null;
                }
                // The session is read and checked again. Incoming batches and batches not listed
                // in the session are never sent, and those cases return silently.
                if (sendingSession.connected || batch.incoming || !sendingSession.batches.contains(batch)) {
                    return;
                }
                // The batch's files are copied into a new list, which fixes the transfer order at
                // this moment. An empty batch stops after this assignment, leaving transfers empty
                // and all other state unchanged.
                sendingSession.transfers = kotlin.collections.CollectionsKt.toList(batch.files);
                if (!sendingSession.transfers.isEmpty()) {
                    sendingSession.outgoingBatch = batch;
                    String peerName = peer.name;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(peerName, "<set-?>");
                    batch.peer = peerName;
                    // Every file is reset to pending with zero bytes received, so a batch sent
                    // before starts again from the beginning.
                    for (ExchangeFile transfer : sendingSession.transfers) {
                        transfer.getClass();
                        transfer.state = "pending";
                        transfer.received = 0L;
                    }
                    // Index 0 and the connecting state mark the first file as in progress. Setting
                    // connected to true here makes the guard above reject further taps while the
                    // connection is being made.
                    sendingSession.fileIndex = 0;
                    ExchangeFile currentFile = kotlin.collections.CollectionsKt.first(sendingSession.transfers);
                    currentFile.getClass();
                    currentFile.state = "connecting";
                    sendingSession.finished = false;
                    sendingSession.connected = true;
                    // The timeout is scheduled and listeners are notified before the connect
                    // action is queued through executeOnWorker. As a result, the session already
                    // reports connecting when the attempt starts.
                    sendingSession.scheduleTimeout();
                    sendingSession.notifyStateChanged();
                    ClientSession connection = sendingSession.connection;
                    connection.getClass();
                    connection.executeOnWorker(new ConnectPeerAction(connection, peer));
                    return;
                }
                return;
            case 5:
                MainActivity mainActivity = (MainActivity) this.target;
                TextView colorValue = (TextView) this.payload;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(colorValue, "$colorValue");
                // The stored colour is always shown fully opaque.
                int color = mainActivity.getSharedPreferences("playback", 0).getInt("captureIndicatorColor", mainActivity.getResources().getColor(R.color.selvivia_capture_indicator)) | 0xff000000;
                CaptureColorSaver captureColorSaver = new CaptureColorSaver(mainActivity, colorValue);
                Resources resources = mainActivity.getResources();
                int pixelDimension = AppHelpers.getPixelDimension(resources, R.dimen.dp20);
                LinearLayout linearLayout = new LinearLayout(mainActivity);
                linearLayout.setOrientation(1);
                linearLayout.setPadding(pixelDimension, pixelDimension, pixelDimension, pixelDimension);
                // The current colour, the two flags and the hsv array are shared mutable holders.
                // Every listener built below receives the same instances, so a change made through
                // one control is visible to the others.
                kotlin.jvm.internal.Ref.IntRef colorRef = new kotlin.jvm.internal.Ref.IntRef();
                colorRef.element = color;
                kotlin.jvm.internal.Ref.BooleanRef stateRef = new kotlin.jvm.internal.Ref.BooleanRef();
                kotlin.jvm.internal.Ref.BooleanRef otherStateRef = new kotlin.jvm.internal.Ref.BooleanRef();
                float[] hsv = new float[3];
                // The hsv array starts from the opaque stored colour. For example, pure red
                // 0xffff0000 gives hue 0, saturation 1 and value 1.
                Color.colorToHSV(color, hsv);
                HsvPickerView hsvPickerView = new HsvPickerView(mainActivity);
                linearLayout.addView(hsvPickerView, new LinearLayout.LayoutParams(-1, AppHelpers.getPixelDimension(resources, R.dimen.dp92)));
                LinearLayout modeRow = new LinearLayout(mainActivity);
                modeRow.setOrientation(0);
                // Two mode buttons are built in label order, RGB first and HSV second. Each takes
                // an equal share of the row width and has its padding, minimum sizes and press
                // animation removed.
                Iterable modeLabels = kotlin.collections.CollectionsKt.listOf(new Integer[]{R.string.color_rgb, R.string.color_hsv});
                ArrayList modeButtons = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(modeLabels, 10));
                Iterator modeIterator = modeLabels.iterator();
                while (modeIterator.hasNext()) {
                    int labelRes = ((Number) modeIterator.next()).intValue();
                    Button button = new Button(mainActivity);
                    button.setText(labelRes);
                    AppHelpers.applyBodyTextStyle(resources, button);
                    button.setAllCaps(false);
                    button.setMinWidth(0);
                    button.setMinimumWidth(0);
                    button.setMinHeight(0);
                    button.setMinimumHeight(0);
                    button.setPadding(0, 0, 0, 0);
                    button.setStateListAnimator(null);
                    modeRow.addView(button, new LinearLayout.LayoutParams(0, -1, 1.0f));
                    modeButtons.add(button);
                }
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, AppHelpers.getPixelDimension(resources, R.dimen.dp40));
                layoutParams.topMargin = AppHelpers.getPixelDimension(resources, R.dimen.dp8);
                layoutParams.bottomMargin = AppHelpers.getPixelDimension(resources, R.dimen.dp12);
                kotlin.Unit unit = kotlin.Unit.INSTANCE;
                linearLayout.addView(modeRow, layoutParams);
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(resources.getDimension(R.dimen.dp8));
                gradientDrawable.setStroke(AppHelpers.getPixelDimension(resources, R.dimen.dp1), resources.getColor(R.color.selvivia_divider));
                gradientDrawable.setColor(colorRef.element);
                // Three channel rows are created with the red, green and blue labels. The same
                // rows and bars are later passed to the listeners together with the HSV label
                // list.
                List rgbLabels = kotlin.collections.CollectionsKt.listOf(new Integer[]{R.string.color_red, R.string.color_green, R.string.color_blue});
                List hsvLabels = kotlin.collections.CollectionsKt.listOf(new Integer[]{R.string.color_hue, R.string.color_saturation, R.string.color_value});
                ArrayList channelLabels = new ArrayList();
                ArrayList seekBars = new ArrayList();
                ArrayList channelValues = new ArrayList();
                Iterator rgbIterator = rgbLabels.iterator();
                while (rgbIterator.hasNext()) {
                    int labelRes = ((Number) rgbIterator.next()).intValue();
                    LinearLayout channelRow = new LinearLayout(mainActivity);
                    channelRow.setGravity(16);
                    TextView channelLabel = new TextView(mainActivity);
                    channelLabel.setText(labelRes);
                    AppHelpers.applyBodyTextStyle(resources, channelLabel);
                    channelLabels.add(channelLabel);
                    channelRow.addView(channelLabel, new LinearLayout.LayoutParams(0, -2, 1.0f));
                    TextView channelValue = new TextView(mainActivity);
                    AppHelpers.applyBodyTextStyle(resources, channelValue);
                    channelValue.setGravity(8388613);
                    channelValues.add(channelValue);
                    channelRow.addView(channelValue, new LinearLayout.LayoutParams(-2, -2));
                    linearLayout.addView(channelRow, new LinearLayout.LayoutParams(-1, -2));
                    SeekBar seekBar = new SeekBar(mainActivity);
                    // Each channel bar runs from 0 to 255, one step per value of an 8-bit colour
                    // component.
                    seekBar.setMax(255);
                    seekBars.add(seekBar);
                    linearLayout.addView(seekBar, new LinearLayout.LayoutParams(-1, AppHelpers.getPixelDimension(resources, R.dimen.dp48)));
                }
                TextView hexLabel = new TextView(mainActivity);
                hexLabel.setText(R.string.color_hex);
                AppHelpers.applyBodyTextStyle(resources, hexLabel);
                linearLayout.addView(hexLabel);
                EditText editText = new EditText(mainActivity);
                editText.setId(View.generateViewId());
                AppHelpers.applyBodyTextStyle(resources, editText);
                editText.setHintTextColor(resources.getColor(R.color.selvivia_settings_label));
                editText.setInputType(528385);
                editText.setSingleLine();
                editText.setFilters(new InputFilter.LengthFilter[]{new InputFilter.LengthFilter(7)});
                LinearLayout hexRow = new LinearLayout(mainActivity);
                hexRow.setGravity(16);
                View swatch = new View(mainActivity);
                // The swatch shows the shared GradientDrawable, filled with the current colour and
                // outlined with a divider-coloured stroke. The listeners receive the same drawable
                // instance.
                swatch.setBackground(gradientDrawable);
                LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(AppHelpers.getPixelDimension(resources, R.dimen.dp32), AppHelpers.getPixelDimension(resources, R.dimen.dp32));
                swatchParams.setMarginEnd(AppHelpers.getPixelDimension(resources, R.dimen.dp12));
                kotlin.Unit swatchUnit = kotlin.Unit.INSTANCE;
                hexRow.addView(swatch, swatchParams);
                hexRow.addView(editText, new LinearLayout.LayoutParams(0, -2, 1.0f));
                linearLayout.addView(hexRow, new LinearLayout.LayoutParams(-1, -2));
                int buttonIndex = 0;
                // Each mode listener receives its button's position, 0 for RGB and 1 for HSV. The
                // negative-index check could fire only after integer overflow, so it is never hit
                // with two buttons.
                for (Object modeButton : modeButtons) {
                    int nextButtonIndex = buttonIndex + 1;
                    if (buttonIndex < 0) {
                        kotlin.collections.CollectionsKt.throwIndexOverflow();
                        throw null;
                    }
                    ((Button) modeButton).setOnClickListener(new ColorPickerClickListener(buttonIndex, mainActivity, resources, gradientDrawable, editText, hsvPickerView, modeButtons, hsvLabels, rgbLabels, channelLabels, seekBars, channelValues, otherStateRef, stateRef, colorRef, hsv));
                    buttonIndex = nextButtonIndex;
                }
                hsvPickerView.setOnSelected(new HsvChangeHandler(mainActivity, resources, gradientDrawable, editText, hsvPickerView, modeButtons, hsvLabels, rgbLabels, channelLabels, seekBars, channelValues, stateRef, otherStateRef, colorRef, hsv));
                int seekBarIndex = 0;
                // Likewise, each bar's listener receives its channel index, 0, 1 or 2, in the
                // order the rows were added.
                for (Object bar : seekBars) {
                    int nextSeekBarIndex = seekBarIndex + 1;
                    if (seekBarIndex < 0) {
                        kotlin.collections.CollectionsKt.throwIndexOverflow();
                        throw null;
                    }
                    ((SeekBar) bar).setOnSeekBarChangeListener(new ColorSeekBarListener(seekBarIndex, mainActivity, resources, gradientDrawable, editText, hsvPickerView, seekBars, modeButtons, hsvLabels, rgbLabels, channelLabels, channelValues, stateRef, otherStateRef, colorRef, hsv));
                    seekBarIndex = nextSeekBarIndex;
                }
                editText.addTextChangedListener(new ColorFieldWatcher(mainActivity, resources, gradientDrawable, editText, hsvPickerView, modeButtons, hsvLabels, rgbLabels, channelLabels, seekBars, channelValues, stateRef, otherStateRef, colorRef, hsv));
                // This runs only after every listener is attached, with true as the last argument.
                // Any change it makes to the controls therefore goes through the same shared
                // holders the listeners use.
                AppHelpers.updateColorPicker(stateRef, otherStateRef, hsv, colorRef, modeButtons, hsvPickerView, gradientDrawable, editText, hsvLabels, rgbLabels, channelLabels, seekBars, channelValues, mainActivity, resources, true);
                WeakHashMap<TextView, TextIcons.IconLayout> iconCache = TextIcons.iconCache;
                AlertDialog.Builder builder = TextIcons.createDialogOptional(mainActivity, R.string.rpp_capture_indicator_color, R.string.color_confirm, R.string.color_cancel, null, 48);
                // The column is wrapped in a filling ScrollView so the tall stack of rows can
                // scroll when the dialog is short.
                ScrollView scrollView = new ScrollView(mainActivity);
                scrollView.setFillViewport(true);
                scrollView.addView(linearLayout);
                scrollView.setFocusableInTouchMode(true);
                AlertDialog dialog = builder.setView(scrollView).create();
                // The dialog, the hex field and the CaptureColorSaver, which holds the activity
                // and the colour label, are handed to the show listener. Nothing else in this
                // branch references the saver.
                dialog.setOnShowListener(new DialogShowListener(0, dialog, mainActivity, editText, captureColorSaver));
                dialog.show();
                return;
            default:
                LinearLayout advanced = (LinearLayout) this.target;
                RippleButton more = (RippleButton) this.payload;
                int defaultIndex = RemoteStorageDockerActivity.DEFAULT_INDEX;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(advanced, "$advanced");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(more, "$more");
                // Visibility flips between VISIBLE (0) and GONE (8). The button label is then set
                // from the new visibility, so it reads less while the section is shown and more
                // while it is hidden.
                advanced.setVisibility(advanced.getVisibility() == 0 ? 8 : 0);
                more.setText(advanced.getVisibility() == 0 ? R.string.storage_less : R.string.storage_more);
                return;
        }
    }
}
