/*
 * Wraps an ExoPlayer and a still-image view behind the Player interface, keeping its own string
 * playback state that it reports to one observer. load resets all per-item state, bumps a
 * generation counter, and then either hands an image to a background task or builds a media
 * source, sometimes after a background type probe, and prepares the player. Image items never
 * touch the player: their position comes from a base offset plus elapsed wall-clock time, and a
 * half-second ticker ends them at their duration. Player callbacks map engine states, track
 * changes and audio decoder failures onto that state, retrying failed audio first with an FFmpeg
 * renderer and then with audio off.
 */
package app.media

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.capture.ElapsedCounter
import app.capture.MediaLoadLogger
import app.storage.remote.RemoteFile
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.ffmpeg.FfmpegLibrary
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoSize
import com.selvivia.src.R
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

/**
 * useSystemVolume sends volume changes to the music stream instead of the player's own gain, and
 * tagRequests attaches a load logger to each media source. The player is built on the calling
 * thread and the ticker reads it from the main looper, so construction and every call belong on
 * the main thread.
 */
internal class ExoMediaPlayer(
    private val context: Context,
    private val useSystemVolume: Boolean,
    private val tagRequests: Boolean,
) : Player, AppHost {
    /**
     * The black background fills whatever the centred, aspect-fitted texture view leaves
     * uncovered.
     */
    private val container = FrameLayout(context).apply { setBackgroundColor(ContextCompat.getColor(context, R.color.selvivia_black)) }

    private val textureView = TextureView(context)
    /**
     * Added after the texture view, so it draws on top; load shows exactly one of the two views.
     */
    @JvmField internal val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private val trackSelector = DefaultTrackSelector(context)
    /**
     * Passed to the builder as the renderers factory; the error handler reads its FFmpeg renderer
     * index and audio renderer indices and turns extensions on, and load turns them off again.
     */
    private val renderersFactory = ExtensionRenderersFactory(context)
    private val player = ExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector).build()
    @JvmField internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One background thread runs image loads and type probes in order; release shuts it down.
     */
    private val executor = Executors.newSingleThreadExecutor()
    @JvmField internal var released = false
    /**
     * load, stop and release all increment this, and background tasks and the load logger tag
     * receive the value current when they start.
     */
    @JvmField internal var generation = 0
    /**
     * Null before the first load, during load's teardown and after release; every method that
     * needs an item checks it first.
     */
    private var mediaItem: Playable? = null
    private var selectedAudioTrackId: String? = null
    /**
     * Holds a track requested before any tracks were known; onTracksChanged applies it once.
     */
    private var pendingAudioTrackId: String? = null
    /**
     * Rebuilt on every getAudioTracks call, mapping "group:track" ids to the track group and index
     * they name.
     */
    private val audioTrackMap = LinkedHashMap<String, Pair<TrackGroup, Int>>()
    /**
     * One of "idle", "loading", "playing", "paused", "ended", "stopped" or "error"; "stopped" and
     * "error" make play() reload the item.
     */
    @JvmField internal var playbackState = "idle"
    /**
     * Remembered separately because the source may be prepared later, after a probe, and
     * prepareSource copies it to the player then.
     */
    @JvmField internal var playWhenReady = true
    private var basePositionMs = 0L
    /**
     * For images, position is basePositionMs plus the time since positionStartTime while playing,
     * and basePositionMs alone otherwise.
     */
    @JvmField internal var positionStartTime = 0L
    /**
     * Image items only switch to "playing" or "paused" in play() and pause() when this is set;
     * load clears it.
     */
    @JvmField internal var resumeOnPlay = false
    /**
     * False until prepareSource runs, so a seek before then is stored in pendingSeekMs.
     */
    private var prepared = false
    /**
     * Limits the FFmpeg retry to one per loaded item.
     */
    private var usedFfmpegFallback = false
    private var audioDisabled = false
    /**
     * Decides whether an audio decoder failure may continue as silent video or must end in
     * "error".
     */
    private var hasVideoTracks = false
    private var pendingSeekMs: Long? = null
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var volume = 1f
    private val elapsed = ElapsedCounter(0)
    /**
     * Used as 16:9 until the first video size arrives.
     */
    private var aspectRatio = 16f / 9f
    @JvmField internal var playerListener: (Playback) -> Unit = IgnoreEvents

    private val isImage: Boolean get() = mediaItem?.mime?.startsWith("image/") == true

    // Reports playback state twice a second and ends image items once their duration has elapsed.
    private val ticker = object : Runnable {
        // Example: an image lasting 5000 ms that has played for 5200 ms reads position 5000 after
        // clamping, so it ends, and the base is pinned to 5000 so the reported position stays
        // there.
        override fun run() {
            if (released) return
            if (isImage && duration > 0L && playbackState == "playing" && position >= duration) {
                basePositionMs = duration
                playbackState = "ended"
            }
            // A snapshot goes out every tick whether or not anything changed.
            playerListener(getPlayback())
            mainHandler.postDelayed(this, 500L)
        }
    }

    init {
        container.addView(textureView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        container.addView(imageView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        player.setVideoTextureView(textureView)
        // Every layout change re-fits the texture view to the current aspect ratio.
        container.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updateVideoLayout() }
        player.addListener(object : com.google.android.exoplayer2.Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Images have no engine states, and "stopped" stays in place so late engine
                // callbacks after stop() cannot overwrite it.
                if (isImage || mediaItem == null || playbackState == "stopped") return
                playbackState = when (state) {
                    com.google.android.exoplayer2.Player.STATE_BUFFERING -> "loading"
                    com.google.android.exoplayer2.Player.STATE_READY -> if (player.playWhenReady) "playing" else "paused"
                    com.google.android.exoplayer2.Player.STATE_ENDED -> "ended"
                    else -> playbackState
                }
                playerListener(getPlayback())
            }

            override fun onPlayerError(error: PlaybackException) {
                // Only renderer errors from an audio renderer with one of the decoder error codes
                // get a retry, and only for a live, non-image item that is not already playing
                // silently; everything else falls through to "error".
                if (!released && mediaItem != null && !isImage && !audioDisabled && playbackState != "stopped" &&
                    error is ExoPlaybackException && error.type == ExoPlaybackException.TYPE_RENDERER
                ) {
                    val index = error.rendererIndex
                    // The index is range-checked before asking the player for that renderer's
                    // type.
                    if (index in 0 until player.rendererCount && player.getRendererType(index) == C.TRACK_TYPE_AUDIO && error.errorCode in audioDecoderErrorCodes) {
                        val mime = error.rendererFormat?.sampleMimeType
                        // Taken before any retry, so playback resumes at the failure point and
                        // keeps its playing or paused intent.
                        val resumePosition = player.currentPosition.takeIf { it >= 0L } ?: 0L
                        val wasPlaying = player.playWhenReady
                        // First try the FFmpeg audio renderer, then fall back to playing the video without audio.
                        if (!usedFfmpegFallback && index != renderersFactory.ffmpegRendererIndex && renderersFactory.ffmpegRendererIndex >= 0 && mime != null && FfmpegLibrary.supportsFormat(mime)) {
                            // Reached only when FFmpeg is untried for this item, exists, is not
                            // the renderer that failed, and supports the failing mime type.
                            usedFfmpegFallback = true
                            renderersFactory.enableExtensions = true
                            playbackState = "loading"
                            Log.w("RpPlayer", "Audio decoding failed; retrying with FFmpeg", error)
                            // Disables every audio renderer except FFmpeg's, which forces the
                            // track selector onto it; with audio renderers 1 and 3 and FFmpeg at
                            // 3, renderer 1 is disabled and 3 stays enabled.
                            trackSelector.setParameters(
                                trackSelector.parameters
                                    .buildUpon()
                                    .apply {
                                        renderersFactory.audioRendererIndices.forEach { rendererIndex ->
                                            setRendererDisabled(rendererIndex, rendererIndex != renderersFactory.ffmpegRendererIndex)
                                        }
                                    }
                                    .build()
                            )
                            // Returning here keeps the state at "loading" instead of letting it
                            // fall through to "error".
                            return retryAt(resumePosition, wasPlaying)
                        }
                        // An audio-only item with no working decoder has nothing left to play, so
                        // it falls through to "error".
                        if (hasVideoTracks) {
                            audioDisabled = true
                            pendingAudioTrackId = null
                            selectedAudioTrackId = null
                            playbackState = "loading"
                            Log.w("RpPlayer", "Audio decoding failed; continuing video without audio", error)
                            // Removes any chosen audio track and disables audio as a type, so the
                            // re-prepared player selects video only.
                            player.trackSelectionParameters = player.trackSelectionParameters
                                .buildUpon()
                                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                                .build()
                            retryAt(resumePosition, wasPlaying)
                            return
                        }
                    }
                }
                playbackState = "error"
                playerListener(getPlayback())
            }

            override fun onVideoSizeChanged(size: VideoSize) {
                if (size.height > 0) {
                    // Applies the pixel aspect ratio: 1440×1080 with a pixel ratio of 4/3 gives
                    // 1440 × 1.333 / 1080 ≈ 1.778, the same as 16:9.
                    aspectRatio = size.width.toFloat() * size.pixelWidthHeightRatio / size.height.toFloat()
                    updateVideoLayout()
                }
            }

            override fun onTracksChanged(tracks: Tracks) {
                // An empty track list, such as the one seen while the player resets, leaves
                // hasVideoTracks and any pending selection as they were.
                if (tracks.groups.isEmpty()) return
                hasVideoTracks = tracks.groups.any { it.type == C.TRACK_TYPE_VIDEO }
                playerListener(getPlayback())
                val pending = pendingAudioTrackId ?: return
                pendingAudioTrackId = null
                // The deferred selection runs against the now-known tracks, and the user is told
                // if its id no longer matches one.
                if (!selectAudioTrack(pending)) Toast.makeText(context, R.string.audio_track_failed, Toast.LENGTH_SHORT).show()
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Only a READY engine has a meaningful playing or paused state, and a stopped item
                // ignores the change.
                if (!isImage && player.playbackState == com.google.android.exoplayer2.Player.STATE_READY && playbackState != "stopped") {
                    playbackState = if (player.playWhenReady) "playing" else "paused"
                    playerListener(getPlayback())
                }
            }
        })
        // The ticker starts with the instance and stops only through release.
        mainHandler.post(ticker)
    }

    override fun load(item: Playable) {
        // The player works with, and later closes, its own RemoteFile built from the item's
        // config, path and size, not the caller's instance.
        val playable = item.remoteFile?.let { Playable.withRemoteFile(item, RemoteFile(it.config, it.path, it.size)) } ?: item
        elapsed.reset()
        // Incremented before teardown, so tasks still running for the previous item carry an older
        // value.
        generation += 1
        mediaItem?.remoteFile?.close()
        mediaItem = null
        pendingAudioTrackId = null
        player.stop()
        player.clearMediaItems()
        selectedAudioTrackId = null
        audioDisabled = false
        usedFfmpegFallback = false
        // Undoes an FFmpeg fallback from the previous item: extensions go off and every audio
        // renderer is enabled again.
        renderersFactory.enableExtensions = false
        trackSelector.setParameters(
            trackSelector.parameters
                .buildUpon()
                .apply {
                    renderersFactory.audioRendererIndices.forEach { rendererIndex ->
                        setRendererDisabled(rendererIndex, false)
                    }
                }
                .build()
        )
        hasVideoTracks = false
        audioTrackMap.clear()
        // Undoes silent-audio mode and any audio track override left from the previous item.
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
            .build()
        mediaItem = playable
        player.setAudioAttributes(AudioAttributes.DEFAULT, playable.audioFocus)
        playbackState = "loading"
        playWhenReady = true
        prepared = false
        pendingSeekMs = null
        basePositionMs = 0L
        resumeOnPlay = false
        imageView.setImageDrawable(null)
        imageView.visibility = if (isImage) ImageView.VISIBLE else ImageView.GONE
        textureView.visibility = if (isImage) ImageView.GONE else ImageView.VISIBLE
        // The "loading" state is reported before any asynchronous work starts.
        playerListener(getPlayback())
        if (isImage) {
            // Image decoding runs on the executor and is given the generation current at this
            // call.
            executor.execute(ImageLoadTask(this, playable, generation))
        } else {
            val remote = playable.remoteFile
            val url = playable.url
            val external = playable.externalMedia
            // Remote files and https URLs that are not external go through
            // MediaSourceFactory, with different second arguments; everything else uses
            // DefaultDataSource.
            val factory = when {
                remote != null -> MediaSourceFactory(playable, 0)
                !external && url.startsWith("https://") -> MediaSourceFactory(playable, 1)
                else -> DefaultDataSource.Factory(context)
            }
            // HLS is detected from the URL path, ignoring the query and letter case, so
            // ".../INDEX.M3U8?x=1" counts, or from either HLS mime type.
            val hls = external && (Uri.parse(url).path.orEmpty().endsWith(".m3u8", true) ||
                playable.mime.equals("application/vnd.apple.mpegurl", ignoreCase = true) ||
                playable.mime.equals("application/x-mpegurl", ignoreCase = true))
            // Only external, non-HLS items with detectHttpType are probed first; the rest are
            // prepared now, with the HLS mime type forced when it was detected.
            if (playable.detectHttpType && external && !hls) executor.execute(PrepareTask(playable, this, generation, factory))
            else prepareSource(playable, factory, if (hls) "application/vnd.apple.mpegurl" else playable.mime)
        }
    }

    /**
     * From "stopped" or "error" the whole item is reloaded, and from "ended" playback restarts at
     * zero.
     */
    override fun play() {
        if (mediaItem == null) return
        if (playbackState == "stopped" || playbackState == "error") return load(mediaItem!!)
        if (playbackState == "ended") seekTo(0L)
        playWhenReady = true
        if (isImage) {
            // The image clock restarts only when resumeOnPlay is set and the item is not already
            // playing, so a repeated play() does not move the position.
            if (resumeOnPlay && playbackState != "playing") {
                positionStartTime = SystemClock.elapsedRealtime()
                playbackState = "playing"
            }
        } else {
            player.playWhenReady = true
        }
        playerListener(getPlayback())
    }

    /**
     * For images, the current position is frozen into basePositionMs before the state changes, so
     * it stays fixed while paused.
     */
    override fun pause() {
        playWhenReady = false
        if (isImage) {
            basePositionMs = position
            if (resumeOnPlay) playbackState = "paused"
        } else {
            player.playWhenReady = false
        }
        playerListener(getPlayback())
    }

    /**
     * Image seeks are clamped to [0, duration] and restart the clock; media seeks clamp negatives
     * to 0, so seekTo(-300) goes to 0.
     */
    override fun seekTo(ms: Long) {
        if (isImage) {
            basePositionMs = ms.coerceIn(0L, duration)
            positionStartTime = SystemClock.elapsedRealtime()
        } else if (prepared) player.seekTo(ms.coerceAtLeast(0L)) else pendingSeekMs = ms.coerceAtLeast(0L)
    }

    /**
     * In system-volume mode the stream level is set instead: 0.5 with a stream maximum of 15
     * rounds 7.5 to 8, and the player's own gain stays at 1.
     */
    override fun setVolume(value: Float) {
        volume = value.coerceIn(0f, 1f)
        player.volume = if (useSystemVolume) {
            val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, kotlin.math.round(volume * max).toInt(), 0)
            1f
        } else {
            volume
        }
        playerListener(getPlayback())
    }

    /**
     * Position reads 0 while stopped; for remote items the media is cleared and the item loses its
     * remoteFile, so a later play() reloads it without one.
     */
    override fun stop() {
        mediaItem?.remoteFile?.close()
        pendingAudioTrackId = null
        generation += 1
        playbackState = "stopped"
        playWhenReady = false
        basePositionMs = 0L
        player.stop()
        if (mediaItem?.remoteFile != null) {
            player.clearMediaItems()
            mediaItem = mediaItem?.let { Playable.withRemoteFile(it, null) }
        }
        imageView.setImageDrawable(null)
        playerListener(getPlayback())
    }

    /**
     * The released flag is set first so the ticker and error handler stop acting, then posted
     * callbacks are dropped and running tasks are interrupted before the player is released.
     */
    override fun release() {
        released = true
        mediaItem?.remoteFile?.close()
        generation += 1
        mainHandler.removeCallbacksAndMessages(null)
        executor.shutdownNow()
        player.release()
        mediaItem = null
        imageView.setImageDrawable(null)
    }

    /**
     * Position is clamped to a known duration, and system-mode volume reads the stream's actual
     * level, with max(1, …) keeping the division defined; images always report fully buffered.
     */
    override fun getPlayback() = Playback(
        mediaItem?.mediaId.orEmpty(),
        playbackState,
        (if (playbackState == "stopped") 0L else position).let { value -> if (duration > 0L) value.coerceAtMost(duration) else value },
        duration,
        if (useSystemVolume) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max(1, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) else volume,
        if (isImage) duration else player.bufferedPosition.coerceAtLeast(0L),
        isImage || player.isCurrentMediaItemSeekable,
    )

    /**
     * Replaces the single observer; the previous one receives nothing more.
     */
    override fun observePlayback(listener: (Playback) -> Unit) {
        playerListener = listener
    }

    /**
     * Once tracks are known they decide the answer, and until then the item's mime type does.
     */
    override fun isAudioOnly(): Boolean {
        if (released || mediaItem == null || isImage) return false
        val tracks = player.currentTracks.groups
        if (tracks.isNotEmpty()) {
            val hasAudio = tracks.any { it.type == C.TRACK_TYPE_AUDIO }
            return hasAudio && tracks.none { it.type == C.TRACK_TYPE_VIDEO }
        }
        return mediaItem?.mime?.startsWith("audio/") == true
    }

    override fun getSelectedAudioTrackId() = selectedAudioTrackId

    /**
     * Groups are sorted by track group id so ids stay stable across calls; groupIndex counts every
     * sorted group, not only audio ones, so with video "0" and audio "1" the first audio id is
     * "1:0".
     */
    override fun getAudioTracks(): List<AudioTrackOption> {
        audioTrackMap.clear()
        if (released || isImage || audioDisabled || playbackState in setOf("idle", "stopped", "error")) return emptyList()
        val options = ArrayList<AudioTrackOption>()
        player.currentTracks.groups
            .sortedWith { left, right -> compareValues(left.mediaTrackGroup.id, right.mediaTrackGroup.id) }
            .forEachIndexed { groupIndex, group ->
                if (group.type != C.TRACK_TYPE_AUDIO) return@forEachIndexed
                for (trackIndex in 0 until group.length) {
                    if (!group.isTrackSupported(trackIndex)) continue
                    val format = group.getTrackFormat(trackIndex)
                    val trackId = "$groupIndex:$trackIndex"
                    // The label number counts only the supported audio tracks already added, so
                    // the first one listed is 1.
                    options.add(AudioTrackOption(trackId, audioTrackLabel(format, context, options.size + 1)))
                    audioTrackMap[trackId] = group.mediaTrackGroup to trackIndex
                }
            }
        return options
    }

    /**
     * A null id clears audio overrides and returns to default selection, and ids must have the
     * "digits:digits" form.
     */
    override fun selectAudioTrack(id: String?): Boolean {
        if (released || isImage || audioDisabled || playbackState in setOf("idle", "stopped", "error")) return false
        if (id != null && !"[0-9]+:[0-9]+".toRegex().matches(id)) return false
        // Before any tracks exist, the request is deferred only while loading, and true means it
        // was queued rather than applied.
        if (id != null && player.currentTracks.groups.isEmpty()) {
            if (playbackState != "loading") return false
            pendingAudioTrackId = id
            return true
        }
        // Refreshes audioTrackMap so the id resolves against the current tracks, and the group
        // must still be present with that track supported.
        getAudioTracks()
        val builder = player.trackSelectionParameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_AUDIO)
        if (id != null) {
            val selected = audioTrackMap[id] ?: return false
            val (group, trackIndex) = selected
            if (player.currentTracks.groups.none { it.mediaTrackGroup == group && it.isTrackSupported(trackIndex) }) return false
            builder.setOverrideForType(TrackSelectionOverride(group, listOf(trackIndex)))
        }
        pendingAudioTrackId = null
        player.trackSelectionParameters = builder.build()
        selectedAudioTrackId = id
        return true
    }

    override fun getView(): FrameLayout = container

    override val appContext: Context get() = context
    /**
     * Images use the item's imageDurationMs; the player's duration is negative while unknown, so
     * it reads 0 until then.
     */
    val duration: Long get() = if (isImage) mediaItem!!.imageDurationMs else player.duration.coerceAtLeast(0L)
    val position: Long get() = if (isImage) (basePositionMs + if (playbackState == "playing") SystemClock.elapsedRealtime() - positionStartTime else 0L).coerceAtMost(duration) else player.currentPosition.coerceAtLeast(0L)

    /**
     * Fits the texture view inside the container: a 1920×800 container at 16:9 gives min(1920,
     * 1422.2), so 1422 wide and 1422 / 1.778 ≈ 799 high.
     */
    fun updateVideoLayout() {
        if (container.width <= 0 || container.height <= 0 || aspectRatio <= 0f) return
        val scale = min(container.width.toFloat(), container.height * aspectRatio)
        val width = scale.toInt()
        val height = (width / aspectRatio).toInt()
        val params = textureView.layoutParams
        // Layout params are replaced only when the size changes, because the new params trigger
        // another layout pass.
        if (params.width != width || params.height != height) {
            textureView.layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
        }
    }

    /**
     * Only the HLS and DASH mime types are passed to the media item; external items use
     * DefaultMediaSourceFactory, which can build adaptive sources, while all others are always
     * progressive.
     */
    fun prepareSource(item: Playable, factory: DataSource.Factory, mime: String?) {
        val builder = MediaItem.Builder().setUri(item.url)
        when (mime) {
            "application/vnd.apple.mpegurl" -> builder.setMimeType(MimeTypes.APPLICATION_M3U8)
            "application/dash+xml" -> builder.setMimeType(MimeTypes.APPLICATION_MPD)
        }
        val media = builder.build()
        val source = if (item.externalMedia) {
            DefaultMediaSourceFactory(factory, DefaultExtractorsFactory()).createMediaSource(media)
        } else {
            ProgressiveMediaSource.Factory(factory, DefaultExtractorsFactory()).createMediaSource(media)
        }
        if (tagRequests) {
            // Load events are tagged "mediaId:generation", so the log can tell repeated loads of
            // one item apart.
            source.addEventListener(mainHandler, MediaLoadLogger("${item.mediaId}:$generation"))
        }
        player.setMediaSource(source)
        // A seek requested before preparation is applied here, before prepare(), and is then
        // forgotten.
        pendingSeekMs?.let { player.seekTo(it) }
        pendingSeekMs = null
        prepared = true
        player.prepare()
        player.playWhenReady = playWhenReady
    }

    /**
     * Re-prepares the player after an error at the saved position and restores the saved playing
     * or paused intent.
     */
    private fun retryAt(position: Long, playing: Boolean) {
        player.seekTo(position)
        player.prepare()
        player.playWhenReady = playing
        playerListener(getPlayback())
    }

    // Builds a label like "Title · Language · Codec · Channels" for an audio track.
    @Suppress("DEPRECATION")
    private fun audioTrackLabel(format: Format, context: Context, number: Int): String {
        // The title comes from the track label, then from embedded metadata, and "und" languages
        // are skipped; distinct() drops the language when it is also the name, so an untitled
        // German E-AC-3 track shows as "German · E-AC-3 · channels".
        val metadata = MediaMetadata.Builder()
        format.metadata?.let { entries ->
            for (index in 0 until entries.length()) {
                entries.get(index).populateMediaMetadata(metadata)
            }
        }
        val title = format.label?.trim()?.takeIf { it.isNotEmpty() }
            ?: metadata.build().title?.toString()?.trim()?.takeIf { it.isNotEmpty() }
        val language = format.language
            ?.let { Util.normalizeLanguageCode(it) }
            ?.takeIf { it.isNotBlank() && it != "und" }
            ?.let { Locale.forLanguageTag(it).getDisplayLanguage(context.resources.configuration.locale) }
            ?.takeIf { it.isNotBlank() }
        val mime = format.sampleMimeType
        // Unlisted mime types fall back to the codecs string, and then to the mime subtype.
        val codec = when (mime) {
            "audio/eac3-joc" -> "E-AC-3 JOC"
            "audio/vnd.dts" -> "DTS"
            "audio/vorbis" -> "Vorbis"
            "audio/mpeg-L1" -> "MP1"
            "audio/mpeg-L2" -> "MP2"
            "audio/mp4a-latm" -> "AAC"
            "audio/ac3" -> "AC-3"
            "audio/raw" -> "PCM"
            "audio/alac" -> "ALAC"
            "audio/eac3" -> "E-AC-3"
            "audio/flac" -> "FLAC"
            "audio/mpeg" -> "MP3"
            "audio/opus" -> "Opus"
            "audio/vnd.dts.hd" -> "DTS-HD"
            "audio/true-hd" -> "TrueHD"
            else -> format.codecs?.takeIf { it.isNotBlank() }
                ?: mime?.let { it.substringAfter('/', it) }?.takeIf { it.isNotBlank() }
        }
        val channels = if (format.channelCount > 0) context.getString(R.string.audio_track_channels, format.channelCount.toString()) else null
        val name = title ?: language ?: context.getString(R.string.audio_track_number, number.toString())
        return listOfNotNull(name, language, codec, channels).distinct().joinToString(" · ")
    }

    /**
     * The default observer until observePlayback is called, so events are dropped without any null
     * checks.
     */
    private object IgnoreEvents : (Playback) -> Unit {
        override fun invoke(value: Playback) {}
    }

    companion object {
        /**
         * Only these decoder failures trigger the FFmpeg or silent-video retry in onPlayerError.
         */
        private val audioDecoderErrorCodes = setOf(
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
        )
    }
}
