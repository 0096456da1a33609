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
import app.pairing.HostFragment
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
import com.selvivia.src.NoOpIntCallback
import app.callbacks.MediaCastTask
import app.callbacks.OfferDispatchTask
import app.callbacks.ProjectionStopCallback
import app.callbacks.ServiceFlagSupplier
import app.callbacks.SocketCloseAction
import app.capture.PlaybackRecorder
import app.media.codec.PacketCodec
import app.media.codec.PeerSession
import app.media.codec.SslContextFactory
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.analytics.AnalyticsCollector
import com.google.android.exoplayer2.audio.AudioRendererEventListener
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.video.VideoRendererEventListener
import com.google.common.collect.ImmutableList
import selvivia.common.AppHelpers
import java.io.DataInputStream
import java.io.DataOutputStream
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
            // Kinds 0 to 8 are ExoPlayer's posted listener calls. ExoPlayer keeps the listener in a
            // private field of the posting object, so target is the listener itself.
            0 -> {
                val sink = target as AnalyticsCollector
                val handle = payload as ImmutableList.Builder<MediaSource.MediaPeriodId>
                val periodKey = extra as MediaSource.MediaPeriodId?
                val request = handle.build()
                sink.updateMediaPeriodQueueInfo(request, periodKey)
            }
            1 -> {
                val callback = target as DrmSessionEventListener
                val event = payload as Pair<*, *>
                val error = extra as Exception
                callback.onDrmSessionManagerError(
                    event.first as Int,
                    event.second as MediaSource.MediaPeriodId?,
                    error
                )
            }
            2 -> {
                val session = target as VideoRendererEventListener
                val item = payload as Format
                val options = extra as DecoderReuseEvaluation?
                // The deprecated one-argument callback runs before the two-argument one for every
                // item.
                @Suppress("DEPRECATION")
                session.onVideoInputFormatChanged(item)
                session.onVideoInputFormatChanged(item, options)
            }
            3 -> {
                val entry = target as DrmSessionEventListener.EventDispatcher
                val controller = payload as DrmSessionEventListener
                val error = extra as Exception
                controller.onDrmSessionManagerError(entry.windowIndex, entry.mediaPeriodId, error)
            }
            4 -> {
                val dispatcher = target as MediaSourceEventListener.EventDispatcher
                val listener = payload as MediaSourceEventListener
                val info = extra as MediaLoadData
                listener.onDownstreamFormatChanged(dispatcher.windowIndex, dispatcher.mediaPeriodId, info)
            }
            5 -> {
                throw NullPointerException()
            }
            // Kinds 6 and 7 (ExoPlayer RTSP) and 21 to 23 (WebRTC EglRenderer and
            // VideoFileRenderer) were the libraries' own lambdas over their private members; the
            // libraries on the class path run their own copies, and no project code posts them.
            8 -> {
                val playback = target as AudioRendererEventListener
                val item = payload as Format
                val options = extra as DecoderReuseEvaluation?
                @Suppress("DEPRECATION")
                playback.onAudioInputFormatChanged(item)
                playback.onAudioInputFormatChanged(item, options)
            }
            9 -> {
                val activity = target as HostFragment
                val deviceId = payload as String
                val deviceName = extra as String
                val fallback = try {
                    // A failed signature check posts the rejection without contacting the core.
                    val status = if (!AppHelpers.INSTANCE.verifySignature(activity)) {
                        SignatureRejectedStatus(activity)
                    } else {
                        val client = CoreClient(activity.role, deviceId, deviceName, "cast")
                        // Assigned before the first call, so the session is kept on the activity
                        // even if core.info fails.
                        activity.coreSession = client
                        val response = CoreClient.callWithoutParams(client, "core.info")
                        HostFragment.requireOk(response)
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
                val reachable = UdpPeerSocket.PeerProber.probe(candidate.peer, candidate.probe)
                discovery.postAction(NsdPeerDiscovery.PeerUpdateAction(discovery, peerId, candidate, reachable))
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
                    bitmap = AppUtils.loadThumbnail(activity, uri, item.mime, signal)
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
                        activity.refreshBoard()
                    } else {
                        activity.addSharedFiles(listOf(selected))
                    }
                }
            }
            14 -> {
                val activity = target as MainActivity
                val item = payload as MainActivity.MediaItem
                val image = extra as ImageView
                var bitmap: Bitmap? = null
                try {
                    val media = item.media
                    bitmap = AppUtils.loadThumbnail(activity, media.uri, media.mime, null)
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
                            val session = PeerSession(service, SocketCloseAction(service, playback, socket), NoOpIntCallback, 0, 0, true, 24)
                            peerSession = session
                            session.openDataChannel()
                            AppUtils.writeString(stream, session.createLocalOffer())
                            session.setRemoteAnswer(AppUtils.readString(socketInput))
                            session.awaitConnected()
                        }
                        check(service.running)
                        service.mainHandler.post(MediaCastTask(service, 2))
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
                        service.mainHandler.post(CastActionTask(service, stopped, exitKind))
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
                    capture.captureLoop({ service.running }, { frame -> endpoint.sendFrame(frame) })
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
                    val batch = activity.selection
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
        }
    }
}
