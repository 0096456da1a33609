/*
 * Runs one WebRTC peer connection that either streams a screen capture as H264 or H265 through
 * hardware codec factories on a shared EGL context, or, in softwareOnly mode, depends on an
 * unordered data channel labeled "rpp-aac-v1". The expected sequence is to construct, optionally
 * call startScreenCapture and openDataChannel, then call createLocalOffer, setRemoteAnswer and
 * awaitConnected. Each blocking step waits on a latch for at most 15 seconds. The closed flag,
 * which callbacks and several methods check, suppresses listener calls and sends after teardown
 * starts, and close releases the native objects once.
 */
package app.media.codec;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.GlRectDrawer;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RppVideoDecoderFactory;
import org.webrtc.RppVideoEncoderFactory;
import org.webrtc.RtpCapabilities;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import app.async.SessionHolder;
import app.capture.ElapsedCounter;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

public final class PeerSession implements AutoCloseable {
    /**
     * Single process-wide helper; the constructor calls its initFactory so native WebRTC
     * initialization runs before any factory is built.
     */
    public static final CodecSupport codecSupport;
    /**
     * Set once by CodecSupport.initFactory, and keeps PeerConnectionFactory from being initialized
     * more than once.
     */
    public static boolean initialized;
    /**
     * Called with no arguments when the screen projection stops or, in softwareOnly mode, when the
     * data channel closes, in both cases only while the session is still open.
     */
    public final Function0<Unit> listener;
    public final Function2<Integer, Integer, Unit> sizeListener;
    /**
     * 1 selects H264 and 2 selects H265; the constructor rejects any other value.
     */
    public final int codec;
    /**
     * When true, no EGL base, renderer or hardware codec factories are created, screen capture and
     * format changes are refused, and awaitConnected also waits for the data channel to open.
     */
    public final boolean softwareOnly;
    /**
     * Set to true only by close; callbacks and sendFrame check it so nothing reaches the listener
     * or the channel after teardown starts.
     */
    public final AtomicBoolean closed;
    /**
     * Each latch starts at a count of one; createLocalOffer waits on iceGathered, and
     * awaitConnected waits on iceConnected and then audioReady.
     */
    public final CountDownLatch iceGathered;
    public final CountDownLatch iceConnected;
    /**
     * Counted down when the kept data channel reaches OPEN, whether it was already open on attach
     * or opens later.
     */
    public final CountDownLatch audioReady;
    public final EglBase eglBase;
    public final EglRenderer eglRenderer;
    public final ElapsedCounter frameSequencer;
    /**
     * Detached from outputTrack during close.
     */
    public final SessionHolder frameSink;
    public final PeerConnectionFactory peerFactory;
    public final PeerConnection peerConnection;
    /**
     * Holds the first "rpp-aac-v1" channel accepted by attachDataChannel; volatile so that
     * sendFrame and close see the value that method set.
     */
    public volatile DataChannel dataChannel;
    public volatile boolean candidateSeen;
    public volatile boolean gatheringComplete;
    public ScreenCapturerAndroid screenCapturer;
    public SurfaceTextureHelper surfaceHelper;
    public VideoSource videoSource;
    public VideoTrack captureTrack;
    /**
     * Only read in close, where frameSink is removed from it if it is set.
     */
    public VideoTrack outputTrack;

    /**
     * Bits 8, 16 and 32 of builder replace fps, codec and softwareOnly with 30, 1 and false; for
     * example, builder 24 forces fps 30 and H264 while keeping the passed softwareOnly.
     */
    public PeerSession(Context context, Function0<Unit> fallbackHandler, Function2<Integer, Integer, Unit> function2,
                       int fps, int codec, boolean softwareOnly, int builder) {
        int codecSupported;
        if ((builder & 8) != 0) {
            fps = 30;
        }
        if ((builder & 16) != 0) {
            codec = 1;
        }
        if ((builder & 32) != 0) {
            softwareOnly = false;
        }
        this.listener = fallbackHandler;
        this.sizeListener = function2;
        this.codec = codec;
        this.softwareOnly = softwareOnly;
        this.closed = new AtomicBoolean(false);
        this.iceGathered = new CountDownLatch(1);
        this.iceConnected = new CountDownLatch(1);
        this.audioReady = new CountDownLatch(1);
        // eglBase and eglRenderer are null exactly when softwareOnly is true; startScreenCapture
        // dereferences eglBase only after rejecting software mode.
        this.eglBase = softwareOnly ? null : EglBase.create();
        this.eglRenderer = softwareOnly ? null : new EglRenderer("RppWebRTC");
        this.frameSequencer = new ElapsedCounter(0);
        this.frameSink = new SessionHolder(17, this);
        // The codec check runs before any native WebRTC initialization, so an invalid value such
        // as 3 fails here with IllegalArgumentException.
        codecSupported = (codec == 1 || codec == 2) ? 1 : 0;
        if (codecSupported == 0) {
            String string = "Failed requirement.".toString();
            throw new IllegalArgumentException(string);
        } else {
            // PeerConnectionFactory.initialize must run before the factory builder is used;
            // initFactory does it once per process.
            codecSupport.initFactory(context);
            EglRenderer eglRenderer = this.eglRenderer;
            if (eglRenderer != null) {
                eglRenderer.init(this.eglBase != null ? this.eglBase.getEglBaseContext() : null, EglBase.CONFIG_PLAIN, new GlRectDrawer());
            }
            PeerConnectionFactory factory;
            // The software path uses the library's default factory, without the custom encoder or
            // decoder factories.
            if (softwareOnly) {
                factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
            } else {
                String s2;
                // Maps codec to the name handed to both filters; after the requirement above only
                // 1 or 2 can reach here.
                if (codec != 1) {
                    if (codec != 2) {
                        throw new IllegalArgumentException("Unsupported RTC video codec");
                    }
                    s2 = "H265";
                } else {
                    s2 = "H264";
                }
                EglBase.Context context1 = eglBase.getEglBaseContext();
                RppVideoEncoderFactory encoder = new RppVideoEncoderFactory(context1);
                EglBase.Context context2 = eglBase.getEglBaseContext();
                // The decoder factory also receives fps, which is 30 when builder bit 8 is set.
                RppVideoDecoderFactory decode = new RppVideoDecoderFactory(context2, fps);
                // Both factories are wrapped with the chosen codec name, so the connection is
                // built with filters for that one codec.
                factory = PeerConnectionFactory.builder()
                        .setVideoEncoderFactory(new EncoderFactoryFilter(s2, encoder))
                        .setVideoDecoderFactory(new DecoderFactoryFilter(s2, decode))
                        .createPeerConnectionFactory();
            }
            this.peerFactory = factory;
            PeerConnection.RTCConfiguration rTCConfiguration =
                new PeerConnection.RTCConfiguration(new ArrayList<PeerConnection.IceServer>());
            // Unified Plan is required for the transceiver codec preferences that createLocalOffer
            // sets.
            rTCConfiguration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            PeerConnection.Observer observer = new MirrorPeerObserver(this);
            PeerConnection peerConnection = this.peerFactory.createPeerConnection(rTCConfiguration, observer);
            // createPeerConnection can return null; that case becomes an IllegalStateException, so
            // the field is never null afterward.
            if (peerConnection == null) {
                String string = "Required value was null.".toString();
                throw new IllegalStateException(string);
            } else {
                this.peerConnection = peerConnection;
            }
        }
    }

    /**
     * Changes the resolution and frame rate of a running capture and does nothing once closed. The
     * option must name the session's codec in hardware mode. The source's output adaptation and
     * the capturer's format are each updated only if startScreenCapture has created them, so a
     * call before capture starts only checks the option.
     */
    public final synchronized void updateCaptureFormat(CastVideoOption option) {
        if (this.closed.get()) {
            return;
        }
        if (!(!this.softwareOnly && option.codec == this.codec)) {
            String string = "Failed requirement.".toString();
            throw new IllegalArgumentException(string);
        }
        if (this.videoSource != null) {
            int width = option.width;
            int height = option.height;
            int fps = option.fps;
            this.videoSource.adaptOutputFormat(width, height, fps);
        }
        if (this.screenCapturer != null) {
            int width = option.width;
            int height = option.height;
            int fps = option.fps;
            this.screenCapturer.changeCaptureFormat(width, height, fps);
        }
    }

    /**
     * Sends one binary message on the kept data channel. The frame is dropped without error when
     * there is no channel, the session is closed, the channel is not OPEN, 64 KiB or more is
     * already buffered, or the frame exceeds 65536 bytes; for example, a 70000-byte frame is
     * discarded.
     */
    public final synchronized void sendFrame(byte[] frame) {
        DataChannel dataChannel2 = this.dataChannel;
        if (dataChannel2 == null) {
            return;
        }
        if (this.closed.get()) {
            return;
        }
        if (dataChannel2.state() == DataChannel.State.OPEN && dataChannel2.bufferedAmount() < 65536L &&
                frame.length <= 65536) {
            // The buffer wraps the caller's array without copying it and is sent as a binary
            // message.
            ByteBuffer byteWrap = ByteBuffer.wrap(frame);
            dataChannel2.send(new DataChannel.Buffer(byteWrap, true));
        }
    }

    /**
     * Builds the local SDP offer, applies it, waits for ICE gathering, and returns the resulting
     * local description text, which must contain at least one candidate line. It blocks for up to
     * 15 seconds at each of its three waits.
     */
    public final String createLocalOffer() throws InterruptedException {
        boolean hasCandidate = false;
        PeerConnection peerConnection = this.peerConnection;
        // For hardware H265, the video transceivers are limited to rtx plus H265 before the offer
        // is created. This affects only transceivers that already exist, so the screen track must
        // already have been added by startScreenCapture.
        if (!this.softwareOnly && this.codec == 2) {
            RtpCapabilities capabilities = this.peerFactory.getRtpSenderCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
            Iterable<RtpCapabilities.CodecCapability> codecCapabilities = capabilities.codecs;
            ArrayList<RtpCapabilities.CodecCapability> commonCodecs = new ArrayList<>();
            for (RtpCapabilities.CodecCapability codec : codecCapabilities) {
                // The match ignores case, so "h265" and "H265" both count.
                if (StringsKt.equals(codec.name, "H265", true)) {
                    commonCodecs.add(codec);
                }
            }
            if (!commonCodecs.isEmpty()) {
                Iterable<RtpCapabilities.CodecCapability> capabilityCodecs = capabilities.codecs;
                ArrayList<RtpCapabilities.CodecCapability> capabilityCapabilitiesList =
                    new ArrayList<>();
                for (RtpCapabilities.CodecCapability capabilityCodec : capabilityCodecs) {
                    if (StringsKt.equals(capabilityCodec.name, "rtx", true)) {
                        capabilityCapabilitiesList.add(capabilityCodec);
                    }
                }
                // The preference list puts rtx entries before H265 entries, for example [rtx,
                // H265] when the sender reports one of each.
                List<RtpCapabilities.CodecCapability> codecsList = CollectionsKt.plus(
                        capabilityCapabilitiesList, commonCodecs);
                Iterable<RtpTransceiver> transceivers = peerConnection.getTransceivers();
                ArrayList<RtpTransceiver> transceiverList = new ArrayList<>();
                for (RtpTransceiver rtpTransceiver : transceivers) {
                    if (rtpTransceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                        transceiverList.add(rtpTransceiver);
                    }
                }
                for (RtpTransceiver transceiver : transceiverList) {
                    transceiver.setCodecPreferences(codecsList);
                }
            } else {
                // Thrown when the sender capabilities contain no H265 entry.
                String string = "HEVC is not supported by the RTP stack".toString();
                throw new IllegalStateException(string);
            }
        }
        SdpWaiter sdpWaiter = new SdpWaiter();
        peerConnection.createOffer(sdpWaiter, new MediaConstraints());
        sdpWaiter.awaitResult();
        // A fresh waiter is needed because each SdpWaiter's latch counts down only once.
        SdpWaiter observer = new SdpWaiter();
        SessionDescription description = sdpWaiter.description;
        if (description == null) {
            String string = "Required value was null.".toString();
            throw new IllegalStateException(string);
        }
        peerConnection.setLocalDescription(observer, description);
        observer.awaitResult();
        // The local description is read again after gathering, so the returned SDP carries the
        // gathered candidates rather than the bare offer.
        if (!this.iceGathered.await(15L, TimeUnit.SECONDS)) {
            String string = "ICE gathering timeout".toString();
            throw new IllegalStateException(string);
        } else {
            SessionDescription description2 = peerConnection.getLocalDescription();
            if (description2 == null) {
                String string = "Required value was null.".toString();
                throw new IllegalStateException(string);
            } else {
                String description3 = description2.description;
                // Each line is trimmed before the prefix test, so a trailing carriage return or
                // leading spaces do not hide a candidate.
                Iterator<String> lineIterator = StringsKt.lineSequence(description3).iterator();
                while (lineIterator.hasNext()) {
                    String attrValue = StringsKt.trim((CharSequence) lineIterator.next()).toString();
                    if (StringsKt.startsWith(attrValue, "a=candidate:", false)) {
                        hasCandidate = true;
                        break;
                    }
                }
                if (!hasCandidate) {
                    String string = "No local ICE candidate".toString();
                    throw new IllegalStateException(string);
                } else {
                    // Returns the full SDP text, not just the candidate lines.
                    return description3;
                }
            }
        }
    }

    /**
     * Keeps only the first channel labeled "rpp-aac-v1"; a channel with any other label, or a
     * second one with that label, is closed immediately.
     */
    public final void attachDataChannel(DataChannel dataChannel) {
        String label = dataChannel.label();
        if ("rpp-aac-v1".equals(label) && this.dataChannel == null) {
            this.dataChannel = dataChannel;
            // A channel that is already open won't report that transition later, so audioReady is
            // counted down here.
            if (dataChannel.state() == DataChannel.State.OPEN) {
                this.audioReady.countDown();
            }
            dataChannel.registerObserver(new DataChannel.Observer() {
                @Override
                public void onBufferedAmountChange(long previousAmount) {
                }

                @Override
                public void onStateChange() {
                    // This reads the method parameter, not the field, so the observer always
                    // checks the channel it was registered on.
                    DataChannel channel = dataChannel;
                    DataChannel.State state = channel.state();
                    DataChannel.State opened = DataChannel.State.OPEN;
                    // Repeated OPEN reports are harmless because countDown on a latch at zero has
                    // no effect.
                    if (state == opened) {
                        audioReady.countDown();
                    }
                    // Only software mode treats a closing channel as a failure, and not during
                    // close, which sets the flag first.
                    if (softwareOnly && (channel.state() == DataChannel.State.CLOSED && !closed.get())) {
                        listener.invoke();
                    }
                }

                @Override
                public void onMessage(DataChannel.Buffer buffer) {
                    // Only binary messages of 16 to 65536 bytes are read; smaller, larger or text
                    // messages are ignored.
                    if (!closed.get() && buffer.binary) {
                        int remaining = buffer.data.remaining();
                        if (16 <= remaining && remaining < 65537) {
                            byte[] bytes = new byte[buffer.data.remaining()];
                            buffer.data.get(bytes);
                            // The payload is consumed from the buffer but not handled further.
                            try {
                                PeerSession.this.getClass();
                            } catch (Exception e) {
                                listener.invoke();
                            }
                        }
                    }
                }
            });
        } else {
            dataChannel.close();
        }
    }

    /**
     * Applies the remote answer SDP and blocks for up to 15 seconds; a failure message from WebRTC
     * is rethrown as an IllegalStateException.
     */
    public final void setRemoteAnswer(String answer) throws InterruptedException {
        SdpWaiter sdpWaiter = new SdpWaiter();
        SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, answer);
        this.peerConnection.setRemoteDescription(sdpWaiter, sessionDescription);
        sdpWaiter.awaitResult();
    }

    /**
     * Waits up to 15 seconds for iceConnected, then, in software mode, up to another 15 seconds
     * for audioReady, so the worst case is about 30 seconds. Being closed during either wait is
     * reported as the same timeout.
     */
    public final void awaitConnected() throws InterruptedException {
        if (this.iceConnected.await(15L, TimeUnit.SECONDS) && !this.closed.get()) {
            if (this.softwareOnly && !(this.audioReady.await(15L, TimeUnit.SECONDS) && !this.closed.get())) {
                String string = "Audio channel timeout".toString();
                throw new IllegalStateException(string);
            }
        } else {
            String string = "ICE connection timeout".toString();
            throw new IllegalStateException(string);
        }
    }

    /**
     * Creates an unordered channel with no retransmissions, so lost or late messages are dropped
     * rather than delayed. It goes through attachDataChannel, so if a channel is already kept,
     * this new one is closed.
     */
    public final void openDataChannel() {
        DataChannel.Init init = new DataChannel.Init();
        init.ordered = false;
        init.maxRetransmits = 0;
        DataChannel dataChannel = this.peerConnection.createDataChannel("rpp-aac-v1", init);
        this.attachDataChannel(dataChannel);
    }

    /**
     * Requires hardware mode and a matching codec, because the capture surface needs eglBase.
     * Starts capturing the projection described by data, adds the screen track to stream "rpp" and
     * returns the projection the capturer holds.
     */
    public final MediaProjection startScreenCapture(Context context, Intent data, CastVideoOption option) {
        if (!(!this.softwareOnly && option.codec == this.codec)) {
            String string = "Failed requirement.".toString();
            throw new IllegalArgumentException(string);
        }
        // The true argument marks the source as a screencast.
        VideoSource videoSource1 = this.peerFactory.createVideoSource(true);
        this.videoSource = videoSource1;
        this.surfaceHelper = SurfaceTextureHelper.create("RppRtcCapture", this.eglBase.getEglBaseContext());
        ScreenCapturerAndroid android1 = new ScreenCapturerAndroid(data, new MediaProjection.Callback() {

            // The listener fires when the projection stops, unless close has already begun.
            @Override
            public void onStop() {
                if (!closed.get()) {
                    listener.invoke();
                }
            }
        });
        this.screenCapturer = android1;
        // initialize must precede startCapture; the new source's capturer observer receives the
        // frames.
        android1.initialize(this.surfaceHelper, context.getApplicationContext(), videoSource1.getCapturerObserver());
        android1.startCapture(option.width, option.height, option.fps);
        // Adapts the source to the requested format, so frames reach the encoder at the option's
        // size and rate.
        videoSource1.adaptOutputFormat(option.width, option.height, option.fps);
        VideoTrack createTrack = this.peerFactory.createVideoTrack("screen", videoSource1);
        this.captureTrack = createTrack;
        List<String> streams = CollectionsKt.listOf("rpp");
        RtpSender addTrack = this.peerConnection.addTrack(createTrack, streams);
        if (addTrack == null) {
            String string = "Required value was null.".toString();
            throw new IllegalStateException(string);
        } else {
            RtpParameters rtpParameters = addTrack.getParameters();
            // MAINTAIN_RESOLUTION makes WebRTC lower the frame rate rather than the resolution
            // under bandwidth or CPU pressure, and each encoding is capped at the option's bitrate
            // and fps.
            rtpParameters.degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION;
            for (RtpParameters.Encoding encoding : rtpParameters.encodings) {
                encoding.maxBitrateBps = option.bitrate;
                encoding.maxFramerate = option.fps;
            }
            // setParameters returns false when the change is rejected.
            if (!addTrack.setParameters(rtpParameters)) {
                String string = "Check failed.".toString();
                throw new IllegalStateException(string);
            } else {
                // Read after startCapture, which is where the capturer obtains the projection.
                MediaProjection mediaProjection = android1.getMediaProjection();
                if (mediaProjection == null) {
                    String string = "Required value was null.".toString();
                    throw new IllegalStateException(string);
                } else {
                    return mediaProjection;
                }
            }
        }
    }

    /**
     * Runs once, because compareAndSet lets only the first caller through and later or concurrent
     * calls return immediately. Capture is stopped and disposed in separate try blocks, so a
     * failure in either does not skip the rest of the teardown.
     */
    @Override
    public final synchronized void close() {
        if (!this.closed.compareAndSet(false, true)) {
            return;
        }
        try {
            ScreenCapturerAndroid capturer = this.screenCapturer;
            if (capturer != null) {
                capturer.stopCapture();
            }
            Unit unit = Unit.INSTANCE;
        } catch (Throwable ignored) {
        }
        try {
            ScreenCapturerAndroid capturer = this.screenCapturer;
            if (capturer != null) {
                capturer.dispose();
            }
            Unit unit = Unit.INSTANCE;
        } catch (Throwable ignored) {
        }
        // The observer is removed before the connection closes, so the channel's closing no longer
        // reaches onStateChange.
        DataChannel channel = this.dataChannel;
        if (channel != null) {
            channel.unregisterObserver();
        }
        // The connection is closed before anything is disposed. Tracks, the source and the surface
        // helper are released next, and the factory and finally the EGL base go last, because the
        // renderer and helper were built on its context.
        this.peerConnection.close();
        VideoTrack output = this.outputTrack;
        if (output != null) {
            output.removeSink(this.frameSink);
        }

        DataChannel channelToDispose = this.dataChannel;
        if (channelToDispose != null) {
            channelToDispose.dispose();
        }

        this.peerConnection.dispose();
        VideoTrack capture = this.captureTrack;
        if (capture != null) {
            capture.dispose();
        }

        VideoSource source = this.videoSource;
        if (source != null) {
            source.dispose();
        }

        SurfaceTextureHelper helper = this.surfaceHelper;
        if (helper != null) {
            helper.dispose();
        }

        EglRenderer renderer = this.eglRenderer;
        if (renderer != null) {
            renderer.release();
        }

        this.peerFactory.dispose();
        EglBase egl = this.eglBase;
        if (egl != null) {
            egl.release();
        }

    }

    static {
        codecSupport = new CodecSupport();
        // Builds the list of RTP statistic keys; the result is not kept.
        SetsKt.setOf(new String[]{
            "ssrc", "codecId", "mimeType", "frames", "framesPerSecond",
            "frameWidth", "frameHeight", "framesEncoded", "framesSent",
            "keyFramesEncoded", "encoderImplementation",
            "qualityLimitationReason", "totalEncodeTime", "targetBitrate",
            "bytesSent", "packetsSent", "retransmittedPacketsSent", "bytesReceived",
            "packetsReceived", "retransmittedPacketsReceived", "packetsLost", "jitter",
            "framesReceived", "framesDecoded", "framesDropped", "keyFramesDecoded",
            "decoderImplementation", "totalDecodeTime", "jitterBufferDelay",
            "jitterBufferEmittedCount", "freezeCount", "totalFreezesDuration",
            "nackCount", "pliCount", "firCount"
        });
    }

    /**
     * Blocking adapter for one SDP operation: whichever callback arrives first stores a
     * description or error and releases the latch, so an instance serves a single create or set
     * call.
     */
    public static final class SdpWaiter implements SdpObserver {
        public SessionDescription description;
        public String error;
        public final CountDownLatch latch;
        public SdpWaiter() {
            this.latch = new CountDownLatch(1);
        }

        @Override
        public void onSetFailure(String message) {
            this.error = message;
            this.latch.countDown();
        }

        @Override
        public void onSetSuccess() {
            this.latch.countDown();
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            this.description = sdp;
            this.latch.countDown();
        }

        @Override
        public void onCreateFailure(String message) {
            this.error = message;
            this.latch.countDown();
        }

        /**
         * Throws "SDP timeout" after 15 seconds without a callback, or throws the stored failure
         * message. On success, description holds the created SDP, or stays null after a set.
         */
        public final void awaitResult() throws InterruptedException {
            boolean done = this.latch.await(15L, TimeUnit.SECONDS);
            if (!done) {
                String message = "SDP timeout".toString();
                throw new IllegalStateException(message);
            } else if (this.error != null) {
                String err = this.error != null ? this.error : "";
                throw new IllegalStateException(err.toString());
            }
        }
    }

    /**
     * Holds the process-wide initialization and codec probing; PeerSession keeps one static
     * instance.
     */
    public static final class CodecSupport {
        /**
         * Probes the encoder factory without an EGL context and returns the codec ids whose exact
         * names it reports. For example, it returns {1} when only "H264" is listed, and an empty
         * set when neither name is listed.
         */
        public final Set<Integer> listSupportedCodecs(Context context) {
            this.initFactory(context);
            VideoCodecInfo[] supportedCodecs = new RppVideoEncoderFactory(null).getSupportedCodecs();
            Iterable candidates = CollectionsKt.listOf(new Integer[]{1, 2});
            ArrayList supported = new ArrayList<>();
            for (Object candidate : candidates) {
                int codecId = ((Number) candidate).intValue();
                boolean found = false;
                for (VideoCodecInfo info : supportedCodecs) {
                    String expected;
                    if (codecId == 1) {
                        expected = "H264";
                    } else if (codecId == 2) {
                        expected = "H265";
                    } else {
                        throw new IllegalArgumentException("Unsupported RTC video codec");
                    }

                    if (expected.equals(info.name)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    supported.add(candidate);
                }
            }
            return CollectionsKt.toSet(supported);
        }

        /**
         * The static initialized flag makes this run once; the lock is this instance, so calls are
         * serialized only when they go through the same object, as the static codecSupport does.
         */
        public final synchronized void initFactory(Context context) {
            if (!PeerSession.initialized) {
                PeerConnectionFactory.InitializationOptions initializationOptions =
                        PeerConnectionFactory.InitializationOptions.builder(context.getApplicationContext())
                        .createInitializationOptions();
                PeerConnectionFactory.initialize(initializationOptions);
                // Native WebRTC logs at warning level and above go to debug output.
                Logging.enableLogToDebugOutput(Logging.Severity.LS_WARNING);
                PeerSession.initialized = true;
            }
        }

    }

}
