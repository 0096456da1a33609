/*
 * Shows one directory of a remote storage as a list or grid, lets the user pick files, and passes
 * the picked paths to the transfer session held by `MainActivity`. `onCreate` restores the path
 * and selection, reads the saved view settings, builds every view and calls `navigateTo`.
 * `navigateTo` lists the directory in the background and tags each load with `loadGeneration`, so
 * only the newest result updates `entries`. `refreshUi` then filters and sorts `entries` into
 * `visibleEntries`, which the adapter reads, and rebuilds the breadcrumbs and the send button. The
 * send button checks the connection and session state in `MainActivity` before starting the
 * transfer.
 */
package com.selvivia.src

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.TextUtils
import android.text.format.Formatter
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.async.SessionHolder
import app.async.TaskRunnable
import app.callbacks.BaseStorageActivity
import app.callbacks.ExplorerCheckListener
import app.callbacks.ExplorerToggleListener
import app.callbacks.ListMarginSetter
import app.callbacks.SelectionIndexSetter
import app.callbacks.StorageItemClickListener
import app.pairing.MimeTypes
import app.storage.remote.StorageEntry
import app.transfer2.SettingsRows
import app.transfer2.LoadingDotsView
import app.transfer2.RippleButton
import app.transfer2.RippleImageButton
import refresh.RefreshListener
import selvivia.common.AppHelpers
import ui.icons.TextIcons
import java.text.DateFormat
import java.util.Date

class RemoteStorageExplorerActivity : BaseStorageActivity() {
	/**
	 * Changes only when a listing succeeds, so a failed navigation leaves the previous path and
	 * its breadcrumbs in place.
	 */
	var currentPath = "/"
	/**
	 * Raw result of the last successful listing; what is shown is derived from it in refreshUi.
	 */
	var entries = emptyList<StorageEntry>()
	@JvmField
	var visibleEntries = entries
	@JvmField
	val selectedPaths = linkedSetOf<String>()
	@JvmField
	var loadGeneration = 0
	@JvmField
	var loading = false
	@JvmField
	var viewMode = 0
	@JvmField
	var sortMode = 0
	@JvmField
	var descending = false
	@JvmField
	var showHidden = false
	/**
	 * Kept so onDestroy can dismiss a dialog that is still open.
	 */
	var viewDialog: AlertDialog? = null
	lateinit var gridView:GridView
	lateinit var refreshLayout:SwipeRefreshLayout
	lateinit var rootButton:RippleImageButton
	lateinit var viewToggle:RippleImageButton
	lateinit var statusView:TextView
	lateinit var crumbsLayout:LinearLayout
	lateinit var dotsView:LoadingDotsView
	lateinit var sendButton:RippleButton
	
	val viewIcons = listOf(R.drawable.ic_list_view, R.drawable.ic_grid_view, R.drawable.ic_details_view)
	/**
	 * Lazy, so the preferences are opened only on first use, which is in onCreate after
	 * super.onCreate.
	 */
	val prefsLazy = lazy { getSharedPreferences("remote_storage_browser", MODE_PRIVATE) }
	val prefs get() = prefsLazy.value
	/**
	 * Both getters read the launching intent again on every access.
	 */
	val storageId get() = intent.getStringExtra("remoteStorageId") ?: ""
	val isDownload get() = intent.getBooleanExtra("remoteDownload", false)
	
	override fun onCreate(savedInstanceState:Bundle?) {
		super.onCreate(savedInstanceState)
		// After recreation, the saved path and selection override the defaults.
		currentPath = savedInstanceState?.getString("path") ?: "/"
		savedInstanceState?.getStringArrayList("selection")?.let(selectedPaths::addAll)
		// Clamping protects the lookup into viewIcons from bad stored values; a stored view of 5
		// becomes 2, and a sort of -1 becomes 0.
		viewMode = prefs.getInt("view", 0).coerceIn(0, 2)
		sortMode = prefs.getInt("sort", 0).coerceIn(0, 3)
		descending = prefs.getBoolean("descending", false)
		showHidden = prefs.getBoolean("hidden", false)
		val root = createLayout().apply { setBackgroundResource(R.color.selvivia_background) }
		// The title is the name saved under this storage id, or a default string chosen by
		// isDownload when none is saved.
		val name = getPreferences().getString(storageId, getString(if (isDownload) R.string.send_remote_storage else R.string.cast_remote_storage)).orEmpty()
		val header = createHeaderBar(name)
		
		// Each tap builds a new dialog with one radio button per view icon, a sort row, and
		// checkboxes for descending order and hidden files.
		viewToggle = createIconButton(viewIcons[viewMode]) {
			
			val dialogView = createPaddedLayout()
			val viewGroup = RadioGroup(this).apply {
				orientation = RadioGroup.HORIZONTAL
				gravity = Gravity.CENTER
			}
			viewIcons.forEachIndexed { index, icon ->
				viewGroup.addView(RadioButton(this).apply {
					// Each radio button needs its own id so the RadioGroup can track which one is
					// checked.
					id = View.generateViewId()
					tag = "storage_view_$index"
					text = ""
					gravity = Gravity.CENTER_VERTICAL
					setTextColor(color(R.color.selvivia_text_primary))
					setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.sp14).toFloat())
					buttonTintList = ColorStateList.valueOf(color(R.color.selvivia_accent))
					setCompoundDrawablesRelative(resources.getDrawable(icon).mutate().apply { setBounds(0, 0, dimen(R.dimen.dp24), dimen(R.dimen.dp24)) }, null, null, null)
					// The current view mode starts checked.
					isChecked = index == viewMode
					setOnCheckedChangeListener(ExplorerCheckListener(index,this@RemoteStorageExplorerActivity))
				}, RadioGroup.LayoutParams(0, dimen(R.dimen.dp48), 1f))
			}
			dialogView.addView(viewGroup, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dimen(R.dimen.dp16) })
			SettingsRows.addRow(dialogView, R.string.storage_sort, listOf(R.string.storage_sort_name, R.string.storage_sort_size, R.string.storage_sort_date, R.string.storage_sort_type).map(::getString), sortMode, ListMarginSetter(this@RemoteStorageExplorerActivity), SelectionIndexSetter(this@RemoteStorageExplorerActivity))
			dialogView.addView(createCheckBox(R.string.storage_descending, descending).apply { 
				setOnCheckedChangeListener(ExplorerToggleListener(1,this@RemoteStorageExplorerActivity)) })
			dialogView.addView(createCheckBox(R.string.storage_hidden, showHidden).apply { 
				setOnCheckedChangeListener(ExplorerToggleListener(0,this@RemoteStorageExplorerActivity)) })
			viewDialog = TextIcons.createDialogOptional(this@RemoteStorageExplorerActivity, R.string.storage_view, null, R.string.storage_cancel, null, 0).setView(ScrollView(this).apply { addView(dialogView) }).create().also(AlertDialog::show)
		}
		header.addView(viewToggle, LinearLayout.LayoutParams(dimen(R.dimen.dp48), dimen(R.dimen.dp48)))
		root.addView(header)
		
		// The root crumb always navigates back to "/".
		rootButton = createIconButton(R.drawable.ic_storage) { navigateTo("/") }.apply { clearColorFilter() }
		crumbsLayout = LinearLayout(this).apply {
			gravity = Gravity.CENTER_VERTICAL
			addView(rootButton, LinearLayout.LayoutParams(dimen(R.dimen.dp48), dimen(R.dimen.dp48)))
		}
		// Long paths scroll sideways instead of squeezing the crumbs.
		root.addView(HorizontalScrollView(this).apply { addView(crumbsLayout) })
		root.addView(createDivider())
		// The hint shows the selection limit MAX_SELECTED_FILES.
		root.addView(createTextView(getString(if (isDownload) R.string.storage_send_hint else R.string.storage_cast_hint,MAX_SELECTED_FILES.toString()),R.dimen.sp14,R.color.selvivia_text_secondary).apply {setPadding(dimen(R.dimen.dp12),dimen(R.dimen.dp6),dimen(R.dimen.dp12),dimen(R.dimen.dp6))})
		// Stays hidden until setStatus receives non-empty text.
		statusView = createTextView("",R.dimen.sp14,R.color.selvivia_text_secondary).apply{setPadding(dimen(R.dimen.dp12),dimen(R.dimen.dp6),dimen(R.dimen.dp12),dimen(R.dimen.dp6));visibility=View.GONE}
		root.addView(statusView)
		dotsView = LoadingDotsView(this)
		dotsView.visibility = View.GONE
		root.addView(dotsView, LinearLayout.LayoutParams(-1, dimen(R.dimen.dp40)))
		gridView = GridView(this).apply {
			stretchMode = GridView.STRETCH_COLUMN_WIDTH
			adapter = object : BaseAdapter() {
				override fun getCount() = 
					visibleEntries.size
				override fun getItem(position:Int)= 
					visibleEntries[position]
				override fun getItemId(position:Int) = position.toLong()
				// Builds a new row on every call and does not reuse convertView.
				override fun getView(position:Int, convertView:View?, parent:ViewGroup):View {
					val entry = visibleEntries[position]
					val child = entry.directory
					// Folders are always selectable, and every file is selectable in download
					// mode; otherwise only files with a resolvable MIME type are. Rows that cannot
					// be selected are drawn at 0.4 alpha and their checkbox is disabled.
					val selectable = child || isDownload || MimeTypes.resolveMimeType(entry.name,null) != null
					val imageRes = if (child) R.drawable.ic_file_type_folder else {
						// MIME prefixes are checked before extensions, so a name whose MIME type
						// is video/ gets the video icon even if its extension also appears in a
						// set below.
						val mime = MimeTypes.resolveMimeType(entry.name,null) ?: "application/octet-stream"
						val ext = AppHelpers.normalizeKey(entry.name)
						when {
							mime.startsWith("video/") -> R.drawable.ic_file_type_video
							mime.startsWith("audio/") -> R.drawable.ic_file_type_audio
							mime.startsWith("image/") -> R.drawable.ic_file_type_image
							ext == "pdf" -> R.drawable.ic_file_type_pdf
							ext in setOf("zip","rar","7z","gz","tar","bz2","xz") -> R.drawable.ic_file_type_archive
							ext in setOf("apk","exe","msi","dmg","deb") -> R.drawable.ic_file_type_package
							ext in setOf("json","xml","html","kt","java","cpp","py","js","css","sh") -> R.drawable.ic_file_type_code
							ext in setOf("xls","xlsx","csv") -> R.drawable.ic_file_type_spreadsheet
							ext in setOf("ppt","pptx") -> R.drawable.ic_file_type_presentation
							ext in setOf("epub","mobi") -> R.drawable.ic_file_type_ebook
							ext in setOf("txt","md","log") -> R.drawable.ic_file_type_text
							ext in setOf("doc","docx","odt","rtf") -> R.drawable.ic_file_type_document
							else -> R.drawable.ic_file_type_file
						}
					}
					// In grid mode the row stacks vertically, centers the name and drops the size
					// line.
					val grid = viewMode == 1
					val itemLayout = LinearLayout(this@RemoteStorageExplorerActivity).apply {
						orientation = if (grid) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
						gravity = Gravity.CENTER_VERTICAL
						val padding = dimen(R.dimen.dp12)
						setPadding(padding, padding, padding, padding)
						minimumHeight = dimen(if(grid)R.dimen.dp128 else R.dimen.dp72)
						setBackgroundResource(if(entry.path in selectedPaths)R.color.selvivia_list_item_selected else R.color.selvivia_transparent)
						alpha = if (selectable) 1f else 0.4f
						addView(ImageView(context).apply{setImageResource(imageRes)}, LinearLayout.LayoutParams(dimen(R.dimen.dp40), dimen(R.dimen.dp40)).apply { gravity = Gravity.CENTER; marginEnd = if (grid) 0 else dimen(R.dimen.dp12) })
						// The second line shows the folder label or the formatted size; in details
						// mode it adds a short date when modifiedMs is greater than zero.
						addView(createLayout().apply{addView(createText(this@RemoteStorageExplorerActivity,entry.name,0,0,6).apply{maxLines=2;ellipsize=TextUtils.TruncateAt.END;if(grid)gravity=Gravity.CENTER});if(!grid)addView(createTextView((if(child)getString(R.string.storage_folder)else Formatter.formatFileSize(context,entry.size))+(if(viewMode==2&&entry.modifiedMs>0)" · "+DateFormat.getDateInstance(DateFormat.SHORT).format(Date(entry.modifiedMs))else""),R.dimen.sp14,R.color.selvivia_text_secondary))}, if(grid)LinearLayout.LayoutParams(-1,-2)else LinearLayout.LayoutParams(0,-2,1f))
						// Only files get a checkbox. It is neither clickable nor focusable, so a
						// tap reaches the grid's item click listener.
						if (!child) addView(createCheckBox(R.string.storage_ok, entry.path in selectedPaths).apply{text="";isEnabled=selectable;isClickable=false;isFocusable=false}, LinearLayout.LayoutParams(dimen(R.dimen.dp40), dimen(R.dimen.dp40)).apply{gravity=Gravity.CENTER})
					}
					return itemLayout
				}
			}
			onItemClickListener = StorageItemClickListener(this@RemoteStorageExplorerActivity,1)
		}
		refreshLayout = SwipeRefreshLayout(this).apply {
			setColorSchemeColors(color(R.color.selvivia_accent))
			setOnChildScrollUpCallback(SessionHolder(19,this@RemoteStorageExplorerActivity))
			setOnRefreshListener(RefreshListener(this@RemoteStorageExplorerActivity, this, 15))
			addView(gridView, ViewGroup.LayoutParams(-1, -1))
		}
		root.addView(refreshLayout, LinearLayout.LayoutParams(-1, 0, 1f))
		root.addView(createDivider())
		
		// The button acts only when something is selected and no load is running.
		sendButton = createButton(if (isDownload) R.string.send_remote_storage else R.string.cast_remote_storage) {
			if (selectedPaths.isNotEmpty() && !loading) {
				// A missing MainActivity yields null; null and false both fail the == true test
				// and show the connect-first toast.
				if (
					!(MainActivity.instanceRef.get()?.run {
						val expectedSession = this@RemoteStorageExplorerActivity.intent.getStringExtra("remoteSession") ?: ""
						// Requires a live, connected activity, a non-empty session id from the
						// intent that matches both the last state's sessionId and the transfer
						// token, and between 1 and MAX_SELECTED_FILES selected paths.
						if (
							!isFinishing &&
							!isDestroyed &&
							connected &&
							expectedSession.isNotEmpty() &&
							expectedSession == lastState?.optString("sessionId") &&
							selectedPaths.isNotEmpty() &&
							selectedPaths.size <= MAX_SELECTED_FILES &&
							transferSession != null &&
							expectedSession == transferSession!!.tokenSupplier()
						) {
							// The selection and the mode are copied before any state is reset.
							val selectedStorageId = storageId
							val selectedFiles = selectedPaths.toList()
							val receiverDownload = isDownload
							val transfer = transferSession!!
							// Any earlier transfer is cancelled and marked, and the generation is
							// raised before the new one starts.
							cancelPendingTransfer()
							markFailedTransfers()
							transferGeneration++
							if (!receiverDownload) {
								stopCast()
								transferGeneration++
								player.stop()
								playbackActive = false
								currentSource = ""
								previewArea.visibility = View.GONE
							}
							transfer.cancelTransfer(false)
							// After cancelTransfer the token is checked again, and the transfer
							// fields are set only if it still matches.
							if (
								selectedFiles.isNotEmpty() &&
								expectedSession.isNotEmpty() &&
								expectedSession == transfer.tokenSupplier() &&
								selectedFiles.size <= MAX_SELECTED_FILES
							) {
								transfer.storageId = selectedStorageId
								transfer.files = selectedFiles
								transfer.upload = receiverDownload
								transfer.sessionKey = expectedSession
								// The counters start at zero for the new batch before sendNext
								// begins sending.
								transfer.sentCount = 0
								transfer.failCount = 0
								transfer.toast(R.string.storage_sending)
								transfer.sendNext()
							}
							// Returning true leads to the selection being cleared below.
							true
						} else {
							false
						}
					} == true)
				) {
					Toast.makeText(this@RemoteStorageExplorerActivity, R.string.connect_first, Toast.LENGTH_SHORT).show()
				} else {
					selectedPaths.clear()
					refreshUi()
				}
			}
		}
		root.addView(sendButton, LinearLayout.LayoutParams(-1, dimen(R.dimen.dp56)))
		setContentView(root)
		// Loads the restored path, or "/" on a fresh start.
		navigateTo(currentPath)
	}
	fun navigateTo(path:String) {
		val generation = ++loadGeneration
		loading = true
		setStatus("")
		// When the swipe spinner is already showing, the dots stay hidden so there is only one
		// indicator.
		dotsView.visibility = if (refreshLayout.isRefreshing) View.GONE else View.VISIBLE
		sendButton.isEnabled = false
		runInBackground({
			// Throws IllegalStateException when readEntry returns null for this storage id.
			val storage = checkNotNull(repository.readEntry(storageId))
			runOnUiThread(TaskRunnable(this,generation,storage,12))
			// use closes the client after listing, whether listing succeeds or throws.
			AppHelpers.createStorageClient(storage).use { 
				it.listFiles(path)
			}

		}, {
			// Results of a load replaced by a newer navigation are dropped
			if (generation == loadGeneration) {
				currentPath = path
				entries = it
				loading = false
				refreshUi()
			}
		}, {
			// A failed load keeps the old entries and path and shows the error status.
			if (generation == loadGeneration) {
				loading = false
				refreshUi()
				setStatus(getString(R.string.storage_error))
			}
		})
	}
	fun refreshUi() {
		// The swipe spinner stops only after the load has finished.
		if (!loading) refreshLayout.isRefreshing = false
		dotsView.visibility = if (loading && !refreshLayout.isRefreshing) View.VISIBLE else View.GONE
		viewToggle.setSizedImage(viewIcons[viewMode], R.dimen.dp24)
		val sorter = when (sortMode) {
			1 -> compareBy<StorageEntry>{it.size}
			2 -> compareBy<StorageEntry>{it.modifiedMs}
			3 -> compareBy<StorageEntry>{it.name.substringAfterLast('.',"").lowercase()}
			else -> compareBy<StorageEntry>{it.name.lowercase()}
		}.let{if(descending)it.reversed()else it}
		// Names starting with "." are hidden unless showHidden is set. Sorting on !directory puts
		// folders (false) before files (true). Example: name sort, descending, with folder "b" and
		// files "a" and "c" gives b, c, a.
		visibleEntries = entries.filter{showHidden||!it.name.startsWith(".")}.sortedWith(compareBy<StorageEntry>{!it.directory}.then(sorter).thenBy{it.name.lowercase()})
		// Three columns in grid mode, one column otherwise.
		gridView.numColumns = if(viewMode==1)3 else 1
		(gridView.adapter as BaseAdapter).notifyDataSetChanged()
		// "No files" appears only after a load that left nothing visible.
		setStatus(if(loading||visibleEntries.isNotEmpty())"" else getString(R.string.storage_no_files))
		// removeAllViews also detaches rootButton, so it is added back first.
		crumbsLayout.removeAllViews()
		crumbsLayout.addView(rootButton, LinearLayout.LayoutParams(dimen(R.dimen.dp48), dimen(R.dimen.dp48)))
		var base=""
		// For "/a/b" this adds a crumb "a" that opens "/a" and a crumb "b" that opens "/a/b"; for
		// "/" it adds only the root button.
		for(part in currentPath.split('/').filter{it.isNotEmpty()}){
			base="$base/$part"
			crumbsLayout.addView(createText(this@RemoteStorageExplorerActivity,"/",0,R.color.selvivia_text_secondary,2))
			// Each crumb keeps its own copy of the path built so far.
			val target = base
			crumbsLayout.addView(createButton(R.string.storage_folder){navigateTo(target)}.apply{text=part;setTextColor(color(R.color.selvivia_text_primary))})
		}
		sendButton.text = if(isDownload)getString(R.string.storage_send,selectedPaths.size.toString())else getString(R.string.storage_cast,selectedPaths.size.toString())
		// Mirrors the check in the button's click handler.
		sendButton.isEnabled = selectedPaths.isNotEmpty() && !loading
	}
	fun savePreferences(){
		// apply writes the four settings without waiting for the write to finish.
		prefs.edit().putInt("view",viewMode).putInt("sort",sortMode).putBoolean("descending",descending).putBoolean("hidden",showHidden).apply()
	}
	fun setStatus(text:String){statusView.text=text;statusView.visibility=if(text.isEmpty())View.GONE else View.VISIBLE}
	override fun onSaveInstanceState(outState:Bundle){
		outState.putString("path",currentPath)
		// Copied into an ArrayList because the Bundle takes only that type; the selection order is
		// kept.
		outState.putStringArrayList("selection",ArrayList(selectedPaths))
		super.onSaveInstanceState(outState)
	}
	/**
	 * Dismisses an open view dialog before the activity goes away.
	 */
	override fun onDestroy(){viewDialog?.dismiss();super.onDestroy()}
	companion object {
		/**
		 * Upper limit on how many paths one send may include, checked both before and after the
		 * earlier transfer is cancelled.
		 */
		private const val MAX_SELECTED_FILES = 28
		const val ZERO_INDEX = 0
	}
}
