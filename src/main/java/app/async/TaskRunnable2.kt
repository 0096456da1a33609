package app.async

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.util.Log
import android.util.Pair
import android.widget.ImageView
import android.widget.Toast
import com.selvivia.src.AlbumPickerActivity
import com.selvivia.src.FileExchangeActivity
import com.selvivia.src.MainActivity
import com.selvivia.src.MediaCastService
import com.selvivia.src.PendingShareActivity
import com.selvivia.src.R
import app.pairing.BaseTabActivity
import app.pairing.CoreFailedStatus
import app.pairing.CoreFailedStatusAlt
import app.pairing.CoreReadyAction
import app.pairing.NsdPeerDiscovery
import app.pairing.SignatureRejectedStatus
import app.pairing.UdpPeerSocket
import app.core.CoreClient
import app.callbacks.AudioFeedbackTask
import app.callbacks.AudioFrameSender
import app.callbacks.BaseStorageActivity
import app.callbacks.CastActionTask
import app.callbacks.ExchangeBatch
import app.callbacks.ExchangeFile
import app.callbacks.ExchangeFiles
import app.callbacks.FileExchangeSession
import app.callbacks.IntPairIgnoreAction
import app.callbacks.MediaCastTask
import app.callbacks.OfferDispatchTask
import app.callbacks.ProjectionStopCallback
import app.callbacks.ServiceFlagSupplier
import app.callbacks.SocketCloseAction
import app.capture.PlaybackRecorder
import app.media.codec.PacketCodec
import app.media.codec.PeerSession
import app.media.codec.SslContextFactory
import app.audio.ConnectionInfo
import app.audio.MediaEventListener
import app.audio.MediaLoadListener
import app.audio.UiUpdateRunnable
import app.util.AppUtils
import app.playback.PlaybackSession
import app.options.PlaybackOptions
import app.audioplayback.AudioPlaybackSession
import app.stream.RequestContainer
import app.controller.Controller
import app.decoder.DecoderHost
import selvivia.common.AppHelpers
import org.webrtc.EglRenderer
import org.webrtc.VideoFileRenderer
import org.webrtc.VideoFrame
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.concurrent.CountDownLatch
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlin.jvm.internal.Ref
import org.json.JSONObject

// Runs one of several deferred actions; kind selects the action and how the three values are read.
class TaskRunnable2(
    val target: Any?,
    val payload: Any?,
    val extra: Any?,
    val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val sink = target as MediaSink
                val handle = payload as RequestContainer.RequestHandle
                val periodKey = extra as MediaEventListener.MediaPeriodKey
                val request = handle.build()
                sink.consumer.onRequest(request, periodKey)
            }
            1 -> {
                val callback = target as EventForwarder.ChildCallback
                val event = payload as Pair<*, *>
                val error = extra as Exception
                callback.outer.sessionListener.onSessionError(
                    event.first as Int,
                    event.second as MediaEventListener.MediaPeriodKey,
                    error
                )
            }
            2 -> {
                val task = target as PlaybackSession.StartTask
                val item = payload as PlaybackItem
                val options = extra as PlaybackOptions
                val session = task.session
                // prepare runs before start for every item.
                session.prepare()
                session.start(item, options)
            }
            3 -> {
                val entry = target as Controller.ListenerEntry
                val controller = payload as Controller
                val error = extra as Exception
                controller.onSessionError(entry.windowIndex, entry.mediaPeriodId, error)
            }
            4 -> {
                val dispatcher = target as MediaLoadListener.EventDispatcher
                val listener = payload as MediaLoadListener
                val info = extra as ConnectionInfo
                listener.onMediaLoad(dispatcher.windowIndex, dispatcher.mediaPeriodId, info)
            }
            5 -> {
                target as DecoderHost.Task
                throw NullPointerException()
            }
            6 -> {
                val loadable = target as com.google.android.exoplayer2.source.rtsp.b_2
                val transport = payload as String
                val channel = extra as com.google.android.exoplayer2.source.rtsp.a_2
                val loadInfo = (loadable.c as TransportListener).loadInfo as com.google.android.exoplayer2.source.rtsp.f.c_2
                loadInfo.c = transport
                // Registers the channel's listener under its port when the channel has one
                val dataListener = channel.p()
                val period = loadInfo.`this$0`
                if (dataListener != null) {
                    val client = period.g
                    val port = channel.d()
                    client.m.f.put(port, dataListener)
                    period.y = true
                }
                period.j()
            }
            7 -> {
                val writer = target as com.google.android.exoplayer2.source.rtsp.g_2.f
                val bytes = payload as ByteArray
                try {
                    writer.b.write(bytes)
                } catch (e: Exception) {
                    if (!writer.`this$0`.i) {
                        writer.`this$0`.b_4!!
                    }
                }
            }
            8 -> {
                val task = target as AudioPlaybackSession.StartTask
                val item = payload as PlaybackItem
                val options = extra as PlaybackOptions
                val playback = task.session
                playback.prepare()
                playback.start(item, options)
            }
            9 -> {
                val activity = target as BaseTabActivity
                val deviceId = payload as String
                val deviceName = extra as String
                val fallback = try {
                    // A failed signature check posts the rejection without contacting the core.
                    val status = if (!AppHelpers.INSTANCE_B.verifySignature(activity)) {
                        SignatureRejectedStatus(activity)
                    } else {
                        val client = CoreClient(activity.role, deviceId, deviceName, "cast")
                        // Assigned before the first call, so the session is kept on the activity
                        // even if core.info fails.
                        activity.coreSession = client
                        val response = CoreClient.call(client, "core.info")
                        BaseTabActivity.requireOk(response)
                        val version = response.getJSONObject("data").getString("version")
                        CoreReadyAction(activity, version, deviceId, deviceName, client)
                    }
                    activity.postIfAlive(status)
                    // Returning here skips the fallback post, so exactly one status reaches the
                    // activity.
                    return
                } catch (e: Exception) {
                    CoreFailedStatus(activity)
                } catch (e: LinkageError) {
                    CoreFailedStatusAlt(activity)
                }
                activity.postIfAlive(fallback)
            }
            10 -> {
                val candidate = target as NsdPeerDiscovery.Candidate
                val discovery = payload as NsdPeerDiscovery
                val peerId = extra as String
                val reachable = UdpPeerSocket.probe(candidate.address, candidate.port)
                discovery.post(NsdPeerDiscovery.PeerUpdateAction(discovery, peerId, candidate, reachable))
            }
            11 -> {
                val activity = target as AlbumPickerActivity
                val item = payload as AlbumPickerActivity.Entry
                val signal = extra as CancellationSignal
                var bitmap: Bitmap? = null
                try {
                    val uri = Uri.parse(item.uri)
                    // A failed or cancelled load leaves bitmap null, but the UI update is still
                    // posted.
                    bitmap = AppUtils.loadThumbnail(activity, uri, item.size, signal)
                } catch (e: Exception) {
                    // the item is shown without a thumbnail
                }
                activity.runOnUiThread(UiUpdateRunnable(activity, item, bitmap, signal, 3))
            }
            12 -> {
                @Suppress("UNCHECKED_CAST")
                val removed = target as List<ExchangeFile>
                val batch = payload as ExchangeBatch
                val session = extra as FileExchangeSession
                // Only text entries of outgoing batches have their local copies deleted.
                removed.filter { file -> file.text && !batch.incoming }
                    .forEach { file -> ExchangeFiles.deleteLocalFile(session.context, file) }
            }
            13 -> {
                val activity = target as FileExchangeActivity
                val selected = payload as ExchangeFile?
                val value = extra as String
                // Once the activity is destroyed, nobody will use the prepared file, so it is
                // deleted.
                if (activity.destroyed) {
                    if (selected != null) {
                        ExchangeFiles.deleteLocalFile(activity, selected)
                    }
                } else {
                    activity.busy = false
                    if (selected == null) {
                        // On failure the typed text is restored as the draft, so the input is not
                        // lost.
                        activity.textDraft = value
                        activity.showToast(R.string.operation_failed)
                        activity.onStateChanged()
                    } else {
                        activity.addSharedFiles(listOf(selected))
                    }
                }
            }
            14 -> {
                val activity = target as MainActivity
                val item = payload as MainActivity.ListItem
                val image = extra as ImageView
                var bitmap: Bitmap? = null
                try {
                    val media = item.media
                    bitmap = AppUtils.loadThumbnail(activity, media.uri, media.size, null)
                } catch (e: Exception) {
                    // the item is shown without a thumbnail
                }
                activity.runOnUiThread(UiUpdateRunnable(activity, item, bitmap, image, 5))
            }
            15 -> {
                val service = target as MediaCastService
                val intent = payload as Intent
                val json = extra as String
                if (service.audioOnly) {
                    val details = JSONObject(json)
                    val stopped = Ref.BooleanRef()
                    var peerSession: PeerSession? = null
                    var capture: PlaybackRecorder? = null
                    var projection: MediaProjection? = null
                    // Stop notification kind: 3 after a normal end, 4 after an exception, 5 after an error
                    var exitKind = 5
                    try {
                        check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { "Playback capture requires Android 10" }
                        val certificateFingerprint = details.getString("fingerprint")
                        val sslContext = SslContextFactory.createSslContext(service, certificateFingerprint)
                        // Port 0 lets the system pick a free port, which the offer then
                        // advertises. The backlog of 1 allows a single pending peer.
                        val serverSocket = sslContext.serverSocketFactory.createServerSocket(0, 1) as SSLServerSocket
                        // Stored on the service so the finally block can close it, even if accept
                        // is still blocking.
                        service.serverSocket = serverSocket
                        // The peer must present a client certificate. The SSL context is built
                        // from the fingerprint sent in the details.
                        serverSocket.needClientAuth = true
                        // accept gives up after 15 s with a SocketTimeoutException, which ends the
                        // cast with exit kind 4.
                        serverSocket.soTimeout = 15000
                        // Each check(service.running) aborts between steps once the cast is
                        // stopped. The IllegalStateException is caught, and because running is
                        // then false, nothing is logged.
                        check(service.running)
                        val offer = JSONObject()
                            .put("streamId", service.streamId)
                            .put("mode", if (service.webrtc) "webrtc" else "media")
                            .put("mediaVersion", if (service.webrtc) 1 else 3)
                            .put("audioOnly", true)
                            .put("audioVersion", 1)
                            .put("port", serverSocket.localPort)
                        // The offer must be posted before accept, because accept blocks this
                        // thread. The offer carries the port the peer connects to.
                        service.mainHandler.post(OfferDispatchTask(service, offer, 1))
                        val socket = serverSocket.accept() as SSLSocket
                        service.clientSocket = socket
                        // Only one peer is accepted; the listening socket is not needed after
                        // that.
                        serverSocket.close()
                        // Setup gets a 45 s read timeout. It is lowered to 10 s once streaming
                        // starts.
                        socket.soTimeout = 45000
                        socket.tcpNoDelay = true
                        socket.sendBufferSize = 65536
                        check(service.running)
                        // The handshake is completed before the session header is read, so a
                        // rejected certificate fails here.
                        socket.startHandshake()
                        val socketInput = DataInputStream(socket.inputStream)
                        val stream = DataOutputStream(socket.outputStream)
                        val sessionId = details.getString("sessionId")
                        AppUtils.readSessionHeader(socketInput, sessionId, service.streamId, service.webrtc)
                        // A fixed marker followed by flag 1; the peer must answer with flag 1. Any
                        // other flag fails require and ends with exit kind 4.
                        stream.writeInt(1380991809)
                        PacketCodec.writeFlag(stream, 1)
                        stream.flush()
                        require(PacketCodec.readFlag(socketInput) == 1)
                        check(service.running)
                        val manager = service.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                        // getMediaProjection returns null when the intent cannot grant a
                        // projection; that is turned into an exception.
                        val local = manager.getMediaProjection(Activity.RESULT_OK, intent) ?: error("Required value was null.")
                        projection = local
                        local.registerCallback(ProjectionStopCallback(service), service.mainHandler)
                        val playback = PlaybackRecorder(service, local)
                        capture = playback
                        service.playbackCapture = playback
                        // This second flag tells the peer that capture is ready; it comes after
                        // the projection and recorder exist.
                        PacketCodec.writeFlag(stream, 1)
                        stream.flush()
                        // The offer and answer are exchanged over the same TLS stream, and the
                        // cast waits until the peer connection is up.
                        if (service.webrtc) {
                            val session = PeerSession(service, SocketCloseAction(service, playback, socket), IntPairIgnoreAction, 0, 0, true, 24)
                            peerSession = session
                            session.openDataChannel()
                            AppUtils.writeString(stream, session.createLocalOffer())
                            session.setRemoteAnswer(AppUtils.readString(socketInput))
                            session.awaitConnected()
                        }
                        check(service.running)
                        service.mainHandler.post(CastActionTask(service, 2))
                        // Streaming uses a shorter 10 s timeout, so a silent peer is noticed
                        // sooner.
                        socket.soTimeout = 10000
                        // The feedback thread reads socketInput while this thread keeps writing
                        // frames to stream.
                        Thread(AudioFeedbackTask(service, socketInput, stream, playback, socket, 1), "RppAudioFeedback").start()
                        // Blocks until the supplier reports the service is no longer running, or
                        // until capture or sending throws.
                        playback.captureLoop(ServiceFlagSupplier(service), AudioFrameSender(peerSession, service, stream))
                        // The loop returning while the cast is still running counts as a failure.
                        // Exit kind 3 is reached only after a requested stop.
                        check(!service.running) { "Audio capture ended" }
                        exitKind = 3
                    } catch (e: Exception) {
                        // True only when the failure happened while the cast was still meant to
                        // run, so only unexpected stops are logged and reported.
                        stopped.element = service.running
                        if (stopped.element) Log.w("RpAudioCast", "Audio forwarding stopped", e)
                        exitKind = 4
                    } finally {
                        // Cleared first so that loops polling service.running, such as the marker
                        // reader and the capture supplier, end.
                        service.running = false
                        // Each close is wrapped so that one failure cannot skip the rest of the
                        // cleanup or the final post.
                        runCatching { service.serverSocket?.close() }
                        runCatching { service.clientSocket?.close() }
                        // capture can only be non-null once the Android 10 check has passed.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) capture?.close()
                        service.playbackCapture = null
                        runCatching { peerSession?.close() }
                        runCatching { projection?.stop() }
                        service.mainHandler.post(MediaCastTask(service, stopped, exitKind))
                    }
                } else if (service.webrtc) {
                    service.runWebRtcCast(intent, JSONObject(json))
                } else {
                    service.runMediaCast(intent, JSONObject(json))
                }
            }
            16 -> {
                val service = target as MediaCastService
                val input = payload as DataInputStream
                val peer = extra as SSLSocket
                // Reads markers while the cast runs; any other value or a read failure closes the peer
                try {
                    // The loop exits on stop, on an unexpected value (IllegalArgumentException
                    // from require), or on a read timeout or error.
                    while (service.running) require(input.readInt() == 1380991821)
                } catch (e: Exception) {
                    runCatching { peer.close() }
                }
            }
            17 -> {
                val capture = target as PlaybackRecorder
                val service = payload as MediaCastService
                val endpoint = extra as PeerSession
                try {
                    capture.captureLoop({ service.running }, { frame -> endpoint.sendMedia(frame) })
                } catch (e: Exception) {
                    // A failure after a requested stop is expected, so only a failure during a
                    // running cast is logged and reported. The recorder is closed in every case.
                    if (service.running) {
                        Log.w("RpMediaAudio", "WebRTC playback audio stopped", e)
                        service.notifyCastStopped()
                    }
                } finally {
                    capture.close()
                }
            }
            18 -> {
                val activity = target as PendingShareActivity
                @Suppress("UNCHECKED_CAST")
                val uris = payload as List<Uri>
                val state = extra as Bundle?
                val result = runCatching { AppUtils.importUris(activity, uris, activity.intent.type) }
                activity.runOnUiThread(TaskRunnable2(activity, result, state, 19))
            }
            19 -> {
                val activity = target as PendingShareActivity
                @Suppress("UNCHECKED_CAST")
                val result = payload as Result<List<ExchangeFile>>
                val state = extra as Bundle?
                if (!activity.destroyed) {
                    val batch = activity.batch
                    result.onSuccess { imported ->
                        batch.files.addAll(imported)
                        activity.restoreSelection = true
                    }
                    if (result.exceptionOrNull() != null) {
                        Toast.makeText(activity, R.string.operation_failed, Toast.LENGTH_SHORT).show()
                    }
                    // The saved state wins. Without saved state, one file starts expanded and
                    // three start collapsed. A saved Bundle that lacks the key gives false.
                    activity.expandedStates.put(false, state?.getBoolean("expanded") ?: (batch.files.size == 1))
                    activity.renderCards()
                }
            }
            20 -> {
                val activity = target as BaseStorageActivity
                @Suppress("UNCHECKED_CAST")
                val success = payload as (Any?) -> Unit
                val value = extra
                // The callback runs only while the activity is neither destroyed nor finishing.
                if (activity.destroyed == false) if (activity.isFinishing() == false) success(value)
            }
            21 -> {
                val renderer = target as EglRenderer
                val latch = payload as CountDownLatch
                val listener = extra as EglRenderer.FrameListener
                EglRenderer.c(renderer, latch, listener)
            }
            22 -> {
                val renderer = target as EglRenderer
                val latch = payload as CountDownLatch
                val listener = extra as EglRenderer.RenderListener
                EglRenderer.f(renderer, latch, listener)
            }
            else -> {
                val renderer = target as VideoFileRenderer
                val buffer = payload as VideoFrame.I420Buffer
                val frame = extra as VideoFrame
                VideoFileRenderer.d(renderer, buffer, frame)
            }
        }
    }
}
