/*
 * Builds a media picker screen entirely in code: a title, a limit hint, an album spinner, a
 * three-column grid, and a bottom row with a media-type filter and a done button. Once read
 * permission is held, or after the permission request returns, AlbumLoadTask(this, 1) runs on
 * loadExecutor. candidateItems holds every known entry, and applyFilter copies the subset matching
 * the chosen album and type into albumItems, which backs the grid adapter. Selection lives in the
 * insertion-ordered selected map, whose order numbers each cell. Thumbnail work is coalesced
 * through one reposted runnable, and onDestroy sets destroyed before cancelling and shutting
 * everything down.
 */
package com.selvivia.src

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import app.callbacks.AlbumLoadTask
import app.callbacks.AlbumPickerClickListener
import app.locale.AppPreferences
import app.media.Player
import app.pairing.CompatApi
import app.pairing.LongClickHandler
import app.pairing.ViewClickHandler
import app.transfer2.RippleButton
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AlbumPickerActivity : Activity() {

    lateinit var grid: GridView
    lateinit var albumChoice: Spinner
    lateinit var empty: TextView

    /**
     * Assigned near the end of onCreate; applyFilter checks isInitialized and does nothing until
     * then, so spinner callbacks that arrive earlier are harmless.
     */
    lateinit var adapter: BaseAdapter
    /**
     * Released in onDestroy if one was set.
     */
    @JvmField
    var previewPlayer: Player? = null
    @JvmField
    var dialog: Dialog? = null

    /**
     * Read from the launching intent on first access; a missing extra means false.
     */
    val fileExchange by lazy { intent.getBooleanExtra("fileExchange", false) }

    @JvmField
    val albumItems = ArrayList<Entry>()
    @JvmField
    val candidateItems = ArrayList<Entry>()
    @JvmField
    var albumEntries = listOf("" to "")

    @JvmField
    val selected = LinkedHashMap<String, Entry>()

    lateinit var done: RippleButton
    /**
     * Private preference file that persists filterType across launches.
     */
    val preferences by lazy { getSharedPreferences("album", MODE_PRIVATE) }
    var filterType = 0 // 0 = all, 1 = videos, 2 = images

    @JvmField
    val thumbnailExecutor: ExecutorService = Executors.newFixedThreadPool(2)
    @JvmField
    val loadingTasks = LinkedHashMap<String, CancellationSignal>()
    /**
     * Uris whose thumbnail could not be loaded; they are not requested again.
     */
    @JvmField
    val failedThumbnails = HashSet<String>()
    /**
     * Looked up by uri in getView; a miss yields null.
     */
    @JvmField
    val thumbnailCache = ThumbnailCache()
    /**
     * A single shared instance, so grid.removeCallbacks can drop a pending post before a new one
     * is queued.
     */
    val thumbnailUpdater = AlbumLoadTask(this, 0)

    val selectedOrder = LinkedHashSet<String>()
    @JvmField
    val loadExecutor: ExecutorService = Executors.newFixedThreadPool(2)

    /**
     * Written on the main thread in onDestroy and marked volatile so other threads see the change.
     */
    @Volatile
    @JvmField
    var destroyed = false

    /**
     * One media item: uri is the key for selection and thumbnails, mime's prefix drives the type
     * filter and video badge, and albumId is compared with the album spinner choice.
     */
    data class Entry(
        @JvmField val uri: String,
        @JvmField val mime: String,
        @JvmField val name: String,
        @JvmField val albumId: String,
        @JvmField val albumName: String,
        @JvmField val date: Long
    )

    /**
     * Stored as the cell layout's tag so recycled cells skip rebuilding their child views.
     */
    class ViewHolder(
        @JvmField val layout: FrameLayout,
        @JvmField val thumbnail: ImageView,
        @JvmField val label: TextView,
        @JvmField val badge: ImageView
    ) {
        /**
         * Reassigned on every bind, so a recycled cell always points at the item it currently
         * shows.
         */
        @JvmField
        var entry: Entry? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Clamps a stored value outside 0..2 to the nearest bound, so a saved 5 becomes 2.
        filterType = preferences.getInt("filterType", 0).coerceIn(0, 2)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On M this assignment replaces all flags; the O branch then ORs in the navigation
            // flag so both stay set.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CompatApi.disableNavBarContrast(window)
        }
        val rootLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.color.selvivia_background)
        }
        rootLayout.addView(TextView(this).apply {
            setText(if (isFileExchange()) R.string.exchange_select_media else R.string.album_title)
            setTextColor(getColorCompat(R.color.selvivia_text_primary))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sp24))
            setPadding(
                resources.getDimensionPixelSize(R.dimen.dp20),
                resources.getDimensionPixelSize(R.dimen.dp16),
                resources.getDimensionPixelSize(R.dimen.dp20),
                resources.getDimensionPixelSize(R.dimen.dp8)
            )
        })
        rootLayout.addView(TextView(this).apply {
            // The limit of 28 is passed as text into the format string.
            text = getString(
                if (isFileExchange()) R.string.exchange_limit else R.string.album_limit,
                "28"
            )
            setTextColor(getColorCompat(R.color.selvivia_text_primary))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sp16))
            setPadding(
                resources.getDimensionPixelSize(R.dimen.dp20), 0,
                resources.getDimensionPixelSize(R.dimen.dp20),
                resources.getDimensionPixelSize(R.dimen.dp8)
            )
        })
        albumChoice = Spinner(this).also { spinner ->
            rootLayout.addView(spinner, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.dp48)))
            // Any album choice reruns applyFilter with the current type filter.
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = applyFilter()
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
        grid = GridView(this).apply {
            numColumns = 3
            verticalSpacing = resources.getDimensionPixelSize(R.dimen.dp4)
            horizontalSpacing = resources.getDimensionPixelSize(R.dimen.dp4)
            stretchMode = GridView.STRETCH_COLUMN_WIDTH
        }
        empty = TextView(this).apply {
            setText(R.string.media_loading)
            gravity = Gravity.CENTER
        }
        rootLayout.addView(FrameLayout(this).apply {
            addView(grid, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            addView(empty, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            // The loading text shows whenever albumItems is empty, so it also appears after a
            // filter matches nothing.
            grid.emptyView = empty
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        done = RippleButton(this).apply {
            setOnClickListener(AlbumPickerClickListener(this@AlbumPickerActivity, 0))
        }
        rootLayout.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(Spinner(this@AlbumPickerActivity).apply {
                adapter = ArrayAdapter(
                    this@AlbumPickerActivity,
                    android.R.layout.simple_spinner_item,
                    listOf(getString(R.string.filter_all), getString(R.string.filter_video), getString(R.string.filter_image))
                ).apply {
                    setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                }
                // Restores the persisted filter before the listener is attached.
                setSelection(filterType)
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // Positions match filterType because the list order is all, video, image.
                        filterType = position
                        preferences.edit().putInt("filterType", position).apply()
                        applyFilter()
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
                }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(done, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        })
        adapter = object : BaseAdapter() {
            override fun getCount() = albumItems.size

            override fun getItem(position: Int) = albumItems[position]

            override fun getItemId(position: Int) = position.toLong()

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val entry = albumItems[position]
                // A new holder is built only when convertView carries none; the apply block adds
                // the children and sets the tag just for that new cell.
                val holder = (convertView?.tag as? ViewHolder) ?: ViewHolder(
                    FrameLayout(this@AlbumPickerActivity).apply {
                        layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.dp128))
                    }, ImageView(this@AlbumPickerActivity).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        setBackgroundColor(getColorCompat(R.color.selvivia_divider))
                    }, TextView(this@AlbumPickerActivity).apply {
                        setTextColor(getColorCompat(R.color.selvivia_white))
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sp16))
                        gravity = Gravity.CENTER
                        background = GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            setStroke(resources.getDimensionPixelSize(R.dimen.dp2), getColorCompat(R.color.selvivia_white))
                        }
                    }, ImageView(this@AlbumPickerActivity).apply {
                        setImageResource(R.drawable.ic_play)
                        setColorFilter(getColorCompat(R.color.selvivia_white))
                        setBackgroundColor(getColorCompat(R.color.selvivia_controls_scrim))
                    }
                ).apply {
                    layout.addView(thumbnail, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                    layout.addView(label, FrameLayout.LayoutParams(resources.getDimensionPixelSize(R.dimen.dp32),
                        resources.getDimensionPixelSize(R.dimen.dp32), Gravity.TOP or Gravity.END).apply {
                        setMargins(resources.getDimensionPixelSize(R.dimen.dp8), resources.getDimensionPixelSize(R.dimen.dp8), resources.getDimensionPixelSize(R.dimen.dp8), resources.getDimensionPixelSize(R.dimen.dp8))
                    })
                    layout.addView(badge, FrameLayout.LayoutParams(resources.getDimensionPixelSize(R.dimen.dp32),
                        resources.getDimensionPixelSize(R.dimen.dp32), Gravity.BOTTOM or Gravity.START))
                    layout.tag = this
                }
                holder.entry = entry
                val isSelected = entry.uri in selected
                // A fresh foreground each bind draws a coloured border for selected cells and a
                // transparent one otherwise, so recycled cells never keep a stale border.
                holder.layout.foreground = GradientDrawable().apply {
                    setColor(getColorCompat(R.color.selvivia_transparent))
                    setStroke(resources.getDimensionPixelSize(R.dimen.dp4), if (isSelected) getColorCompat(R.color.selvivia_selected) else getColorCompat(R.color.selvivia_transparent))
                }
                val uri = entry.uri
                // Linear scan of the selection keys; with keys a, b, c the cell for c shows 3,
                // while unselected cells get an empty label.
                val index = if (isSelected) selected.keys.indexOf(uri) + 1 else ""
                holder.label.text = index.toString()
                (holder.label.background as GradientDrawable).setColor(getColorCompat(if (isSelected) R.color.selvivia_selected else R.color.selvivia_controls_scrim))
                // Only mime types starting with video/ show the play badge.
                holder.badge.visibility = if (entry.mime.startsWith("video/")) View.VISIBLE else View.GONE
                val uriString = entry.uri
                val cached = thumbnailCache.get(uriString)
                // A cache miss passes null, clearing any image left from the cell's previous item.
                holder.thumbnail.setImageBitmap(cached)
                // Called on every bind, but coalesced into one posted update.
                scheduleThumbnailUpdate()
                holder.layout.setOnClickListener(ViewClickHandler(this@AlbumPickerActivity, entry, 2))
                holder.layout.setOnLongClickListener(LongClickHandler(this@AlbumPickerActivity, entry, 1))
                return holder.layout
            }
        }
        grid.adapter = adapter
        // Scrolling and scroll-state changes both request a thumbnail update for the newly visible
        // cells.
        grid.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, state: Int) = scheduleThumbnailUpdate()
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) = scheduleThumbnailUpdate()
        })
        setContentView(rootLayout)
        // With nothing selected yet, the button starts disabled and shows a count of zero.
        updateDoneButton()
        // From TIRAMISU on, separate image and video permissions are needed; before M permissions
        // are granted at install, so loading starts immediately.
        val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        } else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && perms.any { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) requestPermissions(perms, 10)
        else loadExecutor.execute(AlbumLoadTask(this, 1))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Starts the same load as onCreate when request 10 returns.
        if (requestCode == 10) loadExecutor.execute(AlbumLoadTask(this, 1))
    }

    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(AppPreferences.wrapContext(newBase))

    /**
     * Removing before posting collapses many calls within one frame into a single run of
     * thumbnailUpdater; nothing is posted once destroyed is set.
     */
    fun scheduleThumbnailUpdate() {
        grid.removeCallbacks(thumbnailUpdater)
        if (!destroyed) grid.post(thumbnailUpdater)
    }

    fun applyFilter() {
        if (!::adapter.isInitialized) return
        // getOrNull turns an out-of-range position, such as -1 when nothing is selected, into an
        // empty id, which matches every album.
        val selectedAlbumId = albumEntries.getOrNull(albumChoice.selectedItemPosition)?.second ?: ""
        loadingTasks.values.forEach { it.cancel() }
        albumItems.clear()
        // With filterType 1 and album id x, only entries whose albumId is x and whose mime starts
        // with video/ are kept; filterType 0 keeps every type.
        albumItems.addAll(candidateItems.filter { (selectedAlbumId.isEmpty() || it.albumId == selectedAlbumId) && when (filterType) { 1 -> it.mime.startsWith("video/"); 2 -> it.mime.startsWith("image/"); else -> true } })
        adapter.notifyDataSetChanged()
    }

    fun updateDoneButton() {
        // The two strings take the count differently: as a number for exchange mode and as text
        // otherwise, with 28 as the limit in both.
        done.text = if (isFileExchange()) getString(R.string.exchange_media_done, selected.size, 28) else getString(R.string.album_done, selected.size.toString(), "28")
        done.isEnabled = selected.isNotEmpty()
    }

    fun isFileExchange() = fileExchange

    /**
     * Theme-less colour lookup used for every colour on this screen.
     */
    fun getColorCompat(id: Int) = resources.getColor(id)

    override fun onDestroy() {
        // Set first so scheduleThumbnailUpdate stops posting while teardown runs.
        destroyed = true
        grid.removeCallbacks(thumbnailUpdater)
        loadingTasks.values.forEach { it.cancel() }
        thumbnailExecutor.shutdownNow()
        dialog?.dismiss()
        previewPlayer?.release()
        loadExecutor.shutdownNow()
        // Empties the cache, dropping its references to every cached bitmap.
        thumbnailCache.evictAll()
        super.onDestroy()
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
