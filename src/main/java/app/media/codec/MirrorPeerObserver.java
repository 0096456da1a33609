/*
 * Receives WebRTC peer-connection callbacks and turns them into changes on a shared PeerSession.
 * ICE connection and gathering events count down the session's iceConnected and iceGathered, and
 * ICE failure calls the session listener unless the session is closed. Data channels are handed to
 * the session. Incoming video tracks are stored as the session's outputTrack and fed into its
 * frameSink. Callbacks that need no action only check their argument for null.
 */
package app.media.codec;

public final class MirrorPeerObserver implements org.webrtc.PeerConnection.Observer {

    /**
     * Session whose latches, flags, listener and sink every callback below reads or writes.
     */
    public final PeerSession engine;

    public MirrorPeerObserver(PeerSession engine) {
        this.engine = engine;
    }

    @Override
    public void onSignalingChange(org.webrtc.PeerConnection.SignalingState state) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(state, "state");
    }

    @Override
    public void onIceConnectionChange(org.webrtc.PeerConnection.IceConnectionState state) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(state, "state");
        // Either state means a usable connection, so iceConnected is counted down for both.
        if (state == org.webrtc.PeerConnection.IceConnectionState.CONNECTED || state == org.webrtc.PeerConnection.IceConnectionState.COMPLETED) {
            engine.iceConnected.countDown();
        }
        // The closed check stops a failure that happens during or after shutdown from calling the
        // listener again.
        if (state == org.webrtc.PeerConnection.IceConnectionState.FAILED && engine.closed.get() == false) {
            engine.listener.invoke();
        }
    }

    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    public void onIceGatheringChange(org.webrtc.PeerConnection.IceGatheringState state) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(state, "state");
        boolean gatheringComplete;
        if (state == org.webrtc.PeerConnection.IceGatheringState.COMPLETE) {
            gatheringComplete = true;
        } else {
            gatheringComplete = false;
        }
        // gatheringComplete is true only while gathering is COMPLETE, and any other state resets it.
        // iceGathered is counted down once gathering is COMPLETE and a candidate has arrived, by
        // whichever of the two events comes second.
        engine.gatheringComplete = gatheringComplete;
        if(gatheringComplete){
            if(engine.candidateSeen){
                engine.iceGathered.countDown();
            }
        }
    }

    @Override
    public void onIceCandidate(org.webrtc.IceCandidate candidate) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(candidate, "candidate");
        // candidateSeen is set before gatheringComplete is checked, pairing with onIceGatheringChange.
        engine.candidateSeen = true;
        if(engine.gatheringComplete){
            engine.iceGathered.countDown();
        }
    }

    @Override
    public void onIceCandidatesRemoved(org.webrtc.IceCandidate[] candidates) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(candidates, "candidates");
    }

    public void onAddStream(org.webrtc.MediaStream stream) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(stream, "stream");
    }

    public void onRemoveStream(org.webrtc.MediaStream stream) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(stream, "stream");
    }

    @Override
    public void onDataChannel(org.webrtc.DataChannel channel) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(channel, "channel");
        // Channels opened by the remote side are passed straight to the session, which owns them
        // from here on.
        engine.attachDataChannel(channel);
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    @Override
    public void onAddTrack(org.webrtc.RtpReceiver receiver, org.webrtc.MediaStream[] streams) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(receiver, "receiver");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(streams, "streams");
        // In softwareOnly mode an arriving track is not rendered here; the listener is called
        // instead and no sink is attached.
        if (engine.softwareOnly) {
            engine.listener.invoke();
            return;
        }

        org.webrtc.VideoTrack object;
        org.webrtc.MediaStreamTrack track = receiver.track();

        // Tracks that are not video, such as audio, leave outputTrack unchanged and are dropped.
        if (track instanceof org.webrtc.VideoTrack) {

            object = (org.webrtc.VideoTrack) track;
        } else {
            object = null;
        }

        var receiverTrack = object;
        if (receiverTrack == null) {
            return;
        }
        // The track is saved on the session before the sink is added, so the session keeps a
        // reference to the same track that feeds frameSink.
        org.webrtc.VideoTrack track1 = engine.outputTrack = receiverTrack;

        track1.addSink(engine.frameSink);
    }
}
