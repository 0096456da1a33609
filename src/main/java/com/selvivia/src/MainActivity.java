package com.selvivia.src;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import app.async.TaskRunnable;
import app.async.TaskRunnable2;
import app.callbacks.BatchItemLongClickListener;
import app.callbacks.CastImportTask;
import app.callbacks.DispatchRunnable;
import app.callbacks.FileExchangeMenuListener;
import app.callbacks.FileTransferQueue;
import app.callbacks.InputDismissListener;
import app.callbacks.MainActionClickListener;
import app.callbacks.MainActivityClickListener;
import app.callbacks.PanelUpdater;
import app.callbacks.RemotePlaybackHandler;
import app.callbacks.SessionDialogListener;
import app.core.CoreClient;
import app.media.ExoMediaPlayer;
import app.media.Playback;
import app.media.Player;
import app.media.PlayerControlsView;
import app.media.codec.CastSettings;
import app.pairing.FileSaver;
import app.pairing.HostFragment;
import app.pairing.LongClickHandler;
import app.pairing.ViewClickListener;
import app.transfer2.AnimatedButton;
import app.callbacks.CommandDispatcher;
import app.callbacks.SessionIdProvider;
import app.callbacks.StorageProber;
import app.transfer2.RoundedActionButton;
import app.ui.ResourceColors;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import ui.icons.TextIcons;

/**
 * The sending side's host screen ("src"): the devices list, the Cast tab and the settings.
 * instanceRef lets other screens reach the live instance.
 */
public class MainActivity extends HostFragment {
    public static WeakReference<MainActivity> instanceRef = new WeakReference<>(null);

    /** Request codes: the document picker (1 adds to the linked session, 2 starts a new set),
     * MediaProjection consent, the album picker and the permissions asked here. */
    static final int REQUEST_PICK_APPEND = 1;
    static final int REQUEST_PICK = 2;
    static final int REQUEST_CAPTURE = 3;
    static final int REQUEST_ALBUM = 201;
    public static final int REQUEST_MEDIA_LOCATION = 209;
    static final int REQUEST_RECORD_AUDIO = 210;
    static final int REQUEST_OVERLAY = 211;
    /** ViewClickListener's folder picker. */
    public static final int REQUEST_SAVE_DIRECTORY = 704;

    /** The action buttons of the Cast tab, in screen order, with their icons. */
    static final int[][] ACTIONS = {
            {R.string.rpp_cast_start, R.drawable.ic_cast},
            {R.string.audio_forward, R.drawable.ic_file_type_audio},
            {R.string.cast_album, R.drawable.ic_album},
            {R.string.send_files, R.drawable.ic_transfer},
            {R.string.send_text, R.drawable.ic_file_type_text},
            {R.string.cast_webpage, R.drawable.ic_file},
            {R.string.cast_stream, R.drawable.ic_play},
            {R.string.cast_remote_storage, R.drawable.ic_storage},
            {R.string.send_remote_storage, R.drawable.ic_storage},
    };

    /** Mirrors the session's attached state, updated through onBusyChanged. */
    public boolean connected;
    /** Set in onDestroy; background results check it before touching the screen. */
    public boolean destroyed2;
    /** Bumped whenever a new set of media replaces the old one; stale results compare it. */
    public int transferGeneration;
    /** Port of the core's HTTPS media server, 0 until it was started. */
    public int mediaServerPort;
    /** Session the "add files" picker was opened for. */
    public String pendingSessionId = "";
    /** Session a cast runs for, null while nothing is cast. */
    public String activeSessionId;
    /** Retry kept while ACCESS_MEDIA_LOCATION is asked (request 209). */
    public Function1<Boolean, Unit> pendingPermissionCallback;

    public List<MediaItem> mediaItems = Collections.emptyList();
    /** Cache folders holding the copies behind mediaItems. */
    public List sourceFiles = Collections.emptyList();
    public List<MediaItem> previousMedia = Collections.emptyList();
    /** Ids removed from the transfer list while their rows stayed in mediaItems. */
    public final Set<String> removedIds = new HashSet<>();
    public final Set<String> selectedIds = new LinkedHashSet<>();
    public int selectedIndex;

    /** Transfer ids offered to the peer and not finished yet. */
    public final Set<String> pendingTransfers = new LinkedHashSet<>();
    /** Last transfer state per media id of the list. */
    public final Map<String, String> transferStates = new HashMap<>();
    /** Label and bar of each transfer row; index i belongs to mediaItems index i. */
    public final ArrayList<Pair<TextView, ProgressBar>> progressViews = new ArrayList<>();
    /** Id of the file offer in flight, empty when none. */
    public String transferId = "";
    /** True while the items are sent one after another; queueIndex is the one in flight. */
    public boolean queueMode;
    public int queueIndex = -1;

    public int currentIndex = -1;
    /** Play id of the current item, so stale thumbnail scrolls and states are dropped. */
    public String currentKey = "";
    public String currentTitle = "";
    public String currentSource = "";
    public String playbackState = "idle";
    public boolean playbackActive;
    /** 0 mirrors through WebRTC, 1 as media packets (pref "screenMode"). */
    public int screenMode;

    public String draftText = "";
    public AlertDialog dialog;

    public TextView status;
    public TextView statusText;
    public ViewGroup transferArea;
    public LinearLayout previewArea;
    public LinearLayout thumbnails;
    public HorizontalScrollView thumbnailScroll;
    public PlayerControlsView panel;
    public Player player;
    public FileTransferQueue transferSession;
    /** Settings: where received files are saved. */
    public AnimatedButton saveDirectoryButton;

    /** Arguments of the open document picker and capture consent. */
    boolean pickSend;
    boolean pickAppend;
    boolean captureAudioOnly;
    /** The capture consent follows when the overlay settings screen returns. */
    boolean captureAfterOverlay;
    final ArrayList<View> actionButtons = new ArrayList<>();
    /** Imports copy whole files, so they run apart from the status worker. */
    final ExecutorService importExecutor = Executors.newSingleThreadExecutor();

    @Override
    public String getRole() {
        return "src";
    }

    @Override
    public int getTitleResId() {
        return R.string.app_display_name;
    }

    @Override
    public int getLogoResId() {
        return R.drawable.ic_cast;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        instanceRef = new WeakReference<>(this);
        // Read before super.onCreate, which builds the settings section that shows it.
        screenMode = getPrefs().getInt("screenMode", 0);
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) openPending(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openPending(intent);
    }

    /** Files shared while no MainActivity lived come back here; the share screen takes them again. */
    void openPending(Intent intent) {
        if (intent == null || !"com.selvivia.src.OPEN_PENDING".equals(intent.getAction())) return;
        Intent forward = new Intent(intent).setClass(this, PendingShareActivity.class);
        forward.setAction(intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM) != null
                ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        startActivity(forward);
    }

    @Override
    public boolean isRefreshable() {
        return true;
    }

    @Override
    public void onAnchorReady(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add(R.string.file_exchange).setOnMenuItemClickListener(new FileExchangeMenuListener(this));
        menu.show();
    }

    /** The Cast tab: the action buttons, the status line, the transfer list and the media panel. */
    @Override
    public void addRoleSection() {
        LinearLayout page = getContent();
        LinearLayout row = null;
        for (int i = 0; i < ACTIONS.length; i++) {
            // Two buttons share a row.
            if (i % 2 == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setClipChildren(false);
                row.setClipToPadding(false);
                page.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            RoundedActionButton button = new RoundedActionButton(this, ACTIONS[i][0],
                    ACTIONS[i][1], R.drawable.src_gradient_bg, 1);
            button.setOnClickListener(new MainActivityClickListener(ACTIONS[i][0], this));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            params.setMarginStart(dp(R.dimen.dp8));
            params.setMarginEnd(dp(R.dimen.dp8));
            params.topMargin = dp(R.dimen.dp8);
            row.addView(button, params);
            actionButtons.add(button);
        }

        TextView statusView = new TextView(this);
        statusView.setText(R.string.media_empty);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sp16));
        statusView.setTextColor(ResourceColors.getColor(this, R.color.selvivia_text_secondary));
        statusView.setGravity(Gravity.CENTER);
        statusView.setPadding(0, dp(R.dimen.dp16), 0, dp(R.dimen.dp16));
        page.addView(statusView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        status = statusView;
        statusText = statusView;

        LinearLayout transfers = new LinearLayout(this);
        transfers.setOrientation(LinearLayout.VERTICAL);
        page.addView(transfers, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        transferArea = transfers;

        // The panel drives the peer's player; the local player only feeds its idle state.
        player = new ExoMediaPlayer(this, false, false);
        panel = new PlayerControlsView(this, player, 0, false, 20);
        panel.setOnCommand(new RemotePlaybackHandler(this, panel));
        panel.setHostWindow(getWindow());
        player.observePlayback(new PanelUpdater(this));
        LinearLayout preview = new LinearLayout(this);
        preview.setOrientation(LinearLayout.VERTICAL);
        preview.setVisibility(View.GONE);
        preview.addView(panel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        LinearLayout strip = new LinearLayout(this);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        strip.setPadding(0, dp(R.dimen.dp8), 0, dp(R.dimen.dp8));
        scroll.addView(strip, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        preview.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Adds files to the set being cast (shown with it).
        RoundedActionButton add = new RoundedActionButton(this, R.string.cast_add_files, R.drawable.ic_file,
                R.drawable.src_gradient_bg, 1);
        add.setOnClickListener(new MainActionClickListener(this, 2));
        preview.addView(add, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        page.addView(preview, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        previewArea = preview;
        thumbnails = strip;
        thumbnailScroll = scroll;
        updateViews();
    }

    /** The mirroring settings card and the save directory of received files, between the general settings and About. */
    @Override
    public void addExtraSections() {
        addSettingsSection(R.string.rpp_cast_mode, new CastSettingsSection(this));
        addSettingsSection(R.string.save_directory, () -> {
            // A tap picks a folder (request 704), a long press goes back to Download.
            saveDirectoryButton = new AnimatedButton(this, R.color.selvivia_text_primary, R.dimen.dp12, 0);
            showSaveDirectory();
            saveDirectoryButton.setOnClickListener(new ViewClickListener(this, 1));
            saveDirectoryButton.setOnLongClickListener(new LongClickHandler(this, saveDirectoryButton, 0));
            container().addView(saveDirectoryButton, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return null;
        });
    }

    private void showSaveDirectory() {
        saveDirectoryButton.setText(getString(R.string.save_directory) + " · " + FileSaver.getDirectoryName(this));
    }

    /** The layout a settings section being built adds its rows to. */
    public LinearLayout container() {
        return getContent();
    }

    /** Playback and capture preferences ("playback"). */
    public SharedPreferences getPrefs() {
        return getSharedPreferences("playback", MODE_PRIVATE);
    }

    public int dimenPx(int resource) {
        return dp(resource);
    }

    public int dimenPixels(int resource) {
        return dp(resource);
    }

    public int getDimensionPixels(int resource) {
        return dp(resource);
    }

    public void showMessage(int resource) {
        showToast(resource);
    }

    @Override
    public void onBusyChanged(boolean connected) {
        this.connected = connected;
        if (!connected) {
            // A cast or a transfer cannot outlive its session.
            if (activeSessionId != null) stopCast();
            if (transferId.length() > 0 || queueMode) {
                cancelPendingTransfer();
                markFailedTransfers();
            }
            playbackActive = false;
        }
        updateViews();
    }

    @Override
    public void onSessionReady() {
        // Sends chosen remote-storage files to the device (the explorer's send button).
        transferSession = new FileTransferQueue(this, new StorageProber(this, new SessionIdProvider(this),
                (kotlin.jvm.functions.Function3<String, JSONObject, kotlin.jvm.functions.Function1<? super Boolean, kotlin.Unit>, kotlin.Unit>)
                        (command, payload, callback) -> {
                            sendCommand(command, payload, callback);
                            return kotlin.Unit.INSTANCE;
                        }), new SessionIdProvider(this), new CommandDispatcher(this));
        refreshState();
        updateViews();
    }

    /** Re-reads the connection from the session's attach state and the last ack. */
    public void refreshState() {
        connected = session != null && attachedPeerId != null && lastState != null;
    }

    /** Enables the session actions while connected; the capture buttons always work. */
    public void updateViews() {
        for (View button : actionButtons) {
            button.setAlpha(connected || actionButtons.indexOf(button) < 2 ? 1f : 0.5f);
        }
        if (transferArea != null) transferArea.setVisibility(progressViews.isEmpty() ? View.GONE : View.VISIBLE);
        if (status != null && mediaItems.isEmpty() && transferArea != null && progressViews.isEmpty()) {
            status.setVisibility(View.VISIBLE);
        }
    }

    public void updateUi(int reason) {
        updateViews();
    }

    // ---- importing media ----------------------------------------------------------------------

    /**
     * Kotlin-style defaults for importAndSend: bit 0 uris (empty), 1 send (false), 2 text (null),
     * 3 headers (empty), 4 append (false).
     */
    public static void importWithDefaults(MainActivity activity, List uris, boolean send, String text,
                                          Map<String, String> headers, boolean append, int mask) {
        if ((mask & 1) != 0) uris = Collections.emptyList();
        if ((mask & 2) != 0) send = false;
        if ((mask & 4) != 0) text = null;
        if ((mask & 8) != 0) headers = Collections.emptyMap();
        if ((mask & 16) != 0) append = false;
        activity.importAndSend(uris, send, text, headers, append);
    }

    /**
     * Imports uris (or text when it is non-null) and registers them with the core, then casts the
     * first item (send false) or offers all to the peer (send true). headers maps uri strings to
     * known MIME types. append adds to the current set instead of replacing it.
     */
    public void importAndSend(List<Uri> uris, boolean send, String text, Map<String, String> headers, boolean append) {
        CoreClient core = getCoreSession();
        JSONObject info = lastState;
        String sessionId = info != null ? info.optString("sessionId") : "";
        if (!connected || core == null || sessionId.isEmpty()) {
            showMessage(R.string.connect_first);
            return;
        }
        if (text == null && uris.isEmpty()) {
            showMessage(R.string.media_empty);
            return;
        }
        if (!append) {
            cancelPendingTransfer();
            transferGeneration++;
        }
        String bindHost = info.optString("localHost");
        status.setText(R.string.preparing_media);
        status.setVisibility(View.VISIBLE);
        importExecutor.execute(new CastImportTask(this, text, transferGeneration, core, uris,
                headers != null ? headers : Collections.emptyMap(), send, sessionId, bindHost, append));
    }

    /** Runs a core operation on the worker; success or failure come back on the main thread. */
    public void requestMediaPermission(Function1 operation, Function1 success, Function0 failure) {
        runAsync(operation, success, failure);
    }

    /**
     * Opens uri for registering by descriptor. Items that will leave the device (localOnly) keep
     * their location data, which needs ACCESS_MEDIA_LOCATION from Android 10 on.
     */
    public Pair<Uri, AssetFileDescriptor> openMediaDescriptor(Uri uri, String mime, boolean localOnly)
            throws PermissionException, FileNotFoundException {
        Uri source = uri;
        boolean media = "media".equals(uri.getAuthority())
                && (mime.startsWith("image/") || mime.startsWith("video/"));
        if (localOnly && media && Build.VERSION.SDK_INT >= 29) {
            if (checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new PermissionException(true);
            }
            source = MediaStore.setRequireOriginal(uri);
        }
        try {
            return new Pair<>(source, getContentResolver().openAssetFileDescriptor(source, "r"));
        } catch (SecurityException e) {
            throw new PermissionException(false);
        }
    }

    /** Removes the media ids from the core and deletes folder with the copies; failures are skipped. */
    public static void removeMedia(List ids, File folder, CoreClient client) {
        if (client != null) {
            for (Object id : ids) {
                try {
                    new RemoveMediaAction((String) id).invoke(client);
                } catch (Exception ignored) {
                    // the core drops unknown ids itself when the session ends
                }
            }
        }
        if (folder != null) FilesKt.deleteRecursively(folder);
    }

    /** Drops items from the core, then deletes files (the cache folders behind them), on the worker. */
    public void releaseMedia(List<MediaItem> items, List files) {
        if (items.isEmpty() && files.isEmpty()) return;
        // The copies are deleted whether or not the core could be reached.
        runAsync(new RemoveAllMediaAction(items), new DeleteFilesOnResult(files), new DeleteFilesAction(files));
    }

    /**
     * Drops removed items, and previous (media an earlier set left behind), from the core one by one;
     * a folder in previous (the copies of a failed grant, MediaRefreshTask) is deleted.
     */
    public void reloadMedia(List<MediaItem> items, List<?> previous) {
        for (List<?> list : java.util.Arrays.asList(items, previous)) {
            for (Object item : list) {
                if (item instanceof File) {
                    releaseMedia(Collections.emptyList(), Collections.singletonList(item));
                    continue;
                }
                // The core answers media.remove with its JSON response, which the no-op takes.
                runAsync((Function1) new RemoveItemAction((MediaItem) item), (Function1) NoOpJsonCallbackKt.getNoOpJsonCallback(),
                        NoOpCallbackKt.getNoOpCallback());
            }
        }
    }

    // ---- picking ------------------------------------------------------------------------------

    /** Opens the document picker; the result comes back under requestCode. */
    public static void pickFiles(MainActivity activity, boolean send, boolean append, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        if (!send) intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*", "audio/*"});
        activity.pickSend = send;
        activity.pickAppend = append;
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (android.content.ActivityNotFoundException e) {
            activity.showMessage(R.string.picker_unavailable);
        }
    }

    /**
     * Starts (or, while one runs, stops) a cast of the screen, or of the playback audio alone:
     * asks for MediaProjection consent under requestCode; onActivityResult starts MediaCastService.
     */
    public static void startCapture(MainActivity activity, boolean audioOnly, int requestCode) {
        // A second press stops the cast; a cast that ended by itself only clears its session.
        if (activity.activeSessionId != null) {
            boolean running = activity.castRunning();
            activity.stopCast();
            if (running) return;
        }
        JSONObject info = activity.lastState;
        if (!activity.connected || info == null) {
            activity.showMessage(R.string.connect_first);
            return;
        }
        if (audioOnly && Build.VERSION.SDK_INT < 29) {
            activity.showMessage(R.string.cast_audio_failed);
            return;
        }
        activity.captureAudioOnly = audioOnly;
        boolean wantsAudio = audioOnly || CastSettings.getPreferences(activity).getBoolean("captureAudio", true);
        // Playback capture records audio, so RECORD_AUDIO is asked once before the consent.
        if (wantsAudio && Build.VERSION.SDK_INT >= 29
                && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                && !activity.getPrefs().getBoolean("castAudioPermissionAsked", false)) {
            activity.getPrefs().edit().putBoolean("castAudioPermissionAsked", true).apply();
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            return;
        }
        activity.askOverlayThenConsent(requestCode);
    }

    /** The capture indicator draws over other apps; its permission is asked before the consent. */
    void askOverlayThenConsent(int requestCode) {
        if (getPrefs().getBoolean("captureIndicator", false) && Build.VERSION.SDK_INT >= 23
                && !Settings.canDrawOverlays(this)) {
            requestOverlayPermission(true);
        } else {
            askCaptureConsent(requestCode);
        }
    }

    /** Opens the system screen for "draw over other apps"; thenCapture asks the capture consent after it. */
    public void requestOverlayPermission(boolean thenCapture) {
        captureAfterOverlay = thenCapture;
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        try {
            startActivityForResult(intent, REQUEST_OVERLAY);
        } catch (android.content.ActivityNotFoundException e) {
            if (thenCapture) askCaptureConsent(REQUEST_CAPTURE);
        }
    }

    /** Whether MediaCastService still runs (getRunningServices still lists the app's own services). */
    @SuppressWarnings("deprecation")
    boolean castRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MediaCastService.class.getName().equals(info.service.getClassName())) return true;
        }
        return false;
    }

    void askCaptureConsent(int requestCode) {
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), requestCode);
    }

    /** Starts MediaCastService with the consent result; its offer goes to the peer as CAST_OFFER. */
    void startCastService(Intent projection) throws JSONException {
        JSONObject info = lastState;
        if (!connected || info == null) {
            showMessage(R.string.connect_first);
            return;
        }
        final String sessionId = info.getString("sessionId");
        JSONObject details = new JSONObject()
                .put("peerId", info.getString("peerId"))
                .put("sessionId", sessionId)
                .put("fingerprint", info.getString("fingerprint"))
                .put("mode", screenMode == 0 ? "webrtc" : "media")
                .put("audioOnly", captureAudioOnly);
        MediaCastService.listener = (peerId, offer) -> {
            if (sessionId.equals(activeSessionId)) {
                sendCommand("CAST_OFFER", offer, new PendingSessionReset(this, sessionId));
            }
        };
        activeSessionId = sessionId;
        Intent service = new Intent(this, MediaCastService.class)
                .putExtra(MediaCastService.EXTRA_PROJECTION, projection)
                .putExtra(MediaCastService.EXTRA_DETAILS, details.toString());
        if (Build.VERSION.SDK_INT >= 26) startForegroundService(service);
        else startService(service);
    }

    /** Ends a running cast. */
    public void stopCast() {
        activeSessionId = null;
        MediaCastService.listener = null;
        stopService(new Intent(this, MediaCastService.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The overlay settings screen gives no result; the cast goes on with or without it.
        if (requestCode == REQUEST_OVERLAY) {
            if (captureAfterOverlay && connected) askCaptureConsent(REQUEST_CAPTURE);
            captureAfterOverlay = false;
            return;
        }
        // A refused capture consent starts nothing; the message is the one of a failed cast of that kind.
        if (requestCode == REQUEST_CAPTURE && (resultCode != Activity.RESULT_OK || data == null)) {
            showMessage(captureAudioOnly ? R.string.cast_audio_failed : R.string.operation_failed);
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) return;
        switch (requestCode) {
            case REQUEST_SAVE_DIRECTORY:
                // The chosen tree is kept across restarts; FileSaver saves received files there.
                getContentResolver().takePersistableUriPermission(data.getData(),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                FileSaver.getPreferences(this).edit().putString("directory", data.getData().toString()).commit();
                showSaveDirectory();
                break;
            case REQUEST_PICK:
            case REQUEST_PICK_APPEND: {
                ArrayList<Uri> uris = new ArrayList<>();
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        uris.add(data.getClipData().getItemAt(i).getUri());
                    }
                } else if (data.getData() != null) {
                    uris.add(data.getData());
                }
                // Files added to a linked session are dropped when the session changed meanwhile.
                if (requestCode == REQUEST_PICK_APPEND && (lastState == null
                        || !pendingSessionId.equals(lastState.optString("sessionId")))) return;
                // Files added to the set (MainActionClickListener type 2) are cast, like the set they join.
                importAndSend(uris, pickSend, null, Collections.emptyMap(), pickAppend);
                break;
            }
            case REQUEST_ALBUM: {
                ArrayList<String> picked = data.getStringArrayListExtra("uris");
                ArrayList<String> mimes = data.getStringArrayListExtra("mimes");
                if (picked == null) return;
                ArrayList<Uri> uris = new ArrayList<>();
                LinkedHashMap<String, String> types = new LinkedHashMap<>();
                for (int i = 0; i < picked.size(); i++) {
                    uris.add(Uri.parse(picked.get(i)));
                    if (mimes != null && i < mimes.size()) types.put(picked.get(i), mimes.get(i));
                }
                importAndSend(uris, false, null, types, false);
                break;
            }
            case REQUEST_CAPTURE:
                try {
                    startCastService(data);
                } catch (JSONException e) {
                    showMessage(R.string.operation_failed);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == REQUEST_MEDIA_LOCATION) {
            Function1<Boolean, Unit> callback = pendingPermissionCallback;
            pendingPermissionCallback = null;
            if (callback != null) callback.invoke(granted);
        } else if (requestCode == REQUEST_RECORD_AUDIO) {
            // Without the permission the cast still runs, only without the playback audio.
            askOverlayThenConsent(REQUEST_CAPTURE);
        }
    }

    // ---- dialogs ------------------------------------------------------------------------------

    /** Asks for a web page (stream false) or stream URL to open on the peer. */
    public void showUrlDialog(boolean stream) {
        JSONObject info = lastState;
        if (dialog != null || info == null) return;
        String sessionId = info.optString("sessionId");
        EditText input = new EditText(this);
        input.setHint("https://");
        input.setTextColor(ResourceColors.getColor(this, R.color.selvivia_text_primary));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        LinearLayout layout = new LinearLayout(this);
        layout.setPadding(dp(R.dimen.dp24), 0, dp(R.dimen.dp24), 0);
        layout.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        AlertDialog urlDialog = TextIcons.createDialogOptional(this,
                stream ? R.string.cast_stream : R.string.cast_webpage, R.string.webpage_send,
                R.string.exchange_cancel, null, 48).setView(layout).create();
        urlDialog.setOnShowListener(new SessionDialogListener(urlDialog, input, this, sessionId, stream));
        urlDialog.setOnDismissListener(it -> dialog = null);
        dialog = urlDialog;
        urlDialog.show();
    }

    // ---- the cast list and playback -----------------------------------------------------------

    /** Shows the media panel with one thumbnail per item. */
    public void showPreview() {
        previewArea.setVisibility(View.VISIBLE);
        rebuildThumbnails();
    }

    public void selectPreview(int index) {
        playItem(index);
    }

    public void rebuildThumbnails() {
        thumbnails.removeAllViews();
        for (int i = 0; i < mediaItems.size(); i++) {
            MediaItem item = mediaItems.get(i);
            LinearLayout tile = new LinearLayout(this);
            tile.setOrientation(LinearLayout.VERTICAL);
            tile.setGravity(Gravity.CENTER_HORIZONTAL);
            tile.setPadding(dp(R.dimen.dp4), dp(R.dimen.dp4), dp(R.dimen.dp4), dp(R.dimen.dp4));
            tile.setSelected(i == currentIndex);
            tile.setBackgroundColor(ResourceColors.getColor(this,
                    i == currentIndex ? R.color.selvivia_accent : R.color.selvivia_background));
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageResource(item.media.mime.startsWith("audio/") ? R.drawable.ic_file_type_audio
                    : item.media.mime.startsWith("video/") ? R.drawable.ic_file_type_video : R.drawable.ic_file_type_image);
            tile.addView(image, new LinearLayout.LayoutParams(dp(R.dimen.dp88), dp(R.dimen.dp88)));
            TextView name = new TextView(this);
            name.setText(item.media.name);
            name.setMaxLines(1);
            name.setEllipsize(android.text.TextUtils.TruncateAt.END);
            name.setTextColor(ResourceColors.getColor(this, R.color.selvivia_text_primary));
            tile.addView(name, new LinearLayout.LayoutParams(dp(R.dimen.dp88), ViewGroup.LayoutParams.WRAP_CONTENT));
            tile.setOnClickListener(new MainActivityClickListener(this, i));
            tile.setOnLongClickListener(new BatchItemLongClickListener(this, i));
            thumbnails.addView(tile);
            importExecutor.execute(new TaskRunnable2(this, item, image, 14));
        }
    }

    /** Loads item index on the peer's player and makes it the current one. */
    public void playItem(int index) {
        if (index < 0 || index >= mediaItems.size()) return;
        if (!connected || lastState == null) {
            showMessage(R.string.connect_first);
            return;
        }
        MediaItem item = mediaItems.get(index);
        currentIndex = index;
        selectedIndex = index;
        currentTitle = item.media.name;
        currentSource = item.url;
        currentKey = UUID.randomUUID().toString();
        playbackActive = true;
        playbackState = "loading";
        panel.setMedia(item.media.name, Formatter.formatFileSize(this, item.media.size));
        for (int i = 0; i < thumbnails.getChildCount(); i++) {
            View tile = thumbnails.getChildAt(i);
            tile.setSelected(i == index);
            tile.setBackgroundColor(ResourceColors.getColor(this,
                    i == index ? R.color.selvivia_accent : R.color.selvivia_background));
        }
        JSONObject payload;
        try {
            payload = new JSONObject().put("playId", currentKey).put("mediaId", item.id).put("url", item.url)
                    .put("name", item.media.name).put("mimeType", item.media.mime).put("size", item.media.size)
                    .put("imageSeconds", getPrefs().getInt("imageSeconds", 5));
        } catch (JSONException e) {
            return;
        }
        final String key = currentKey;
        sendCommand("LOAD", payload, ok -> {
            if (!ok && key.equals(currentKey)) {
                playbackActive = false;
                playbackState = "error";
                showToast(R.string.control_failed, "LOAD");
            }
            return Unit.INSTANCE;
        });
        // Scrolled after layout, and only while this item is still the current one.
        mainHandler.post(new TaskRunnable(this, index, key, 10));
    }

    /** Peer playback reports: the panel follows the current item's state. */
    @Override
    public void onStatusReceived(JSONObject state) {
        FileTransferQueue remote = transferSession;
        String id = state != null ? state.optString("mediaId") : "";
        if (remote != null && !remote.upload && id.length() > 0 && id.equals(remote.currentId)) {
            // A remote-storage file the device plays (the explorer's cast): its end moves the queue
            // on to the next file; once it plays, the timeout no longer stops it.
            String end = state.optString("state");
            if (end.equals("ended") || end.equals("error")) remote.onFileDone(end.equals("ended"));
            else if (end.equals("playing")) remote.handler.removeCallbacks(remote.timeoutTask);
            return;
        }
        if (state == null || currentIndex < 0 || currentIndex >= mediaItems.size()) return;
        if (!mediaItems.get(currentIndex).id.equals(state.optString("mediaId"))) return;
        playbackState = state.optString("state");
        playbackActive = playbackState.equals("playing") || playbackState.equals("paused") || playbackState.equals("loading");
        panel.setState(new Playback(state.optString("mediaId"), playbackState, state.optLong("positionMs"),
                state.optLong("durationMs"), (float) state.optDouble("volume", 1.0)));
    }

    // ---- sending files ------------------------------------------------------------------------

    public void updateTransferRow(int index) {
        sendQueueItem(index);
    }

    /** Offers item index to the peer (FILE_OFFER); DispatchRunnable moves on when it is done. */
    public void sendQueueItem(int index) {
        if (index < 0 || index >= mediaItems.size()) {
            queueMode = false;
            queueIndex = -1;
            transferId = "";
            updateViews();
            return;
        }
        MediaItem item = mediaItems.get(index);
        if (removedIds.contains(item.id)) {
            sendQueueItem(index + 1);
            return;
        }
        final String id = UUID.randomUUID().toString();
        queueMode = true;
        queueIndex = index;
        // The row in flight is the current one (its removal cancels the offer, ClickAction).
        currentIndex = index;
        transferId = id;
        pendingTransfers.add(id);
        transferStates.put(item.id, "waiting");
        JSONObject payload;
        try {
            payload = new JSONObject().put("transferId", id).put("mediaId", item.id).put("url", item.url)
                    .put("name", item.media.name).put("mimeType", item.media.mime).put("size", item.media.size);
        } catch (JSONException e) {
            return;
        }
        final int generation = transferGeneration;
        sendCommand("FILE_OFFER", payload, ok -> {
            // A refused offer fails this row and moves on to the next item.
            if (!ok && generation == transferGeneration && id.equals(transferId)) {
                finishTransfer(index, id, "failed");
            }
            return Unit.INSTANCE;
        });
    }

    /** Peer file status for the offer or the remote file in flight: progress, then complete or failed. */
    @Override
    public void restoreState(JSONObject state) {
        String id = state.optString("transferId");
        FileTransferQueue remote = transferSession;
        if (remote != null && remote.upload && id.length() > 0 && id.equals(remote.currentId)) {
            // A remote-storage file the device downloads (the explorer's send): its end moves the
            // queue on to the next file.
            String end = state.optString("state");
            if (end.equals("complete") || end.equals("failed")) remote.onFileDone(end.equals("complete"));
            return;
        }
        if (!id.equals(transferId) || queueIndex < 0 || queueIndex >= progressViews.size()) return;
        String value = state.optString("state");
        long size = state.optLong("size");
        long received = state.optLong("received");
        transferStates.put(mediaItems.get(queueIndex).id, value);
        Pair<TextView, ProgressBar> views = progressViews.get(queueIndex);
        views.getSecond().setProgress(size > 0 ? (int) (received * 1000 / size) : 0);
        showRowState(queueIndex, value);
        if (value.equals("complete") || value.equals("failed")) finishTransfer(queueIndex, id, value);
    }

    void finishTransfer(int index, String id, String state) {
        if (index < mediaItems.size()) transferStates.put(mediaItems.get(index).id, state);
        pendingTransfers.remove(id);
        showRowState(index, state);
        transferId = "";
        mainHandler.post(new DispatchRunnable(transferGeneration, this, index));
    }

    void showRowState(int index, String state) {
        if (index < 0 || index >= progressViews.size() || index >= mediaItems.size()) return;
        int text;
        switch (state) {
            case "receiving": text = R.string.file_receiving; break;
            case "saving": text = R.string.file_saving; break;
            case "complete": text = R.string.file_complete; break;
            case "failed": text = R.string.file_failed; break;
            default: text = R.string.file_waiting; break;
        }
        ImportedMedia media = mediaItems.get(index).media;
        progressViews.get(index).getFirst().setText(media.name + " \u00b7 "
                + Formatter.formatFileSize(this, media.size) + " \u00b7 " + getString(text));
    }

    /** Cancels the offer in flight on the peer and stops the queue. */
    public void cancelPendingTransfer() {
        if (transferId.length() > 0) {
            try {
                sendCommand("FILE_CANCEL", new JSONObject().put("transferId", transferId), null);
            } catch (JSONException ignored) {
                // a literal key and a string value cannot fail
            }
            if (queueIndex >= 0 && queueIndex < mediaItems.size()) transferStates.put(mediaItems.get(queueIndex).id, "failed");
        }
        pendingTransfers.clear();
        transferId = "";
        queueMode = false;
    }

    /** Rows that did not complete show as failed. */
    public void markFailedTransfers() {
        for (int i = 0; i < progressViews.size() && i < mediaItems.size(); i++) {
            MediaItem item = mediaItems.get(i);
            if (removedIds.contains(item.id) || "complete".equals(transferStates.get(item.id))) continue;
            transferStates.put(item.id, "failed");
            showRowState(i, "failed");
        }
    }

    /** Clears the transfer list and drops its media from the core. */
    public void resetTransfers() {
        cancelPendingTransfer();
        transferGeneration++;
        progressViews.clear();
        transferStates.clear();
        removedIds.clear();
        queueIndex = -1;
        transferArea.removeAllViews();
        if (previewArea.getVisibility() != View.VISIBLE) {
            releaseMedia(mediaItems, sourceFiles);
            mediaItems = Collections.emptyList();
            sourceFiles = Collections.emptyList();
            status.setText(R.string.media_empty);
            status.setVisibility(View.VISIBLE);
        }
        updateViews();
    }

    /** A file or text imported for casting, and its id once registered with the core. */
    public static final class ImportedMedia {
        public final Uri uri;
        public final String mime;
        public final String name;
        public final String registeredId;
        public final String date;
        public final long size;
        public final boolean text;

        public ImportedMedia(Uri uri, String mime, String name, String registeredId, String date, long size) {
            this(uri, mime, name, registeredId, date, size, false);
        }

        public ImportedMedia(Uri uri, String mime, String name, String registeredId, String date, long size, boolean text) {
            this.uri = uri;
            this.mime = mime;
            this.name = name;
            this.registeredId = registeredId;
            this.date = date;
            this.size = size;
            this.text = text;
        }
    }

    /** An imported item in the cast list: its core media id and, once granted, its HTTPS link. */
    public static final class MediaItem {
        public final ImportedMedia media;
        public final String id;
        public final String url;

        public MediaItem(ImportedMedia media, String id, String url) {
            this.media = media;
            this.id = id;
            this.url = url;
        }
    }

    /** Reading a picked item needs a permission; requiresOriginal asks for the unredacted file. */
    public static final class PermissionException extends Exception {
        public final boolean requiresOriginal;

        public PermissionException(boolean requiresOriginal) {
            this.requiresOriginal = requiresOriginal;
        }
    }

    @Override
    public void onDestroy() {
        destroyed2 = true;
        if (instanceRef.get() == this) instanceRef.clear();
        // The session closes with this screen, so a cast for it ends too.
        if (activeSessionId != null) stopCast();
        if (dialog != null) dialog.dismiss();
        if (player != null) player.release();
        // Run here rather than through runAsync, whose callbacks no longer run once destroyed.
        final List<MediaItem> items = mediaItems;
        final List files = sourceFiles;
        final CoreClient core = getCoreSession();
        getWorker().execute(() -> {
            if (core != null) new RemoveAllMediaAction(items).invoke(core);
            new DeleteFilesAction(files).invoke();
        });
        importExecutor.shutdown();
        super.onDestroy();
    }
}
