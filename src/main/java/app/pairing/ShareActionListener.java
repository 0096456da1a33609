/*
 * Handles clicks for several screens. kind picks the branch, target is cast to the fragment, field
 * or activity that branch needs, and messageId carries a string resource or tab argument. Kind 0
 * switches a host fragment tab, and kind 1 fills an input with a string. Kind 2 starts a media,
 * document or text selection for a file exchange. Any other kind forwards a pending share's files
 * to the exchange screen or the main activity.
 */
package app.pairing;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.callbacks.DismissAction;
import app.callbacks.ExchangeBatch;
import app.callbacks.ExchangeFile;
import app.callbacks.FileExchangeSession;
import app.callbacks.InputDialogShowListener;
import com.selvivia.src.AlbumPickerActivity;
import com.selvivia.src.FileExchangeActivity;
import com.selvivia.src.MainActivity;
import com.selvivia.src.PendingShareActivity;
import com.selvivia.src.R;
import kotlin.jvm.internal.Intrinsics;
import ui.icons.TextIcons;
import selvivia.common.AppHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class ShareActionListener implements View.OnClickListener {
    public final int kind;
    public final KeyEvent.Callback target;
    /**
     * Holds a string resource id for kinds 1 to 3 and the tab argument for kind 0.
     */
    public final int messageId;

    public ShareActionListener(KeyEvent.Callback target, int messageId, int kind) {
        this.target = target;
        this.messageId = messageId;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                HostFragment host = (HostFragment) target;
                Intrinsics.checkNotNullParameter(host, "this$0");
                host.selectTab(messageId);
                return;
            case 1:
                EditText editText = (EditText) target;
                Intrinsics.checkNotNullParameter(editText, "$input");
                // setText(int) loads the string resource, and the selection call then puts the
                // cursor after it.
                editText.setText(messageId);
                editText.setSelection(editText.getText().length());
                return;
            case 2:
                FileExchangeActivity activity = (FileExchangeActivity) target;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Clicks are ignored while the activity is busy.
                if (activity.busy) {
                    return;
                }
                FileExchangeSession session = activity.exchange;
                // An exchange that was never assigned throws the uninitialized-property error
                // instead of continuing.
                if (session == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("exchange");
                    throw null;
                }
                boolean connected = session.connected;
                // No new selection starts while the session is connected.
                if (connected) {
                    return;
                }
                if (messageId == R.string.exchange_select_media) {
                    // The album picker's result returns under request code 902.
                    activity.startActivityForResult(new Intent(activity, AlbumPickerActivity.class).putExtra("fileExchange", true), 902);
                    return;
                }
                // Any id other than media and text opens the system document picker.
                if (messageId != R.string.exchange_select_text) {
                    try {
                        // Flags 65 grant read and persistable URI permission, and multiple
                        // selection is allowed for any MIME type.
                        Intent picker = new Intent("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("*/*").putExtra("android.intent.extra.ALLOW_MULTIPLE", true).addFlags(65);
                        activity.startActivityForResult(picker, 900);
                        return;
                    } catch (Exception e) {
                        activity.showToast(R.string.picker_unavailable);
                        return;
                    }
                }
                // Text entry: any open dialog is closed before the new one is built.
                activity.dismissDialog();
                ViewGroup column = activity.createColumn(true);
                EditText editText2 = new EditText(activity);
                // Reopening the dialog restores the previously drafted text.
                editText2.setText(activity.textDraft);
                editText2.setHint(R.string.exchange_text_hint);
                editText2.setTextColor(editText2.getResources().getColor(R.color.selvivia_text_primary));
                editText2.setHintTextColor(editText2.getResources().getColor(R.color.selvivia_settings_label));
                // Unit 0 is pixels, so the dimension resource already gives the pixel size.
                editText2.setTextSize(0, editText2.getResources().getDimension(R.dimen.sp16));
                // Input type 147457 means multi-line text with sentence capitalisation, and
                // gravity 8388659 places text at top-start.
                editText2.setInputType(147457);
                editText2.setGravity(8388659);
                editText2.setMinLines(4);
                editText2.setMaxLines(8);
                column.addView(editText2, new LinearLayout.LayoutParams(-1, -2));
                AlertDialog create = TextIcons.createDialogOptional(activity, R.string.exchange_select_text, R.string.exchange_text_add, R.string.exchange_cancel, null, 48).setView(column).create();
                // Both listeners receive the field and the activity, so the text can be handled
                // when the dialog is shown or dismissed.
                create.setOnShowListener(new InputDialogShowListener(create, editText2, activity));
                create.setOnDismissListener(new DismissAction(activity, editText2, create, 1));
                // The dialog is kept on the activity so that later dismissDialog calls can close
                // it.
                activity.pairingDialog = create;
                create.show();
                editText2.requestFocus();
                Window window = create.getWindow();
                if (window != null) {
                    // Mode 21 keeps the keyboard visible and resizes the window around it.
                    window.setSoftInputMode(21);
                    return;
                }
                return;
            default:
                PendingShareActivity activity2 = (PendingShareActivity) target;
                Intrinsics.checkNotNullParameter(activity2, "this$0");
                // Clicks do nothing unless restoreSelection is set.
                if (activity2.restoreSelection) {
                    ExchangeBatch selection = activity2.selection;
                    if (selection.files.isEmpty()) {
                        Toast.makeText(activity2, R.string.media_empty, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    List<ExchangeFile> files = selection.files;
                    // For example, image/png and video/mp4 are kept, while application/pdf is
                    // dropped.
                    if (messageId == R.string.pending_cast) {
                        // Only images, audio and video can be cast.
                        List<ExchangeFile> arrayList = new ArrayList<>();
                        for (Object obj : files) {
                            ExchangeFile exchangeFile = (ExchangeFile) obj;
                            boolean z = true;
                            if (!kotlin.text.StringsKt.startsWith(exchangeFile.mime, "image/", false) && !kotlin.text.StringsKt.startsWith(exchangeFile.mime, "audio/", false) && !kotlin.text.StringsKt.startsWith(exchangeFile.mime, "video/", false)) {
                                z = false;
                            }
                            if (z) {
                                arrayList.add(exchangeFile);
                            }
                        }
                        files = arrayList;
                    }
                    // An empty list here means no selected file can be cast.
                    if (files.isEmpty()) {
                        Toast.makeText(activity2, R.string.pending_unsupported, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ArrayList<Uri> arrayList2 = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(files, 10));
                    for (ExchangeFile exchangeFile2 : files) {
                        arrayList2.add(Uri.parse(exchangeFile2.uri));
                    }
                    List<Uri> uris = arrayList2;
                    Intent next = null;
                    // For pending_exchange, the URIs go straight to the file exchange screen.
                    if (messageId == R.string.pending_exchange) {
                        next = AppHelpers.buildUriIntent(activity2, FileExchangeActivity.class, uris);
                    } else {
                        // Without a main activity, next stays null and the click ends without
                        // leaving this screen.
                        MainActivity main = activity2.mainActivity;
                        if (main != null) {
                            int status = 1;
                            // Only pending_send sends; other ids, such as pending_cast, import
                            // with send false.
                            boolean send = messageId == R.string.pending_send;
                            boolean success = true;
                            // Importing requires both a connection and a core session; otherwise a
                            // toast explains and status drops to 0.
                            if (!main.connected || main.getCoreSession() == null) {
                                main.showToast(R.string.connect_first);
                                status = 0;
                            } else if (files.isEmpty()) {
                                main.showToast(R.string.media_empty);
                                status = 0;
                            } else {
                                main.selectTab(1);
                                ArrayList<Uri> arrayList3 = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(files, 10));
                                for (ExchangeFile exchangeFile3 : files) {
                                    arrayList3.add(Uri.parse(exchangeFile3.uri));
                                }
                                List<Uri> uris2 = arrayList3;
                                // The map is sized from the file count but never below 16 buckets.
                                int capacity = kotlin.collections.MapsKt.mapCapacity(kotlin.collections.CollectionsKt.collectionSizeOrDefault(files, 10));
                                if (capacity < 16) {
                                    capacity = 16;
                                }
                                LinkedHashMap<String, String> destMap = new LinkedHashMap<>(capacity);
                                for (ExchangeFile exchangeFile4 : files) {
                                    // Each URI maps to its MIME type; a duplicated URI keeps one
                                    // entry with the last MIME seen.
                                    destMap.put(exchangeFile4.uri, exchangeFile4.mime);
                                }
                                MainActivity.importWithDefaults(main, uris2, send, null, destMap, false, 20);
                            }
                            if (status != 1) {
                                success = false;
                            }
                            if (success) {
                                // The flags bring an existing MainActivity to the front, clearing
                                // activities above it, rather than stacking a new one.
                                next = AppHelpers.buildUriIntent(activity2, MainActivity.class, uris).addFlags(603979776);
                            }
                        }
                    }
                    // next is null when the main activity was missing or refused the import.
                    if (next == null) {
                        return;
                    }
                    activity2.startActivity(next);
                    // This screen finishes only after the next screen has been started.
                    activity2.finish();
                    return;
                }
                return;
        }
    }
}
