/*
 * Plays one media item at a time inside a FrameLayout. Images are shown through an ImageView on a
 * timer, while audio and video go through a platform MediaPlayer drawn onto a TextureView. load
 * resets everything, then either decodes the image on a single background thread or builds a
 * MediaPlayer, prepares it asynchronously and attaches listener objects that call back into the
 * internal fields and helpers here. A generation counter, bumped on every reset, lets late results
 * see that their load was replaced. State is a plain string pushed to one observer through
 * publishState, both on changes and from a half-second tick on the main thread.
 */
package app.media

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.capture.ElapsedCounter
import app.storage.remote.RemoteFile
import com.selvivia.src.R
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.min
import kotlin.math.round

class SystemPlayer(
    private val context: Context,
    private val useStreamVolume: Boolean,
    private val debugLogging: Boolean
) : Player {
    private val container = FrameLayout(context).apply {
        setBackgroundColor(context.resources.getColor(R.color.selvivia_black))
    }
    /**
     * Video target; it is hidden while an image is loaded, and its size is set by applyAspectRatio
     * rather than filling the container.
     */
    private val textureView = TextureView(context)
    @JvmField internal val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    @JvmField internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One worker thread, used only for image decoding, so image loads run one after another.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Incremented on every rendered video frame and reset on each load.
     */
    @JvmField internal val frameClock = ElapsedCounter(0)
    private var stateListener: (Playback) -> Unit = {}
    @JvmField internal var mediaPlayer: MediaPlayer? = null
    private var surface: Surface? = null
    private var dataSourceProxy: MediaProxyServer? = null
    @JvmField internal var source: Playable? = null
    /**
     * Bumped by resetPlayer; async work captures it at start and drops its result if it has
     * changed since.
     */
    @JvmField internal var generation = 0
    @JvmField internal var released = false
    @JvmField internal var prepared = false
    @JvmField internal var ready = false
    @JvmField internal var buffering = false
    @JvmField internal var durationMs = 0L
    private var positionMs = 0L
    @JvmField internal var playStartRealtime = 0L
    /**
     * Holds a seek requested before the image is decoded or the MediaPlayer is prepared, so it can
     * be applied once ready.
     */
    @JvmField internal var pendingSeekMs: Long? = null
    @JvmField internal var bufferPercent = 0
    /**
     * True while the user wants playback running; a loaded image starts playing only if this is
     * still true when decoding finishes.
     */
    @JvmField internal var audible = true
    /**
     * Reset to true on each load and required, together with prepared and a known duration, for
     * the playback's final flag.
     */
    @JvmField internal var canStart = true
    @JvmField internal var state = "idle"
    private var volume = 1f
    @JvmField internal var aspectRatio = 16f / 9f
    private var selectedTrackId: String? = null
    @JvmField internal var selectedTrackIndex: Int? = null
    private var audioFocusHeld = false
    /**
     * Cleared on pause and whenever focus is abandoned, so a later focus gain does not restart
     * playback the user stopped.
     */
    @JvmField internal var resumeOnFocus = false
    private val audioFocusListener = AudioFocusListener(this)

    private val tick = object : Runnable {
        override fun run() {
            if (released) return
            // Images have no decoder to report completion, so the tick ends them once the computed
            // position reaches the image duration.
            if (isImage() && state == "playing" && durationMs > 0) {
                if (getPositionMs() >= durationMs) {
                    positionMs = durationMs
                    state = "ended"
                }
            }
            publishState()
            // Reschedules itself every 500 ms until release, which also removes pending posts from
            // the handler.
            if (!released) mainHandler.postDelayed(this, 500)
        }
    }

    init {
        container.addView(textureView, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
        container.addView(imageView, FrameLayout.LayoutParams(-1, -1))
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                // The Surface may arrive before or after a MediaPlayer exists; load passes the
                // current surface, and this hands a later one to the player.
                surface = Surface(texture)
                mediaPlayer?.setSurface(surface)
                applyAspectRatio()
            }

            override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit

            // Returning true lets the TextureView release its SurfaceTexture; the player is
            // detached first so it stops drawing into it.
            override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                mediaPlayer?.setSurface(null)
                surface?.release()
                surface = null
                return true
            }

            override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
                frameClock.addBytes(1)
            }
        }
        // A layout with a nonzero size re-fits the video, since applyAspectRatio does nothing
        // while the container is 0x0.
        container.addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
            if (right - left != 0 || bottom - top != 0) applyAspectRatio()
        }
        mainHandler.post(tick)
    }

    override fun getView(): FrameLayout = container

    override fun load(media: Playable) {
        if (released) return
        resetPlayer()
        // The source gets its own copy of the remote file, since resetting closes the previous one
        val mediaWithStream = Playable.withRemoteFile(media, media.remoteFile?.let { RemoteFile(it.config, it.path, it.size) })
        source = mediaWithStream
        // Captured after resetPlayer has bumped the counter, so it identifies this load for the
        // async checks below.
        val currentGeneration = generation
        // Images take their duration from the item, and negative values become 0; video duration
        // stays 0 until preparation reports it.
        durationMs = if (isImage()) maxOf(0L, mediaWithStream.imageDurationMs) else 0L
        positionMs = 0
        pendingSeekMs = null
        bufferPercent = 0
        audible = true
        buffering = false
        canStart = true
        state = "loading"
        selectedTrackId = null
        selectedTrackIndex = null
        frameClock.reset()
        imageView.visibility = if (isImage()) View.VISIBLE else View.GONE
        textureView.visibility = if (isImage()) View.GONE else View.VISIBLE
        if (debugLogging) Log.d("RpPlayer", "System player loading ${mediaWithStream.mediaId}")
        publishState()
        // publishState runs the observer synchronously, and the observer may reload, stop or
        // release this player; in that case this load is abandoned.
        if (released || currentGeneration != generation) return
        if (isImage()) {
            executor.execute {
                try {
                    val stream = openImageStream(mediaWithStream)
                    val bitmap = stream.use { BitmapFactory.decodeStream(it) }
                    mainHandler.post {
                        // Three checks: not released, no reset since this load began, and the same
                        // source object, so a stale decode never replaces a newer image.
                        if (released || currentGeneration != generation || source !== mediaWithStream) return@post
                        if (bitmap == null) {
                            handleError(IOException("Missing image"))
                        } else {
                            imageView.setImageBitmap(bitmap)
                            ready = true
                            // A seek made while decoding becomes the start position, for example
                            // 4000 ms, and the clock then counts from there.
                            positionMs = pendingSeekMs ?: 0
                            pendingSeekMs = null
                            if (audible) {
                                playStartRealtime = SystemClock.elapsedRealtime()
                                state = "playing"
                            } else {
                                state = "paused"
                            }
                            stateListener(getPlayback())
                        }
                    }
                } catch (error: Exception) {
                    mainHandler.post {
                        if (!released && currentGeneration == generation && source === mediaWithStream) handleError(error)
                    }
                }
            }
            return
        }
        try {
            val player = MediaPlayer()
            mediaPlayer = player
            player.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
            player.setSurface(surface)
            player.setVolume(currentVolume(), currentVolume())
            player.setOnPreparedListener(PreparedListener(this))
            player.setOnCompletionListener(CompletionListener(this))
            player.setOnErrorListener(ErrorListener(this))
            player.setOnInfoListener(InfoListener(this))
            player.setOnBufferingUpdateListener(BufferingListener(this))
            player.setOnVideoSizeChangedListener(VideoSizeListener(this, mediaWithStream))
            player.setOnSeekCompleteListener(SeekCompleteListener(this))
            // Remote files and non-external https URLs are both routed through a local
            // MediaProxyServer; external items and every other scheme go straight to MediaPlayer
            // with a parsed Uri.
            when {
                mediaWithStream.remoteFile != null -> { dataSourceProxy = MediaProxyServer(mediaWithStream); player.setDataSource(dataSourceProxy!!.url) }
                mediaWithStream.externalMedia || !mediaWithStream.url.startsWith("https://") -> player.setDataSource(context, Uri.parse(mediaWithStream.url))
                else -> { dataSourceProxy = MediaProxyServer(mediaWithStream); player.setDataSource(dataSourceProxy!!.url) }
            }
            // Completion arrives through PreparedListener; until then prepared is false and seeks
            // are held in pendingSeekMs.
            player.prepareAsync()
        } catch (error: Exception) {
            handleError(error)
        }
    }

    override fun play() {
        if (released) return
        val current = source ?: return
        // After a stop or error the player has been released, so the only way back is to load the
        // same source again.
        if (listOf("stopped", "error").contains(state)) {
            load(current)
            return
        }
        // In the ended state this restarts from the beginning; for images it resets positionMs to
        // 0 before the state is set to playing.
        if (state == "ended") seekTo(0)
        audible = true
        if (isImage()) {
            // An image still decoding only gets audible set here; the decode callback then starts
            // it.
            if (ready && state !in listOf("playing")) {
                playStartRealtime = SystemClock.elapsedRealtime()
                state = "playing"
            }
            publishState()
            return
        }
        startPlayback()
    }

    override fun pause() {
        if (released) return
        source ?: return
        if (listOf("stopped", "error").contains(state)) return
        audible = false
        resumeOnFocus = false
        if (isImage()) {
            // Captures the elapsed time before the state leaves playing, because getPositionMs
            // only adds the running time while playing.
            positionMs = getPositionMs()
            if (ready) state = "paused"
        } else if (prepared) {
            try { mediaPlayer?.pause(); state = "paused" } catch (error: Exception) { handleError(error); return }
        }
        publishState()
    }

    override fun stop() {
        if (released) return
        // Releases the player but keeps source, so play can reload the same item.
        resetPlayer()
        audible = false
        positionMs = 0
        state = "stopped"
        publishState()
    }

    override fun seekTo(positionMs: Long) {
        if (released) return
        source ?: return
        if (listOf("error", "stopped").contains(state)) return
        // With a known duration the target is kept in range, e.g. 90000 on a 60000 ms item becomes
        // 60000; with unknown duration only negatives are raised to 0.
        var clamped: Long = if (durationMs > 0) positionMs.coerceIn(0, durationMs) else maxOf(0, positionMs)
        if (isImage()) {
            this.positionMs = clamped
            if (!ready) pendingSeekMs = clamped
            // Restarts the image clock, so elapsed time counts from the new position.
            playStartRealtime = SystemClock.elapsedRealtime()
            return
        }
        if (!prepared) { pendingSeekMs = clamped; return }
        try {
            // From API 26 the seek targets the sync frame at or before the position; older levels
            // take an Int, so values are capped at Int.MAX_VALUE.
            if (Build.VERSION.SDK_INT >= 26) mediaPlayer?.seekTo(clamped, MediaPlayer.SEEK_PREVIOUS_SYNC) else mediaPlayer?.seekTo(clamped.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
        } catch (error: Exception) {
            handleError(error)
        }
    }

    override fun setVolume(volume: Float) {
        if (released) return
        this.volume = volume.coerceIn(0f, 1f)
        // In stream mode the device music volume is set instead, e.g. 0.4 with a maximum of 15
        // gives index 6, and the player itself stays at full gain through currentVolume.
        if (useStreamVolume) {
            val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, round(this.volume * max).toInt(), 0)
        }
        mediaPlayer?.setVolume(currentVolume(), currentVolume())
        publishState()
    }

    override fun getPlayback(): Playback {
        val position = if (state == "stopped") 0L else getPositionMs()
        val total = durationMs
        // The reported level is read back from the stream, and the maximum is raised to at least 1
        // to avoid dividing by zero.
        val level = if (useStreamVolume) {
            audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        } else {
            volume
        }
        // Buffered amount is derived from the percentage, e.g. 25% of 60000 ms gives 15000 ms;
        // images count as fully loaded.
        val loaded = if (isImage()) total else total * bufferPercent / 100
        return Playback(source?.mediaId.orEmpty(), state, position, total, level, loaded, total > 0 && (isImage() || (prepared && canStart)))
    }

    override fun isAudioOnly(): Boolean {
        if (isImage() || source == null) return false
        // Track info exists only after preparation, and any failure reading it counts as no
        // tracks.
        val tracks = if (prepared) runCatching { mediaPlayer?.trackInfo?.toList() ?: emptyList() }.getOrDefault(emptyList()) else emptyList()
        // Without track info, the MIME type decides.
        if (tracks.isEmpty()) return source?.mime?.startsWith("audio/") == true
        return tracks.any { it.trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO } &&
            tracks.none { it.trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO }
    }

    override fun getAudioTracks(): List<AudioTrackOption> {
        if (!prepared || released) return emptyList()
        return runCatching {
            // Ids are indices into the full track list, video and text included, so selectTrack
            // can take them directly; the numbered label uses that same index plus one.
            mediaPlayer!!.trackInfo.mapIndexedNotNull { index, track ->
                if (track.trackType != MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) return@mapIndexedNotNull null
                // Blank and "und" language tags fall back to the numbered label.
                val language = track.language?.takeIf { it.isNotBlank() && it != "und" }
                val label = language?.let { Locale.forLanguageTag(it).getDisplayLanguage(context.resources.configuration.locale) } ?: context.getString(R.string.audio_track_number, (index + 1).toString())
                AudioTrackOption(index.toString(), label)
            }
        }.getOrDefault(emptyList())
    }

    override fun selectAudioTrack(id: String?): Boolean {
        if (!prepared || released) return false
        // The argument is matched against track ids; with null, the index recorded at prepare is
        // selected again.
        val value = if (id != null) getAudioTracks().firstOrNull { it.id == id }?.id?.toIntOrNull() else selectedTrackIndex
        if (value == null) return false
        // Records the id only when selectTrack succeeds; a thrown exception gives false.
        return runCatching { mediaPlayer!!.selectTrack(value); selectedTrackId = id; true }.getOrDefault(false)
    }

    override fun getSelectedAudioTrackId(): String? = selectedTrackId

    override fun observePlayback(listener: (Playback) -> Unit) { stateListener = listener }

    override fun release() {
        if (released) return
        released = true
        // Once released is set, every public method returns early, and the cleared listener keeps
        // late callbacks from reaching the observer.
        resetPlayer(); surface?.release(); surface = null; textureView.surfaceTextureListener = null; mainHandler.removeCallbacksAndMessages(null); executor.shutdownNow(); source = null; stateListener = {}
    }

    fun startPlayback() {
        if (!prepared) return
        val current = source
        // Focus is requested only for sources that ask for it and only once; if the request is
        // refused, playback stays paused instead of starting.
        if (current?.audioFocus == true && !audioFocusHeld) {
            audioFocusHeld = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            if (!audioFocusHeld) { audible = false; state = "paused"; publishState(); return }
        }
        try {
            mediaPlayer?.start()
            // If the player is still buffering, the state reads loading until buffering ends.
            state = if (buffering) "loading" else "playing"
            publishState()
        } catch (error: Exception) {
            handleError(error)
        }
    }

    fun resetPlayer() {
        // Any in-flight image decode or listener from the previous load now sees a different
        // generation.
        generation++
        prepared = false
        ready = false
        val player = mediaPlayer
        mediaPlayer = null
        player?.release()
        dataSourceProxy?.close(); dataSourceProxy = null
        // Closes the current source's remote file, which is why load gives each new source its own
        // RemoteFile.
        source?.remoteFile?.close()
        imageView.setImageDrawable(null)
        abandonAudioFocus()
    }

    fun abandonAudioFocus() {
        resumeOnFocus = false
        if (audioFocusHeld) {
            audioManager.abandonAudioFocus(audioFocusListener)
            audioFocusHeld = false
        }
    }

    fun publishState() { if (!released) stateListener(getPlayback()) }
    fun isImage(): Boolean = source?.mime?.startsWith("image/") == true
    fun getPositionMs(): Long {
        if (isImage()) {
            // Image time is the stored position plus running time while playing, e.g. 2000 + 1500
            // ms elapsed = 3500, capped at the duration; it reports 0 when the duration is 0.
            val elapsed = positionMs + if (state == "playing") SystemClock.elapsedRealtime() - playStartRealtime else 0L
            return if (durationMs > 0) min(elapsed, durationMs) else 0L
        }
        if (!prepared) return 0
        return runCatching { maxOf(0, mediaPlayer?.currentPosition?.toLong() ?: 0) }.getOrDefault(0L)
    }
    /**
     * In stream mode the player stays at full gain, so volume only comes from the device stream.
     */
    fun currentVolume(): Float = if (useStreamVolume) 1f else volume
    fun applyAspectRatio() {
        if (container.width <= 0 || container.height <= 0) return
        // Fits the video inside the container. For 1000x400 at 16:9 the width is min(1000, 711.1)
        // = 711 and the height 399; for 400x1000 it is 400x225.
        val width = aspectRatio.times(container.height)
        val nextWidth = kotlin.math.min(container.width.toFloat(), width).toInt()
        val nextHeight = (nextWidth / aspectRatio).toInt()
        val lp = textureView.layoutParams
        // Layout params are replaced only when the size changes, so a repeat call does not trigger
        // another layout pass.
        if (lp.width != nextWidth || lp.height != nextHeight) textureView.layoutParams = FrameLayout.LayoutParams(nextWidth, nextHeight, Gravity.CENTER)
    }
    /**
     * Resets before setting the error state, so a later play call reloads from scratch.
     */
    fun handleError(error: Exception) { if (released) return; Log.w("RpPlayer", "System player failed for ${source?.mediaId}", error); resetPlayer(); state = "error"; audible = false; publishState() }

    private fun openImageStream(media: Playable): InputStream {
        // Remote files are read from offset 0. Non-external http(s) URLs go through
        // PinnedConnections; external ones use a plain connection with 10 s connect and 15 s read
        // timeouts. Any other URI is opened through the content resolver.
        media.remoteFile?.let { return it.openStream(0) }
        val uri = media.url
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            val connection = if (!media.externalMedia) {
                PinnedConnections.open(media)
            } else {
                (URL(uri).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10000
                    readTimeout = 15000
                }
            }
            return HttpUrlInputStream(connection, connection.openBody())
        }
        return context.contentResolver.openInputStream(Uri.parse(uri)) ?: throw IOException("Missing image")
    }
}
