/*
 * Handles a tap on one of the player's controls according to the action number fixed when the
 * listener is built: 0 toggles play and pause, 1 stops, 2 opens an audio-track picker, 3 toggles
 * mute, and any other value moves the controls view into a fullscreen overlay. All the state it
 * reads or changes, such as the open dialog, the mute flag and the saved layout for fullscreen, is
 * held on the owning PlayerControlsView, so several listeners attached to one view share it.
 */
package app.media

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import app.callbacks.DialogClickListener
import com.selvivia.src.R
import org.json.JSONObject
import ui.icons.TextIcons

class ControlClickListener(val owner: PlayerControlsView, val action: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            // The command follows the current state string: "playing" sends PAUSE, and any other
            // state, including an unexpected one, sends PLAY.
            0 -> owner.onCommand("" + (if (owner.state.state == "playing") "PAUSE" else "PLAY"), JSONObject())

            1 -> owner.onCommand("STOP", JSONObject())
            // Runs only when no dialog is open, so repeated taps don't stack pickers; the dialog
            // field is set further down before the dialog is shown.
            2 -> if (owner.dialog == null) {
                val player = owner.player
                val queue = player.getAudioTracks()
                val playback = player.getPlayback()
                val builder = TextIcons.createDialogOptional(owner.context, R.string.audio_tracks, null, R.string.exchange_cancel, null, 52)
                if (queue.isNotEmpty()) {
                    val labels = queue.map { it.label }
                    val selectedIndex = queue.indexOfFirst { it.id == player.getSelectedAudioTrackId() }.takeIf { it >= 0 }
                    // Row 0 is the auto entry, so every track moves down one row: if the selected
                    // id matches queue index 2, row 3 is checked, and if no track matches, -1 + 1
                    // checks the auto row.
                    builder.setSingleChoiceItems(TrackAdapter(arrayListOf(owner.context.getString(R.string.audio_track_auto)).plus(labels).toCollection(ArrayList()), owner, builder.context), (selectedIndex ?: -1) + 1, DialogClickListener(owner, playback.playbackId, queue, 2))
                } else {
                    builder.setView(TextView(builder.context).apply {
                        setText(R.string.audio_tracks_empty)
                        setTextColor(owner.getColor(R.color.selvivia_text_primary))
                        // Unit 0 means pixels, which is what getDimension already returns, so the
                        // size is not scaled a second time.
                        setTextSize(0, resources.getDimension(R.dimen.sp16))
                        val padding = owner.dimenToPixels(R.dimen.dp24)
                        setPadding(padding, padding, padding, padding)
                    })
                }
                owner.dialog = builder.create()
                // Cancels the pending auto-hide so the controls stay visible while the dialog is
                // open.
                owner.removeCallbacks(owner.hideControlsTask)
                owner.dialog!!.setOnDismissListener(DismissListener(0, owner))
                owner.dialog!!.show()
            }

            3 -> {
                // Muting sets the volume to 0.
                owner.muted = !owner.muted
                owner.player.setVolume(if (owner.muted) 0f else 1f)
                val iconResource = if (owner.muted) R.drawable.ic_mute else R.drawable.ic_ummute
                val contentDescription = if (owner.muted) R.string.local_audio_unmute else R.string.local_audio_mute
                owner.muteButton.let {
                    it.setImageResource(iconResource)
                    it.setTag(contentDescription)
                    it.contentDescription = owner.context.getString(contentDescription)
                }
            }

            else -> {
                // If exitFullscreen() returns true or an overlay already exists, the tap ends
                // here, so a second overlay is never stacked on the first.
                if (owner.exitFullscreen() || owner.fullscreenContainer != null) return
                val window = owner.hostWindow ?: (owner.context as? Activity)?.window ?: return
                val parent = owner.parent as? ViewGroup ?: return
                // Parent, index and layout params are captured before removeView, because once it
                // is detached the view no longer knows where it sat.
                owner.originalParent = parent
                owner.originalIndex = parent.indexOfChild(owner)
                owner.originalLayoutParams = owner.layoutParams
                owner.restoreWidth = window.attributes.width
                owner.restoreHeight = window.attributes.height
                owner.restoreSystemUiFlags = window.decorView.systemUiVisibility
                // Records whether FLAG_FULLSCREEN was already set, before the flag is added below.
                owner.showStatusBar = (window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0
                // A view can have only one parent, so it must be detached before the overlay's
                // addView, or that call throws.
                parent.removeView(owner)
                val overlay = FrameLayout(owner.context).apply {
                    setBackgroundColor(owner.getColor(R.color.selvivia_black))
                    addView(owner, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                }
                (window.decorView as ViewGroup).addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                owner.fullscreenContainer = overlay
                owner.setFullscreen(true)
                owner.styleButton(owner.fullscreenButton, R.drawable.ic_fullscreen_exit, R.string.exit_fullscreen)
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                // Sticky immersive mode hides the navigation and status bars and brings them back
                // only briefly after a swipe.
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN
            }
        }
    }
}
