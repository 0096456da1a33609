package com.selvivia.src

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.display.DisplayManager
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import app.async.AppUtils
import app.async.TaskRunnable2
import app.callbacks.AudioFeedbackTask
import app.callbacks.AudioFrameSender
import app.callbacks.CastActionTask
import app.callbacks.CastQualityToast
import app.callbacks.FeedbackHelper
import app.callbacks.MediaCastTask
import app.callbacks.OfferDispatchTask
import app.callbacks.ProjectionStopCallback
import app.callbacks.ServiceFlagSupplier
import app.callbacks.SocketCloseAction
import app.capture.PlaybackRecorder
import app.media.codec.CastSettings
import app.media.codec.CastVideoOption
import app.media.codec.CodecSelector
import app.media.codec.PacketCodec
import app.media.codec.PeerSession
import app.media.codec.SslContextFactory
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Foreground service of a cast to one peer: screen mirroring over WebRTC ("webrtc" mode) or as
 * encoded packets on a TLS socket ("media" mode), optionally with the playback audio, or the
 * playback audio alone. The start intent carries the MediaProjection consent result
 * ([EXTRA_PROJECTION]) and the offer details ([EXTRA_DETAILS], a JSON string with peerId,
 * sessionId, fingerprint, mode and audioOnly); the cast runs as TaskRunnable2 kind 15 on a worker
 * thread, and the offer for the peer reaches [listener] on the main thread.
 */
class MediaCastService : Service() {

    fun interface Listener {
        fun onOffer(peerId: String, offer: JSONObject)
    }

    /** Re-issues the foreground notification with the audio state the cast showed last. */
    inner class SessionHelper {
        @Volatile
        var audio = false

        fun update() {
            startForegroundNotification(audio)
        }
    }

    // Cleared to stop the cast; every loop of the cast polls it.
    @JvmField @Volatile var running = false
    @JvmField @Volatile var audioOnly = false
    @JvmField @Volatile var webrtc = false
    @JvmField @Volatile var streamId = ""
    @JvmField @Volatile var peerId = ""
    @JvmField @Volatile var serverSocket: ServerSocket? = null
    @JvmField @Volatile var clientSocket: Socket? = null
    @JvmField @Volatile var playbackCapture: PlaybackRecorder? = null
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    // elapsedRealtime when the packet write in progress started, 0 when none is.
    @JvmField @Volatile var writeStartedAt = 0L

    // The saved mirroring settings, read when the cast starts.
    @Volatile private var captureAudio = true
    @Volatile private var mirrorHeight = 1080
    @Volatile private var mirrorFps = 30
    @Volatile private var mirrorCodec = "h264"
    @Volatile private var mirrorBitrate = "auto"

    val sessionHelper = SessionHelper()
    private var destroyed = false
    /** The capture indicator overlay, shown while a cast runs when its setting is on. */
    private val feedback by lazy { FeedbackHelper(this) }

    // Once a second while the cast runs: closes the peer socket under a write stalled for 3 s.
    private val writeWatchdog = object : Runnable {
        override fun run() {
            MediaCastTask(this@MediaCastService, 0).run()
            if (running) mainHandler.postDelayed(this, 1000L)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val projection = intent?.getParcelableExtra<Intent>(EXTRA_PROJECTION)
        val json = intent?.getStringExtra(EXTRA_DETAILS)
        if (projection == null || json == null) {
            // A restart without the consent result cannot cast.
            if (!running) stopSelf()
            return START_NOT_STICKY
        }
        // One cast at a time: a start while one runs is ignored.
        if (running) return START_NOT_STICKY
        val details = JSONObject(json)
        peerId = details.getString("peerId")
        audioOnly = details.optBoolean("audioOnly")
        webrtc = details.optString("mode") == "webrtc"
        streamId = UUID.randomUUID().toString()
        captureAudio = CastSettings.getPreferences(this).getBoolean("captureAudio", true)
        mirrorHeight = CastSettings.getMirrorHeight(this)
        mirrorFps = CastSettings.getMirrorFps(this)
        mirrorCodec = CastSettings.getMirrorCodec(this)
        mirrorBitrate = CastSettings.getMirrorBitrate(this)
        // The service must be in the foreground before the projection is used.
        startForegroundNotification(false)
        running = true
        feedback.start()
        mainHandler.removeCallbacks(writeWatchdog)
        mainHandler.postDelayed(writeWatchdog, 1000L)
        Thread(TaskRunnable2(this, projection, json, 15), "RppCast").start()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        destroyed = true
        stopCast()
        mainHandler.removeCallbacks(writeWatchdog)
        super.onDestroy()
    }

    /** Ends the cast: the loops see running false, and closing the sockets unblocks reads. */
    fun stopCast() {
        running = false
        feedback.stop()
        runCatching { serverSocket?.close() }
        runCatching { clientSocket?.close() }
    }

    fun startForegroundNotification(audio: Boolean) {
        sessionHelper.audio = audio
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, getString(R.string.rpp_cast_mode), NotificationManager.IMPORTANCE_LOW)
                )
            }
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        builder.setSmallIcon(R.drawable.ic_cast)
            .setContentTitle(getString(R.string.rpp_cast_start))
            .setContentText(getString(if (webrtc) R.string.rpp_webrtc_mode else R.string.rpp_media_mode))
            .setOngoing(true)
        if (audio) builder.setSubText(getString(R.string.cast_capture_audio))
        packageManager.getLaunchIntentForPackage(packageName)?.let { launch ->
            builder.setContentIntent(
                PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            )
        }
        val notification = builder.build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /** The playback audio of a running cast failed; the picture goes on. */
    fun notifyCastStopped() {
        mainHandler.post(MediaCastTask(this, 4))
    }

    /**
     * Writes one packet and flushes it. Writers share the stream, so the packet is written whole;
     * a write that stalls for more than 3 s is broken off by the watchdog.
     */
    fun writePacket(stream: DataOutputStream, packet: PacketCodec.Packet) {
        synchronized(stream) {
            writeStartedAt = SystemClock.elapsedRealtime()
            try {
                PacketCodec.writePacket(stream, packet)
                stream.flush()
            } finally {
                writeStartedAt = 0L
            }
        }
    }

    /** Screen mirroring through a WebRTC peer connection; the TLS socket carries the signalling. */
    fun runWebRtcCast(intent: Intent, details: JSONObject) {
        val stopped = Ref.BooleanRef()
        // Exit kinds for CastActionTask: 0 after a normal end, 1 after an exception, 2 after an error
        var exitKind = 2
        var session: PeerSession? = null
        var capture: PlaybackRecorder? = null
        var audioStarted = false
        try {
            val socket = acceptPeer(details, 1)
            val input = DataInputStream(socket.inputStream)
            val stream = DataOutputStream(socket.outputStream)
            val supported = PeerSession.codecSupport.listSupportedCodecs(this)
            val option = negotiateOption(input, stream) { it.codec in supported }
            val rtc = PeerSession(this, SocketCloseAction(this, null, socket), NoOpIntCallback, option.fps, option.codec, false, 0)
            session = rtc
            // The capture track must exist before the offer is created.
            val projection = rtc.startScreenCapture(this, intent, option)
            if (captureAudio) {
                // Without playback capture (before Android 10, or refused) the picture goes alone.
                capture = startPlaybackCapture(projection)
                if (capture != null) rtc.openDataChannel()
            }
            AppUtils.writeString(stream, rtc.createLocalOffer())
            rtc.setRemoteAnswer(AppUtils.readString(input))
            rtc.awaitConnected()
            check(running)
            mainHandler.post(MediaCastTask(this, 1))
            capture?.let {
                playbackCapture = it
                // Kind 17 closes the recorder when it ends.
                audioStarted = true
                Thread(TaskRunnable2(it, this, rtc, 17), "RppMediaAudio").start()
            }
            socket.soTimeout = 10000
            // Blocks while the peer keeps sending its markers.
            TaskRunnable2(this, input, socket, 16).run()
            check(!running) { "Peer lost" }
            exitKind = 0
        } catch (e: Exception) {
            stopped.element = running
            if (stopped.element) Log.w("RpMediaCast", "WebRTC cast stopped", e)
            exitKind = 1
        } finally {
            running = false
            runCatching { serverSocket?.close() }
            runCatching { clientSocket?.close() }
            if (!audioStarted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) capture?.close()
            playbackCapture = null
            // Closing the session also stops its screen capturer and with it the projection.
            runCatching { session?.close() }
            mainHandler.post(CastActionTask(this, stopped, exitKind))
        }
    }

    /**
     * Screen mirroring as encoded video on the TLS socket: a type 5 packet with the size (two
     * ints), type 1 codec configuration, type 2 frames, type 3 playback audio, and an empty type
     * 4 packet at a normal end.
     */
    fun runMediaCast(intent: Intent, details: JSONObject) {
        val stopped = Ref.BooleanRef()
        // Exit kinds for CastActionTask: 6 after a normal end, 7 after an exception, 8 after an error
        var exitKind = 8
        var projection: MediaProjection? = null
        var encoder: MediaCodec? = null
        var display: android.hardware.display.VirtualDisplay? = null
        var inputSurface: android.view.Surface? = null
        var capture: PlaybackRecorder? = null
        try {
            val socket = acceptPeer(details, 3)
            val input = DataInputStream(socket.inputStream)
            val stream = DataOutputStream(socket.outputStream)
            val option = negotiateOption(input, stream) { true }
            val manager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            val local = manager.getMediaProjection(Activity.RESULT_OK, intent) ?: error("Required value was null.")
            projection = local
            // Registered before the virtual display, as Android 14 requires.
            local.registerCallback(ProjectionStopCallback(this), mainHandler)
            val format = MediaFormat.createVideoFormat(CodecSelector.mimeTypeFor(option.codec), option.width, option.height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, option.bitrate)
                setInteger(MediaFormat.KEY_FRAME_RATE, option.fps)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
                // A still screen keeps producing frames, so the peer sees a live stream.
                setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1_000_000L / option.fps)
            }
            val codec = MediaCodec.createEncoderByType(CodecSelector.mimeTypeFor(option.codec))
            encoder = codec
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            val surface = codec.createInputSurface()
            inputSurface = surface
            codec.start()
            display = local.createVirtualDisplay(
                "RppCast", option.width, option.height, displayMetrics().densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null
            )
            val size = java.nio.ByteBuffer.allocate(8).putInt(option.width).putInt(option.height).array()
            writePacket(stream, PacketCodec.Packet(0L, 5, size))
            check(running)
            mainHandler.post(MediaCastTask(this, 3))
            if (captureAudio) {
                capture = startPlaybackCapture(local)
                capture?.let { recorder ->
                    playbackCapture = recorder
                    mainHandler.post(MediaCastTask(this, 2))
                    Thread({
                        try {
                            recorder.captureLoop(ServiceFlagSupplier(this), AudioFrameSender(null, this, stream))
                        } catch (e: Exception) {
                            if (running) {
                                Log.w("RpMediaAudio", "Playback audio stopped", e)
                                notifyCastStopped()
                            }
                        }
                    }, "RppMediaAudio").start()
                }
            }
            socket.soTimeout = 10000
            Thread(AudioFeedbackTask(this, input, stream, null, socket, 3), "RppCastFeedback").start()
            val info = MediaCodec.BufferInfo()
            while (running) {
                // A peer lost while the screen is still produces no failed write; the feedback
                // reader closes the socket then.
                check(!socket.isClosed) { "Peer lost" }
                val index = codec.dequeueOutputBuffer(info, 100_000L)
                if (index < 0) continue
                val buffer = codec.getOutputBuffer(index) ?: error("Required value was null.")
                val bytes = ByteArray(info.size)
                buffer.position(info.offset)
                buffer.get(bytes)
                codec.releaseOutputBuffer(index, false)
                if (bytes.isNotEmpty()) {
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                        writePacket(stream, PacketCodec.Packet(0L, 1, bytes))
                    } else {
                        // The encoder's monotonic time, the clock of the audio packets too.
                        writePacket(stream, PacketCodec.Packet(maxOf(0L, info.presentationTimeUs), 2, bytes))
                    }
                }
            }
            runCatching { writePacket(stream, PacketCodec.Packet(0L, 4, ByteArray(0))) }
            exitKind = 6
        } catch (e: Exception) {
            stopped.element = running
            if (stopped.element) Log.w("RpMediaCast", "Media cast stopped", e)
            exitKind = 7
        } finally {
            running = false
            runCatching { serverSocket?.close() }
            runCatching { clientSocket?.close() }
            // The audio thread ends with running false; its recorder is closed here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) capture?.close()
            playbackCapture = null
            runCatching { display?.release() }
            runCatching { encoder?.stop() }
            runCatching { encoder?.release() }
            runCatching { inputSurface?.release() }
            runCatching { projection?.stop() }
            mainHandler.post(CastActionTask(this, stopped, exitKind))
        }
    }

    /**
     * The TLS setup both video modes share with the audio-only cast: a one-peer server socket
     * pinned to the offer's fingerprint, the offer posted to [listener], the session header, the
     * marker and the flag exchange.
     */
    private fun acceptPeer(details: JSONObject, mediaVersion: Int): SSLSocket {
        val sslContext = SslContextFactory.createSslContext(this, details.getString("fingerprint"))
        val server = sslContext.serverSocketFactory.createServerSocket(0, 1) as SSLServerSocket
        serverSocket = server
        server.needClientAuth = true
        server.soTimeout = 15000
        check(running)
        val offer = JSONObject()
            .put("streamId", streamId)
            .put("mode", if (webrtc) "webrtc" else "media")
            .put("mediaVersion", mediaVersion)
            .put("audioOnly", false)
            .put("audio", captureAudio)
            .put("audioVersion", 1)
            .put("port", server.localPort)
        mainHandler.post(OfferDispatchTask(this, offer, 0))
        val socket = server.accept() as SSLSocket
        clientSocket = socket
        server.close()
        socket.soTimeout = 45000
        socket.tcpNoDelay = true
        socket.sendBufferSize = 262144
        check(running)
        socket.startHandshake()
        val input = DataInputStream(socket.inputStream)
        val stream = DataOutputStream(socket.outputStream)
        AppUtils.readSessionHeader(input, details.getString("sessionId"), streamId, webrtc)
        stream.writeInt(1380991809)
        PacketCodec.writeFlag(stream, 1)
        stream.flush()
        require(PacketCodec.readFlag(input) == 1)
        check(running)
        return socket
    }

    /**
     * Sends the encodings this device can produce within the saved settings (at most 8) and reads
     * the index of the one the peer chose. A choice below the settings is toasted.
     */
    private fun negotiateOption(input: DataInputStream, stream: DataOutputStream, usable: (CastVideoOption) -> Boolean): CastVideoOption {
        val metrics = displayMetrics()
        val options = CodecSelector.INSTANCE.createCastOptions(
            metrics.widthPixels, metrics.heightPixels, mirrorHeight, mirrorFps, mirrorCodec == "auto", mirrorBitrate
        ).filterTo(ArrayList()) { usable(it) }
        check(options.isNotEmpty()) { "No usable encoder" }
        while (options.size > 8) options.removeAt(options.size - 1)
        PacketCodec.writeItems(stream, options)
        stream.flush()
        val index = input.readInt()
        require(index in options.indices)
        val selected = options[index]
        mainHandler.post(CastQualityToast(this, captureAudio, selected))
        return selected
    }

    private fun startPlaybackCapture(projection: MediaProjection): PlaybackRecorder? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        return try {
            PlaybackRecorder(this, projection)
        } catch (e: Exception) {
            Log.w("RpMediaAudio", "Playback capture unavailable", e)
            notifyCastStopped()
            null
        }
    }

    private fun displayMetrics(): DisplayMetrics {
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(metrics)
        return metrics
    }

    /**
     * Ends the service after a cast; an unexpected stop is toasted. Nothing more is done once the
     * service is destroyed or when a new cast has started meanwhile.
     */
    private fun finishCast(failed: Boolean, message: Int) {
        if (failed) Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        if (destroyed || running) return
        mainHandler.removeCallbacks(writeWatchdog)
        @Suppress("DEPRECATION")
        stopForeground(true)
        stopSelf()
    }

    companion object {
        const val EXTRA_PROJECTION = "projection"
        const val EXTRA_DETAILS = "details"
        private const val CHANNEL_ID = "rpp_cast"
        private const val NOTIFICATION_ID = 7

        // Receives the offer for the peer; set by the activity that asked for the cast.
        @JvmField
        @Volatile
        var listener: Listener? = null

        /** End of a WebRTC cast (CastActionTask kinds 0 to 2). */
        @JvmStatic
        fun captureLoop(service: MediaCastService, stopped: Ref.BooleanRef) {
            service.finishCast(stopped.element, R.string.operation_failed)
        }

        /** End of an audio-only cast (CastActionTask kinds 3 to 5). */
        @JvmStatic
        fun encoderLoop(service: MediaCastService, stopped: Ref.BooleanRef) {
            service.finishCast(stopped.element, R.string.cast_audio_failed)
        }

        /** End of a media-mode cast (CastActionTask kinds 6 and up). */
        @JvmStatic
        fun senderLoop(service: MediaCastService, stopped: Ref.BooleanRef) {
            service.finishCast(stopped.element, R.string.operation_failed)
        }
    }
}
