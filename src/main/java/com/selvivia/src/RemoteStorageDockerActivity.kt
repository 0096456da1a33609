/*
 * Shows saved remote storage entries as a three-column grid and builds the dialogs that add or
 * edit them. Each onResume calls loadSavedStorages, which reads the .bin entries from the
 * repository, names them from preferences and hands the sorted list to the grid adapter, with an
 * empty-state text shown when nothing is saved. The floating add button opens a protocol picker,
 * and showStorageDialog builds the per-protocol form, collecting every EditText in a map keyed by
 * label resource that goes to StorageConnectClickListener. The open dialog is kept in dialog so
 * onDestroy can dismiss it.
 */
package com.selvivia.src

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import selvivia.common.AppHelpers
import ui.icons.TextIcons.createDialogOptional
import okhttp3.HttpUrl
import app.pairing.PreferenceToggleListener
import app.pairing.ViewClickHandler
import app.storage.remote.StorageConfig
import app.callbacks.AuthToggleListener
import app.callbacks.BaseStorageActivity
import app.callbacks.LowerCaseComparator
import app.callbacks.NoOpAction
import app.callbacks.SmbStorageTask
import app.callbacks.StorageConnectClickListener
import app.callbacks.StorageItemClickListener
import app.callbacks.StorageItemLongClickListener
import java.util.concurrent.atomic.AtomicBoolean

class RemoteStorageDockerActivity : BaseStorageActivity() {

    lateinit var gridView: GridView
    lateinit var emptyView: TextView

    /**
     * Holds the most recently shown dialog from either companion builder; each new dialog replaces
     * the reference, and onDestroy dismisses whichever one is held.
     */
    @JvmField
    var dialog: AlertDialog? = null
    var destroyed = AtomicBoolean(true)
    @JvmField
    var savedStorages: List<SavedStorage> = emptyList()

    /**
     * One grid entry: the repository id (the .bin file name without its suffix), the display name,
     * and the protocol string that selects icon and label.
     */
    data class SavedStorage(@JvmField val id: String, @JvmField val name: String, @JvmField val protocol: String) {
        override fun toString() = "Saved(id=$id, name=$name, protocol=$protocol)"
    }

    /**
     * Builds the whole screen in code: a header and divider, then a frame stacking the grid, the
     * empty text and the add button.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val layout = createLayout().apply { setBackgroundResource(R.color.selvivia_background) }

        // The remoteDownload extra only changes the header title; a missing extra counts as false
        // and gives the cast title.
        val url = getString(
            if (intent.getBooleanExtra("remoteDownload", false))
                R.string.send_remote_storage else R.string.cast_remote_storage
        )

        layout.addView(createHeaderBar(url))
        layout.addView(createDivider())

        val frame = FrameLayout(this)

        gridView = GridView(this).apply {
            numColumns = 3
            stretchMode = GridView.STRETCH_COLUMN_WIDTH
            // Bottom padding of dp88 exceeds the add button's 56dp plus its 20dp margin, and with
            // clipToPadding off the last row can scroll into that space instead of ending under
            // the button.
            dimen(R.dimen.dp12).let { setPadding(it, it, it, dimen(R.dimen.dp88)); clipToPadding = false }
            horizontalSpacing = dimen(R.dimen.dp8)
            verticalSpacing = dimen(R.dimen.dp16)
            adapter = object : BaseAdapter() {
                // The adapter reads savedStorages on every call, so swapping the list and calling
                // notifyDataSetChanged is enough to refresh the grid.
                override fun getCount() = savedStorages.size
                override fun getItem(i: Int) = savedStorages[i]
                override fun getItemId(i: Int) = i.toLong()

                // Builds a new cell for each position: a white outlined circle holding the
                // protocol icon, the one-line ellipsized name, then the protocol label.
                override fun getView(i: Int, v: View?, p: ViewGroup): View {
                    val saved = savedStorages[i]
                    val cell = createLayout().apply {
                        gravity = Gravity.CENTER
                        minimumHeight = dimen(R.dimen.dp128)
                    }
                    val iconCircle = FrameLayout(this@RemoteStorageDockerActivity).apply {
                        background = GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            setColor(color(R.color.selvivia_white))
                            setStroke(dimen(R.dimen.dp1), color(R.color.selvivia_divider))
                        }
                        addView(
                            ImageView(context).apply { setImageResource(iconForProtocol(saved.protocol)) },
                            FrameLayout.LayoutParams(dimen(R.dimen.dp40), dimen(R.dimen.dp40), Gravity.CENTER)
                        )
                    }
                    cell.addView(
                        iconCircle,
                        LinearLayout.LayoutParams(dimen(R.dimen.dp72), dimen(R.dimen.dp72)).apply {
                            topMargin = dimen(R.dimen.dp8)
                        }
                    )
                    cell.addView(
                        createText(this@RemoteStorageDockerActivity, saved.name, 0, 0, 6).apply {
                            maxLines = 1
                            ellipsize = TextUtils.TruncateAt.END
                            gravity = Gravity.CENTER
                        },
                        LinearLayout.LayoutParams(-1, -2).apply { topMargin = dimen(R.dimen.dp8) }
                    )
                    // STORAGE_LABEL_IDS is indexed by the protocol's position in PROTOCOLS, so the
                    // two must stay in the same order and the saved protocol must be one of
                    // PROTOCOLS, or indexOf gives -1 and the lookup throws.
                    cell.addView(
                        createTextView(
                            getString(STORAGE_LABEL_IDS[PROTOCOLS.indexOf(saved.protocol)]),
                            R.dimen.sp14, R.color.selvivia_text_secondary
                        ).apply { gravity = Gravity.CENTER },
                        LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dimen(R.dimen.dp8) }
                    )
                    return cell
                }
            }
            onItemClickListener = StorageItemClickListener(this@RemoteStorageDockerActivity, 0)
            onItemLongClickListener = StorageItemLongClickListener(this@RemoteStorageDockerActivity)
        }

        // The empty text is added after the grid, so it draws on top of it in the frame; it stays
        // visible until the first load reports a non-empty list.
        emptyView = createText(this, getString(R.string.storage_empty), 0, R.color.selvivia_text_secondary, 2).apply {
            gravity = Gravity.CENTER
        }

        frame.addView(gridView, FrameLayout.LayoutParams(-1, -1))
        frame.addView(emptyView, FrameLayout.LayoutParams(-1, -1))

        val fab = createIconButton(R.drawable.ic_storage_add) {
            RemoteStorageDockerActivity.showAddStorageDialog(this@RemoteStorageDockerActivity)
        }.apply {
            tag = "storage_add"
            setColorFilter(color(R.color.selvivia_white))
            elevation = dimen(R.dimen.dp6).toFloat()
            setRippleBackground(GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(color(R.color.selvivia_accent))
            })
        }

        val dp = dimen(R.dimen.dp20)
        frame.addView(
            fab,
            FrameLayout.LayoutParams(dimen(R.dimen.dp56), dimen(R.dimen.dp56), Gravity.BOTTOM or Gravity.END).apply {
                setMargins(dp, dp, dp, dp)
            }
        )

        // Zero height with weight 1 lets the frame take whatever height the header and divider
        // leave.
        layout.addView(frame, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(layout)
    }

    /**
     * Lists the storage directory under the repository lock, then reads each id's config into a
     * SavedStorage; the second lambda receives the sorted result. Only names ending in .bin count,
     * so abc.bin yields id abc; if listFiles returns null the list is empty.
     */
    fun loadSavedStorages() {
        runWithFailure(this, {
            val repo = repository
            val ids: List<String> = synchronized(repo) {
                repo.storageDir.listFiles()
                    ?.filter { it.name.endsWith(".bin") }
                    ?.map { it.name.removeSuffix(".bin") }
                    .orEmpty()
            }
            ids.map { id ->
                val config = repository.readEntry(id)
                SavedStorage(
                    id = id,
                    name = preferences.getString(id, config.host) ?: "",
                    protocol = config.protocol
                )
            }.sortedWith(LowerCaseComparator())
        }, { result: List<SavedStorage> ->
            savedStorages = result
            (gridView.adapter as BaseAdapter).notifyDataSetChanged()
            // GONE removes the overlay from layout, so only the grid shows once entries exist.
            emptyView.visibility = if (result.isEmpty()) View.VISIBLE else View.GONE
        })
    }

    override fun onDestroy() {
        // Dismissing the held dialog before super.onDestroy keeps its window from outliving the
        // activity.
        destroyed.set(true)
        dialog?.dismiss()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume picks up entries that were added, edited or removed while the
        // activity was in the background.
        loadSavedStorages()
    }

    /**
     * Builds the single-line input used by every form row; password fields get the password
     * variation, and other fields suppress suggestions.
     */
    fun createFieldEditText(text: String, password: Boolean) = EditText(this).apply {
        setSingleLine()
        setText(text)
        setTextColor(color(R.color.selvivia_text_primary))
        setHintTextColor(color(R.color.selvivia_text_secondary))
        setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.sp16).toFloat())
        inputType = InputType.TYPE_CLASS_TEXT or
                (if (password) InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
        // With view state saving off, Android does not restore typed text into these fields, so
        // each form shows only the values passed in.
        isSaveEnabled = false
    }

    companion object {
        const val DEFAULT_INDEX = 0
        /**
         * Adds one action row per entry in PROTOCOLS, each carrying an SmbStorageTask with the
         * picker dialog, that protocol and the activity, then stores the picker in activity.dialog
         * before showing it.
         */
        fun showAddStorageDialog(activity: RemoteStorageDockerActivity) {
            val dialogLabel = activity.createPaddedLayout()
            val dialogPopup = createDialogOptional(
                activity,
                R.string.storage_add, null, R.string.storage_cancel, null, 0
            )
                .setView(dialogLabel)
                .create()
            PROTOCOLS.forEachIndexed { i, proto ->
                dialogLabel.addView(
                    activity.createActionRow(
                        STORAGE_LABEL_IDS[i],
                        iconForProtocol(proto),
                        SmbStorageTask(dialogPopup, proto, activity) as () -> Unit
                    )
                )
            }
            activity.dialog = dialogPopup
            dialogPopup.show()
        }

        fun showStorageDialog(
            activity: RemoteStorageDockerActivity,
            protocol: String,
            storageId: String? = null,
            existing: StorageConfig? = null,
            prefillHost: String = "",
            prefillRoot: String = ""
        ) {
            // These are flag values for addFormField. 96 sets both bits, giving a row in the main
            // layout with plain input. 32 keeps the row in the main layout but honours isPassword.
            // 64 sends the row to the hidden section when one is given and forces plain input.
            val portInt = 96
            val disputeInt = 32
            val statusInt = 64

            val dialogLabel = activity.createPaddedLayout()
            // Collects every EditText keyed by its label resource id, in insertion order; the save
            // listener receives the whole map.
            val fields = LinkedHashMap<Int, EditText>()

            // For an existing WebDAV entry the host field shows host plus root path. For example,
            // host nas.local with a normalized root of /share/docs becomes nas.local/share/docs,
            // and an empty root leaves nas.local/ because the built URL's path is then /. A host
            // containing ':' is bracketed. Other cases use the saved host or prefillHost.
            val hostUrl = if (protocol == "webdav" && existing != null) {
                val base = existing.host
                val root = existing.root
                val hostOnly = if (base.contains(':')) "[$base]" else base
                val path = StringBuilder(hostOnly)
                // URL builder: scheme, host and the root's path segments
                val builder = HttpUrl.Builder()
                builder.scheme("https")
                // HttpUrl.Builder.host throws IllegalArgumentException for a host it cannot parse,
                // so a malformed saved host fails here.
                builder.host(base)
                AppHelpers.normalizePath(root).trim('/').split('/').filter { it.isNotEmpty() }.forEach {
                    builder.addPathSegment(it)
                }
                val url = builder.build()
                path.append(url.encodedPath).toString()
            } else existing?.host ?: prefillHost

            val hostField =
                fields.addFormField(
                    dialogLabel,
                    activity,
                    R.string.storage_host,
                    hostUrl,
                    null,
                    false,
                    portInt
                )
            // An existing port wins; otherwise the protocol's usual port is used: 22 for sftp, 445
            // for smb, 443 for webdav, and 21 for ftp, ftps or anything else. Numeric input is set
            // afterwards, replacing the text type from createFieldEditText.
            val portField = fields.addFormField(
                dialogLabel,
                activity,
                R.string.storage_port,
                (existing?.port ?: when (protocol) {
                    "sftp" -> 22; "smb" -> 445; "webdav" -> 443; else -> 21
                }).toString(),
                null,
                isPassword = false,
                yOffset = portInt
            ).apply { inputType = InputType.TYPE_CLASS_NUMBER }

            // Always created checked and disabled, and always passed to the save listener, but
            // only placed in the form for webdav.
            val httpsCheck = activity.createCheckBox(R.string.storage_https, true).apply {
                isEnabled = false
            }
            if (protocol == "webdav") dialogLabel.addView(httpsCheck)

            val userField =
                fields.addFormField(
                    dialogLabel,
                    activity,
                    R.string.storage_user,
                    existing?.username.orEmpty(),
                    null,
                    false,
                    portInt
                )
            // disputeInt (32) keeps the row in the main layout without the plain-input bit, so
            // isPassword true masks this field.
            val passField =
                fields.addFormField(
                    dialogLabel,
                    activity,
                    R.string.storage_password,
                    existing?.password.orEmpty(),
                    null,
                    true,
                    disputeInt
                )

            // The anonymous option appears only for ftp, smb and ftps. It starts checked when
            // editing an entry whose username is empty or anonymous, and unchecked for new
            // entries.
            if (protocol in listOf("ftp", "smb", "ftps")) {
                val anonCheck = activity.createCheckBox(
                    R.string.storage_anonymous,
                    existing != null && listOf("", "anonymous").contains(existing.username)
                )
                anonCheck.setOnCheckedChangeListener(
                    AuthToggleListener(
                        userField,
                        passField,
                        protocol
                    )
                )
                dialogLabel.addView(anonCheck)
            }
            // This hidden section holds the less common fields; the more button toggles it through
            // ViewClickHandler, whose listener replaces the no-op action the button was created
            // with.
            val disputeLayout = activity.createLayout().apply { visibility = View.GONE }
            val moreBtn = activity.createButton(R.string.storage_more, NoOpAction.instance as () -> Unit)
            moreBtn.setOnClickListener(ViewClickHandler(disputeLayout, moreBtn, 6))
            dialogLabel.addView(moreBtn)
            dialogLabel.addView(disputeLayout)

            // statusInt (64) with a non-null disputeLayout puts this row in the hidden section as
            // plain input.
            if (protocol == "sftp") {
                fields.addFormField(
                    dialogLabel,
                    activity,
                    R.string.storage_pin,
                    existing?.hostKeyHash.orEmpty(),
                    disputeLayout,
                    isPassword = false,
                    yOffset = statusInt
                )
            }
            if (protocol == "smb") {
                fields.addFormField(
                    dialogLabel,
                    activity,
                    R.string.storage_domain,
                    existing?.domain.orEmpty(),
                    disputeLayout,
                    isPassword = false,
                    yOffset = statusInt
                )
            }

            // Created for every protocol because the save listener always takes it, but added to
            // the form and wired to the port field only for ftps.
            val ftpsLabel = activity.createCheckBox(R.string.storage_implicit, existing?.requireSigning ?: false)
            if (protocol == "ftps") {
                disputeLayout.addView(ftpsLabel)
                ftpsLabel.setOnCheckedChangeListener(PreferenceToggleListener(2, portField))
            }

            // When editing, the name field is pre-filled with the stored display name, falling
            // back to host; for a new entry it gets prefillRoot.
            val prefillName = if (storageId != null && existing != null) {
                activity.preferences.getString(storageId, existing.host).orEmpty()
            } else prefillRoot

            fields.addFormField(
                dialogLabel,
                activity,
                R.string.storage_name,
                prefillName,
                disputeLayout,
                isPassword = false,
                yOffset = statusInt
            )

            // Starts empty and is handed to the save listener along with the fields.
            val statusLabel =
                activity.createTextView("", R.dimen.sp14, R.color.selvivia_text_secondary)
            dialogLabel.addView(statusLabel)

            // The title is the protocol's label, found by the same PROTOCOLS position rule as the
            // grid, and the form sits in a ScrollView so long forms stay reachable.
            val dialogPopup = createDialogOptional(
                activity, STORAGE_LABEL_IDS[PROTOCOLS.indexOf(protocol)],
                R.string.storage_save, R.string.storage_cancel, null, 0
            )
                .setView(ScrollView(activity).apply { addView(dialogLabel) })
                .create()

            activity.dialog = dialogPopup
            dialogPopup.show()
            // Adjust-resize lets the keyboard shrink the window so focused fields can scroll into
            // view.
            dialogPopup.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            // getButton only returns the button after show(), so the listener is attached here.
            // Replacing the positive button's listener also stops the dialog from dismissing
            // itself on tap, so it stays open unless the listener closes it.
            dialogPopup.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                StorageConnectClickListener(
                    protocol,
                    hostField,
                    portField, userField,
                    passField,
                    existing, httpsCheck,
                    ftpsLabel, statusLabel,
                    storageId,
                    dialogPopup,
                    activity,
                    fields
                )
            )
        }

        // yOffset bit 32: add the row to target; bit 64: plain (non-password) input
        fun LinkedHashMap<Int, EditText>.addFormField(
            target: LinearLayout,
            activity: RemoteStorageDockerActivity,
            label: Int,
            default: String,
            disputeLayout: LinearLayout?,
            isPassword: Boolean,
            yOffset: Int
        ): EditText {
            // A null disputeLayout falls back to target, so flag 64 alone only hides a row when a
            // hidden section is supplied.
            val parent = if ((yOffset and 32) != 0) target else disputeLayout ?: target
            val passwordMask = if ((yOffset and 64) != 0) false else isPassword
            // Each row pairs a fixed-width dp92 label with an edit that takes the remaining width.
            val row = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
            row.addView(
                createText(
                    activity,
                    activity.getString(label),
                    0,
                    R.color.selvivia_text_secondary,
                    2
                ),
                LinearLayout.LayoutParams(activity.dimen(R.dimen.dp92), -2)
            )
            // Each field is tagged with its label id and stored in the map under it; adding the
            // same label twice replaces the earlier map entry, though both rows stay in the
            // layout.
            val edit = activity.createFieldEditText(default, passwordMask)
            edit.tag = "storage_field_$label"
            this[label] = edit
            // Host, port, pin and root are forced left-to-right so their text keeps its order in
            // right-to-left locales.
            if (label in listOf(R.string.storage_host, R.string.storage_port, R.string.storage_pin, R.string.storage_root)) {
                edit.textDirection = TextView.TEXT_DIRECTION_LTR
            }
            row.addView(edit, LinearLayout.LayoutParams(0, -2, 1f))
            parent.addView(row)
            return edit
        }

        /**
         * A missing label yields an empty string; otherwise the field's text is returned trimmed.
         */
        @JvmStatic
        fun Map<Int, EditText>.readFieldText(label: Int): String {
            return (get(label))?.text?.toString()?.trim().orEmpty()
        }
    }
}
