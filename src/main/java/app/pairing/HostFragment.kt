/*
 * Builds a tabbed host screen entirely in code for one end of a pairing link: with role "src" it
 * lists discovered peers to connect to, and with "dst" it waits to receive. onCreate assembles the
 * header, three tab pages (devices, the role's home tab, settings) and a bottom tab bar. It then
 * acquires a core client on the single-thread worker and, back on the main thread, creates the
 * RpConnection and, for "dst", the transfer listeners. Calls to the core go out through
 * sendCommand or runAsync, and results come back through postIfAlive, which drops them once
 * destroyed is set. The content field is a moving target that addInfoRow and addSettingsSection
 * append into, so the order of building steps decides where each view lands.
 */
package app.pairing

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import selvivia.common.AppHelpers
import app.core.CoreClient
import app.locale.BaseLocaleActivity
import app.ui.ResourceColors
import app.transfer.TransferManager
import app.transfer2.RippleImageButton
import app.transfer2.RoundedActionButton
import com.selvivia.src.R
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import ui.icons.TextIcons

/**
 * Subclasses supply role, title and logo, and fill the home and settings pages through
 * addRoleSection and addExtraSections; everything else on the screen is shared.
 */
abstract class HostFragment : BaseLocaleActivity() {
    /**
     * Only the exact strings "src" and "dst" are tested, so every branch here chooses between
     * those two layouts.
     */
    abstract val role: String
    abstract val titleResId: Int
    abstract val logoResId: Int
    @JvmField
    var lastState: JSONObject? = null
    /**
     * Index into tabPages, kept in range by selectTab and saved under "selectedTab" so a recreated
     * activity reopens the same tab.
     */
    var selectedTab = FIRST_TAB

    /**
     * Set on the main thread in onDestroy and read by postIfAlive, which may be called from the
     * worker thread, so the flag must be visible across threads.
     */
    @Volatile
    var destroyed = false
    var coreSession: CoreClient? = null
    @JvmField
    var session: ClientSession? = null
    @JvmField
    var incomingFiles: FileTransfer? = null
    @JvmField
    var eventListener: TransferManager? = null
    /**
     * Invoked at the start of each rebuild of the devices layout, before its old rows are removed.
     */
    @JvmField
    var refreshCallback: (() -> Unit)? = null
    /**
     * Created in onCreate; onDestroy clears its activity, dismisses its dialog and unregisters it
     * from the application's lifecycle callbacks.
     */
    lateinit var pairingPrompt: PairingDialogController
    lateinit var toolbarTitle: TextView
    /**
     * Target page for addInfoRow and addSettingsSection; onCreate points it at each new tab page
     * in turn, and addSettingsSection swaps it to a card body while a section builds.
     */
    lateinit var content: LinearLayout
    lateinit var devices: LinearLayout
    var devicesScroll: ScrollView? = null

    /**
     * busy, connecting and connectedName gate connectToPeer and the enabled state of each device
     * row; while connecting is true, rows stay clickable only if connectedName is set.
     */
    @JvmField
    var busy = false
    @JvmField
    var connecting = false
    @JvmField
    var connectedName: String? = null
    lateinit var coreStatus: TextView
    lateinit var connectionStatus: TextView
    @JvmField
    var localIpText: TextView? = null
    lateinit var refresh: Button
    @JvmField
    var disconnectButton: Button? = null
    var refreshHint: TextView? = null
    var swipeRefresh: SwipeRefreshLayout? = null
    /**
     * Taken from the last successful session.status reply, and null when that reply was not
     * attached.
     */
    @JvmField
    var attachedPeerId: String? = null
    /**
     * Can outlive its entry in peers, so the connected device keeps its row after dropping out of
     * discovery.
     */
    @JvmField
    var attachedPeer: LanPeer? = null
    @JvmField
    var peers = emptyList<LanPeer>()
    val tabPages = ArrayList<View>()
    val tabButtons = ArrayList<TextView>()
    /**
     * One thread runs core acquisition, status calls and core release in submission order;
     * onDestroy queues the release before shutdown so the release still runs.
     */
    val worker = Executors.newSingleThreadScheduledExecutor()
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    // Polls every 5 seconds while the activity is resumed.
    val pollTask = object : Runnable {
        // refreshStatus runs on the main thread, and the next run is posted before returning, so a
        // single removeCallbacks call breaks the whole chain.
        override fun run() {
            refreshStatus()
            mainHandler.postDelayed(this, 5_000L)
        }
    }

    /**
     * Read only during onCreate to enable and dim the header menu button, so a changed answer
     * later leaves the button as it was.
     */
    open fun isRefreshable(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The PairingDialogController registers against the application, which is why onDestroy
        // has to unregister it explicitly.
        pairingPrompt = PairingDialogController(application, role)
        AppHelpers.INSTANCE.storeDeviceInfo(this)
        val device = getSharedPreferences("device", MODE_PRIVATE)
        // storeDeviceInfo is expected to have written "id" and "nameSuffix"; if either is missing,
        // checkNotNull throws IllegalStateException and onCreate fails.
        val deviceId = checkNotNull(device.getString("id", null))
        // The display name and the stored suffix are joined with an underscore; for example, a
        // display name "P" and a suffix "ab" give "P_ab".
        val deviceName = getString(R.string.app_display_name) + "_" + checkNotNull(device.getString("nameSuffix", null))

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.color.selvivia_background)
        }
        window.statusBarColor = resources.getColor(R.color.selvivia_background)
        // Each flag is OR-ed into the current value so that earlier bits stay set; the light
        // navigation bar flag needs API 26, the light status bar flag API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CompatApi.disableNavBarContrast(window)
        }

        val header = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            val px = dp(R.dimen.dp16)
            val px8 = dp(R.dimen.dp8)
            setPaddingRelative(px, 0, px8, 0)
        }
        ImageView(this).apply {
            setImageResource(logoResId)
        }.also {
            header.addView(it, LinearLayout.LayoutParams(dp(R.dimen.dp28), dp(R.dimen.dp28)).apply {
                marginEnd = dp(R.dimen.dp12)
            })
        }
        toolbarTitle = TextView(this).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sp20))
            setTextColor(ResourceColors.getColor(context, R.color.selvivia_text_primary))
        }
        header.addView(toolbarTitle, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val menuAnchor = RippleImageButton(this).apply {
            setImageResource(R.drawable.ic_menu)
            // Evaluated once here; clicks reach onAnchorReady only when the button is enabled.
            isEnabled = isRefreshable()
            setAlpha(if (isRefreshable()) 1f else 0.4f)
            setOnClickListener { onAnchorReady(it) }
        }
        header.addView(menuAnchor, LinearLayout.LayoutParams(dp(R.dimen.dp48), dp(R.dimen.dp48)))
        root.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(R.dimen.dp56)))

        val tabPanel = FrameLayout(this)
        root.addView(tabPanel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // The first createTabPage call becomes tab 0, the devices tab; each later call stacks
        // another page in the same FrameLayout, so tab indices follow call order.
        content = createTabPage(tabPanel)

        val identity = TextView(this).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sp18))
            setTextColor(ResourceColors.getColor(context, R.color.selvivia_text_primary))
            setPadding(0, dp(R.dimen.dp6), 0, dp(R.dimen.dp6))
        }
        val identityPrefs = getSharedPreferences("device", MODE_PRIVATE)
        val namePrefix = getString(R.string.app_display_name) + "_"
        // nameSuffix and name are holders shared with the edit-name listener, so an edit changes
        // what showDeviceIdentity renders, but the deviceName handed to the session keeps the value
        // read above.
        val nameSuffix = Ref.ObjectRef<String>().apply { element = checkNotNull(identityPrefs.getString("nameSuffix", null)) }
        val name = Ref.ObjectRef<String>().apply { element = deviceName }
        showDeviceIdentity(identity, this, name, deviceId)
        identity.isFocusable = true
        identity.setOnClickListener(EditDeviceNameClickListener(this, namePrefix, nameSuffix, name, identityPrefs, identity, deviceId))
        content.addView(identity, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dp(R.dimen.dp8)
        })

        // Starts with a dash placeholder until an address is written into the row.
        localIpText = addInfoRow(getString(R.string.local_ip, "\u2014"))
        coreStatus = addInfoRow(getString(R.string.core_starting))
        connectionStatus = addInfoRow(getString(R.string.status_idle))
        // The pull hint exists only on the source side, so every later use of refreshHint is
        // null-safe.
        if (role == "src") {
            refreshHint = addInfoRow(getString(R.string.pull_to_refresh))
        }
        devices = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        if (role == "src") {
            // isFillViewport lets the list area stretch to the full height even when it has few
            // rows, so the pull gesture works over empty space.
            val scroll = ScrollView(this).apply {
                isFillViewport = true
                setBackgroundResource(R.color.selvivia_background)
                addView(devices, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            devicesScroll = scroll
            swipeRefresh = SwipeRefreshLayout(this).apply {
                setColorSchemeColors(ResourceColors.getColor(context, R.color.selvivia_accent))
                // Pull-to-refresh triggers only when the inner ScrollView cannot scroll further
                // up, so dragging down inside a scrolled list scrolls the list instead.
                setOnChildScrollUpCallback { _, _ -> scroll.canScrollVertically(-1) }
                setOnRefreshListener { refreshStatus() }
                // Stays disabled until the core is acquired and the async block enables it.
                isEnabled = false
                addView(scroll, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT))
            }
            content.addView(swipeRefresh, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            showDevices()
        } else {
            content.addView(devices, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // The Space takes the leftover height on the receiving side, pushing the action row to the
        // bottom.
        if (role == "dst") {
            content.addView(Space(this), LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        val page = content
        val actions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        page.addView(actions, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        refresh = actions.addActionButton(R.string.check_status, R.drawable.ic_refresh, actions) {
            refreshStatus()
        }
        // Disabled until the core is ready; refreshStatus also uses this flag as its in-flight
        // guard.
        refresh.isEnabled = false
        disconnectButton = actions.addActionButton(R.string.disconnect, R.drawable.ic_disconnect, actions) {
            // Fire-and-forget: with no callback, a missing session means nothing happens.
            sendCommand("session.disconnect", callback = null)
        }
        disconnectButton!!.isEnabled = false
        // Passing page rather than actions as parent makes addActionButton add this button full
        // width below the row instead of sharing it.
        actions.addActionButton(R.string.manage_pairing, R.drawable.ic_devices, page) {
            ReconnectAction(this).invoke()
        }

        // Tab 1 is the role's home page, filled by addRoleSection; tab 2 holds the settings cards.
        // This order must match the tabs list and the title mapping in selectTab.
        content = createTabPage(tabPanel)
        val homeTitle = if (role == "src") R.string.tab_cast else R.string.tab_receive
        addRoleSection()
        content = createTabPage(tabPanel)
        addSettingsSection(R.string.general_settings, GeneralSettingsSection(this))
        addExtraSections()
        addSettingsSection(R.string.about, AboutCardBuilder(this))

        val tabBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(ResourceColors.getColor(context, R.color.selvivia_white))
            elevation = dp(R.dimen.dp8).toFloat()
        }
        val tabs = mutableListOf(
            R.string.tab_devices to R.drawable.ic_devices,
            homeTitle to if (role == "src") R.drawable.ic_cast else R.drawable.ic_receive,
        )
        tabs.add(R.string.tab_settings to R.drawable.ic_settings)
        tabs.forEachIndexed { index, (labelId, iconId) ->
            val button = TextView(this).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setText(labelId)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sp16))
                gravity = Gravity.CENTER
                minimumHeight = dp(R.dimen.dp64)
                setPadding(dp(R.dimen.dp8), dp(R.dimen.dp8), dp(R.dimen.dp8), dp(R.dimen.dp8))
                TextIcons.applyIcon(this, iconId, R.dimen.dp24, R.dimen.dp4, 2, null, 0)
                isFocusable = true
                val tv = TypedValue()
                theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
                setBackgroundResource(tv.resourceId)
                setOnClickListener { selectTab(index) }
            }
            tabButtons += button
            tabBar.addView(button, LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        root.addView(tabBar, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        setContentView(root)
        // A saved index outside the three tabs is clamped by selectTab rather than rejected.
        selectTab(savedInstanceState?.getInt("selectedTab", FIRST_TAB) ?: FIRST_TAB)
        // Restoring is posted so it runs after layout, when scrollY can take effect; on the source
        // side tab 0 is not a ScrollView, so its inner device list gets the offset, mirroring
        // onSaveInstanceState.
        tabPages.forEachIndexed { index, tab ->
            val scrollable = if (role == "src" && index == 0) devicesScroll else tab
            scrollable?.post {
                scrollable.scrollY = savedInstanceState?.getInt("scroll_$index", 0) ?: 0
            }
        }
        // Only the receiving side asks, and only on API 23 to 28, where storage writes need this
        // runtime permission.
        if (role == "dst" && Build.VERSION.SDK_INT in Build.VERSION_CODES.M..Build.VERSION_CODES.P
            && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 705)
        }

        // Core acquisition may block, so it runs on the worker, and every UI change it causes is
        // posted back through postIfAlive.
        worker.execute {
            HostAddressTask(this, 0).run()
            try {
                val core = CoreLifecycle.acquire()
                coreSession = core
                postIfAlive {
                    coreStatus.text = getString(R.string.core_ready, core.platform.name)
                    refresh.isEnabled = true
                    swipeRefresh?.isEnabled = true
                    // The session is created on the main thread and its transport start is handed
                    // to the session's own executeOnWorker, so it begins only after the core is
                    // ready.
                    session = ClientSession(
                        this, role, deviceId, deviceName, core, worker, PairingEventHandler(this), false)
                        .also { it.executeOnWorker(TransportStartTask(it)) }
                    if (role == "dst") {
                        eventListener = TransferManager(this, StateCallback(this))
                        incomingFiles = FileTransfer(this, core, "file-incoming", StateListener(this))
                    }
                    // Subclass hook, called only after session and, for "dst", the transfer
                    // objects exist.
                    onSessionReady()
                }
            } catch (e: SecurityException) {
                postIfAlive { coreStatus.setText(R.string.signature_rejected) }
            } catch (e: Throwable) {
                postIfAlive { coreStatus.setText(R.string.core_failed) }
            }
        }
    }

    open fun onSessionReady() {}

    override fun onDestroy() {
        // Set first so that callbacks already queued through postIfAlive turn into no-ops.
        destroyed = true
        incomingFiles?.run {
            cancelIfCurrent(null)
            executor.shutdown()
        }
        eventListener?.close()
        val prompt = pairingPrompt
        prompt.activity = null
        prompt.dismissDialog()
        prompt.dialog = null
        prompt.application.unregisterActivityLifecycleCallbacks(prompt)
        session?.close()
        // Clears the pending pollTask and every other callback posted to the main handler.
        mainHandler.removeCallbacksAndMessages(null)
        // Release is queued ahead of shutdown, which lets already queued tasks finish; if acquire
        // failed, coreSession is null here.
        worker.execute { CoreLifecycle.release(coreSession) }
        worker.shutdown()
        super.onDestroy()
    }

    override fun onRestart() {
        super.onRestart()
        // The receiving side refreshes its transport candidates whenever the activity comes back
        // from being stopped.
        if (role == "dst") session?.transport?.refreshCandidates()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("selectedTab", selectedTab)
        // Saves one offset per tab under keys "scroll_0", "scroll_1" and so on, which onCreate
        // reads back in the same order.
        tabPages.forEachIndexed { index, page ->
            val scrollable = if (role == "src" && index == 0) devicesScroll else page
            outState.putInt("scroll_$index", scrollable?.scrollY ?: 0)
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Without a session, the callback gets false immediately on the calling thread; otherwise the
     * command, payload and callback go to SessionRequestAction on the session's worker.
     */
    fun sendCommand(command: String, payload: JSONObject = JSONObject(),
        callback: ((Boolean) -> Unit)?) {
        val current = session
        if (current == null) callback?.invoke(false)
        else current.executeOnWorker(SessionRequestAction(current, command, payload, callback))
    }

    /**
     * Returns the inner LinearLayout to add views into, while tabPages records the outermost view
     * so selectTab can toggle visibility.
     */
    fun createTabPage(parent: FrameLayout): LinearLayout {
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.color.selvivia_background)
            setPadding(dp(R.dimen.dp24), 0, dp(R.dimen.dp24), dp(R.dimen.dp16))
            clipToPadding = false
            clipChildren = false
        }
        // On the source side the home tab fills the screen without scrolling; its device list scrolls on its own.
        if (role == "src" && tabPages.isEmpty()) {
            page.setPadding(dp(R.dimen.dp24), 0, dp(R.dimen.dp24), dp(R.dimen.dp16))
            tabPages += page
            parent.addView(page, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            return page
        }
        val scroll = ScrollView(this).apply {
            clipToPadding = false
            clipChildren = false
            setBackgroundResource(R.color.selvivia_background)
            isFillViewport = true
            addView(page, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        tabPages += scroll
        parent.addView(scroll, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT))
        return page
    }

    /**
     * Needs at least one page, because coerceIn(0, -1) throws; for example, a restored index of 5
     * with three pages becomes 2.
     */
    fun selectTab(index: Int) {
        selectedTab = index.coerceIn(0, tabPages.lastIndex)
        toolbarTitle.setText(when (selectedTab) {
            0 -> R.string.tab_devices
            1 -> if (role == "src") R.string.tab_cast else R.string.tab_receive
            else -> R.string.tab_settings
        })
        // INVISIBLE rather than GONE keeps hidden pages measured and laid out, so their scroll
        // offsets are kept while they are hidden.
        tabPages.forEachIndexed { i, page -> page.visibility = if (i == selectedTab) View.VISIBLE else View.INVISIBLE }
        tabButtons.forEachIndexed { i, button ->
            button.isSelected = i == selectedTab
            val color = ResourceColors.getColor(this, if (button.isSelected) R.color.selvivia_accent else R.color.selvivia_text_secondary)
            button.setTextColor(color)
            // Index 1 of compoundDrawables is the top drawable; a null entry is skipped, so a
            // missing icon gets no tint.
            button.compoundDrawables[1]?.setTint(color)
        }
    }

    /**
     * Builds a collapsible card, points content at its body while section runs, and restores
     * content in finally, even if section throws.
     */
    fun addSettingsSection(titleRes: Int, section: () -> Any?) {
        val page = content
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(R.dimen.dp16), dp(R.dimen.dp12), dp(R.dimen.dp16), dp(R.dimen.dp12))
            background = GradientDrawable().apply {
                setColor(ResourceColors.getColor(context, R.color.selvivia_white))
                cornerRadius = dp(R.dimen.dp12).toFloat()
            }
            elevation = dp(R.dimen.dp4).toFloat()
        }
        page.addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(dp(R.dimen.dp6), dp(R.dimen.dp6), dp(R.dimen.dp6), dp(R.dimen.dp16))
        })

        val prefs = getSharedPreferences("settings_sections", MODE_PRIVATE)
        // The resource entry name is the key, for example "about" for R.string.about, so the
        // collapsed state survives restarts per title.
        val key = resources.getResourceEntryName(titleRes)
        var collapsed = prefs.getBoolean(key, false)
        val header = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(R.dimen.dp48)
            isFocusable = true
        }
        val title = TextView(this).apply {
            setText(titleRes)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sp18))
            setTextColor(ResourceColors.getColor(context, R.color.selvivia_text_primary))
        }
        header.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val arrow = ImageView(this)
        header.addView(arrow, LinearLayout.LayoutParams(dp(R.dimen.dp24), dp(R.dimen.dp24)))
        card.addView(header, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        card.addView(body, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        header.setOnClickListener {
            collapsed = !collapsed
            prefs.edit().putBoolean(key, collapsed).apply()
            body.visibility = if (collapsed) View.GONE else View.VISIBLE
            arrow.setImageResource(if (collapsed) R.drawable.ic_down else R.drawable.ic_up)
        }
        // The initial state is applied once here; later toggles go through the header click, which
        // also persists them.
        body.visibility = if (collapsed) View.GONE else View.VISIBLE
        arrow.setImageResource(if (collapsed) R.drawable.ic_down else R.drawable.ic_up)
        content = body
        try { section() } finally { content = page }
    }

    open fun addExtraSections() {}
    abstract fun addRoleSection()

    /**
     * refresh.isEnabled marks a status call in flight: while it is false, a second trigger from
     * poll, swipe or button just stops the spinner and returns.
     */
    fun refreshStatus() {
        val current = session
        if (current == null || !refresh.isEnabled) {
            swipeRefresh?.isRefreshing = false
            return
        }
        current.transport?.refreshCandidates()
        refresh.isEnabled = false
        swipeRefresh?.isRefreshing = true
        refreshHint?.setText(R.string.refreshing_devices)
        runAsync({
            val status = CoreClient.callWithoutParams(it, "session.status")
            // A reply whose "ok" is not true throws here, which sends control to the failure
            // branch.
            requireOk(status)
            status.getJSONObject("data")
        }, { data ->
            refresh.isEnabled = true
            swipeRefresh?.isRefreshing = false
            refreshHint?.setText(R.string.pull_to_refresh)
            attachedPeerId = if (data.optBoolean("attached")) data.optString("peerId") else null
            // Prefers the fresh entry from peers, otherwise keeps the old attachedPeer if its id
            // still matches, otherwise null.
            attachedPeer = peers.find { it.id == attachedPeerId } ?: attachedPeer?.takeIf { it.id == attachedPeerId }
            showDevices()
            // The shown name is chosen in order: connectedName, the attached peer's name, or the
            // last four characters of peerId in upper case; for example, "ab12cd34" shows "CD34".
            connectionStatus.text = if (data.optBoolean("attached")) {
                val name = connectedName ?: attachedPeer?.name
                ?: data.optString("peerId").takeLast(4).uppercase(Locale.ROOT)
                colorPeerName(getString(R.string.status_connected, name), name, true)
            } else getString(if (connecting) R.string.connecting else R.string.status_idle)
        }, {
            // Whatever the error, the guard is reset so the next refresh can run.
            refresh.isEnabled = true
            swipeRefresh?.isRefreshing = false
            refreshHint?.setText(R.string.pull_to_refresh)
            connectionStatus.setText(R.string.operation_failed)
        })
    }

    /**
     * Extension so the receiver can be compared to parent: when they are the same layout, the
     * button gets an equal-width share of the row; otherwise it is full width with a top margin.
     */
    fun LinearLayout.addActionButton(
        title: Int, icon: Int, parent: LinearLayout, action: () -> Unit,
    ) = RoundedActionButton(this@HostFragment, title, icon,
        if (role == "src") R.drawable.src_gradient_bg else R.drawable.dst_gradient_bg,
        1
    ).apply {
        setOnClickListener { action() }
        parent.addView(this, if (parent === this@addActionButton) LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        else LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(R.dimen.dp8) })
        (layoutParams as LinearLayout.LayoutParams).run {
            marginEnd = dp(R.dimen.dp8)
            marginStart = dp(R.dimen.dp8)
        }
    }

    /**
     * Called for clicks on the header menu button, which can be clicked only when isRefreshable
     * returned true.
     */
    open fun onAnchorReady(anchor: View) {}

    fun showToast(@StringRes resource: Int, vararg args: String) {
        Toast.makeText(this, getString(resource, *args), Toast.LENGTH_SHORT).show()
    }

    /**
     * Appends to whatever content currently points at, so the calling order in onCreate decides
     * the row order.
     */
    fun addInfoRow(text: String): TextView {
        val row = TextView(this).apply {
            this.text = text
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sp16))
            setTextColor(ResourceColors.getColor(context, R.color.selvivia_text_primary))
            setPadding(0, dp(R.dimen.dp6), 0, dp(R.dimen.dp6))
        }
        content.addView(row, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return row
    }

    open fun restoreState(state: JSONObject) {}
    open fun onStatusReceived(state: JSONObject?) {}

    /**
     * getDimensionPixelSize rounds the dimension to whole pixels and gives at least one pixel for
     * a nonzero size.
     */
    fun dp(resource: Int) = resources.getDimensionPixelSize(resource)

    fun showDevices() {
        rebuildDevices(devices)
    }

    /**
     * Only the devices layout fires refreshCallback; the receiving side clears the layout and
     * leaves it empty.
     */
    fun rebuildDevices(layout: LinearLayout) {
        if (layout === devices) refreshCallback?.invoke()
        layout.removeAllViews()
        if (role != "src") return
        // The attached peer goes first, and distinctBy keeps the first occurrence; for example,
        // attached A with peers [B, A] gives [A, B].
        val list = (listOfNotNull(attachedPeer) + peers).distinctBy { it.id }
        if (list.isEmpty()) {
            val empty = TextView(this).apply {
                setText(R.string.discovery_empty)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sp16))
                setTextColor(ResourceColors.getColor(context, R.color.selvivia_text_primary))
                setPadding(0, dp(R.dimen.dp6), 0, dp(R.dimen.dp6))
            }
            layout.addView(empty)
        }
        for (values in list) {
            val connected = values.id == attachedPeerId
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(R.dimen.dp12), dp(R.dimen.dp16), dp(R.dimen.dp12), dp(R.dimen.dp16))
                minimumHeight = dp(R.dimen.dp72)
                val tv = TypedValue()
                theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
                setBackgroundResource(tv.resourceId)
                // A row is clickable only if nothing is busy, it is not the attached peer, and
                // either no connect is in progress or connectedName is set.
                isEnabled = !busy && !connected && (!connecting || connectedName != null)
                isFocusable = isEnabled
                setOnClickListener { connectToPeer(values) }
            }
            ImageView(this).apply { setImageResource(R.drawable.ic_receive) }.also {
                row.addView(it, LinearLayout.LayoutParams(dp(R.dimen.dp28), dp(R.dimen.dp28)).apply {
                    marginEnd = dp(R.dimen.dp12)
                })
            }
            val info = TextView(this).apply {
                val name = values.name
                val id = values.id.takeLast(4).uppercase(Locale.ROOT)
                text = colorPeerName(
                    getString(R.string.discovered_device, name, values.host, id),
                    name, true)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sp16))
                setTextColor(ResourceColors.getColor(context, R.color.selvivia_text_primary))
            }
            row.addView(info, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            if (connected) row.addView(ImageView(this).apply {
                setImageResource(R.drawable.ic_connected)
            }, LinearLayout.LayoutParams(dp(R.dimen.dp24), dp(R.dimen.dp24)).apply {
                marginStart = dp(R.dimen.dp12)
            })
            layout.addView(row, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // A divider follows every row, including the last.
            val divider = View(this)
            divider.setBackgroundColor(ResourceColors.getColor(this, R.color.selvivia_divider))
            layout.addView(divider, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(R.dimen.dp1)))
        }
    }

    /**
     * Colors only the first occurrence of name; an empty name, or one not found in text, leaves
     * the text plain.
     */
    fun colorPeerName(text: String, name: String, outgoing: Boolean): SpannableString {
        val value = SpannableString(text)
        val start = text.indexOf(name)
        // The receiving side uses the dst color for non-outgoing names and the source side uses it
        // for outgoing ones; every other case gets the src color.
        if (name.isNotEmpty() && start >= 0) value.setSpan(ForegroundColorSpan(ResourceColors.getColor(this,
            if (role == "dst" && !outgoing || role == "src" && outgoing) R.color.selvivia_dst_device else R.color.selvivia_src_device
        )), start, start + name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return value
    }

    fun connectToPeer(peer: LanPeer) {
        val current = session ?: return
        // Refuses when there is no session, work is busy, the peer is already attached, or a
        // connect is in progress without connectedName.
        if (busy || peer.id == attachedPeerId || connecting && connectedName == null) return
        busy = true
        // Redraws right after setting busy so every row is disabled before the connect work
        // starts.
        showDevices()
        val connect: () -> Unit = {
            current.executeOnWorker(ConnectPeerAction(current, peer))
        }
        // When a peer is attached, its transport is disconnected first, with the connect passed
        // along to run afterwards.
        if (attachedPeerId != null) current.executeOnWorker(DisconnectTransportAction(current, connect))
        else current.executeOnWorker(ConnectPeerAction(current, peer))
    }

    /**
     * operation runs on the worker against the acquired core; a missing core makes checkNotNull
     * throw, which, like any Throwable, routes to failure on the main thread.
     */
    fun <T> runAsync(
        operation: (CoreClient) -> T,
        success: (T) -> Unit,
        failure: () -> Unit,
    ) {
        worker.execute {
            val result = try {
                operation(checkNotNull(coreSession))
            } catch (e: Throwable) {
                postIfAlive(failure)
                // Returns early so success is never posted after a failure.
                return@execute
            }
            postIfAlive { success(result) }
        }
    }

    open fun onBusyChanged(busy: Boolean) {}

    fun postIfAlive(callback: () -> Unit) {
        // Checked twice, because onDestroy can run between posting and execution.
        if (!destroyed) mainHandler.post { if (!destroyed) callback() }
    }

    override fun onResume() {
        super.onResume()
        // Removing before posting prevents two polling chains if onResume runs while one is still
        // pending.
        mainHandler.removeCallbacks(pollTask)
        mainHandler.post(pollTask)
    }

    override fun onPause() {
        mainHandler.removeCallbacks(pollTask)
        super.onPause()
    }

    companion object {
        const val FIRST_TAB = 0

        // Renders the name plus the last four characters of the device id in upper case; for
        // example, an id ending "9f3a" shows "9F3A", and an id shorter than four characters shows
        // whole.
        @JvmStatic
        fun showDeviceIdentity(identity: TextView, activity: HostFragment, name: Ref.ObjectRef<String>, deviceId: String) {
            identity.text = activity.colorPeerName(
                activity.getString(R.string.device_identity, name.element, deviceId.takeLast(4).uppercase(Locale.ROOT)),
                name.element, false)
        }

        @JvmStatic
        fun requireOk(response: JSONObject) {
            if (!response.optBoolean("ok")) {
                throw IllegalStateException(response.optJSONObject("error")?.optString("code") ?: "CORE_ERROR")
            }
        }
    }
}
