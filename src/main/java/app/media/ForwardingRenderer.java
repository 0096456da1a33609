/*
 * Renderer that delegates playback work to a wrapped renderer but gives ExoPlayer a separate
 * RendererCapabilitiesWrapper for format queries. ExtensionRenderersFactory swaps audio renderers
 * for instances of this class in its array. Track selection therefore consults the wrapper, while
 * enabling, rendering, clock queries and release still reach the original object. Of its methods,
 * only getCapabilities and setPlaybackSpeed do not call into the wrapped renderer.
 */
package app.media;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.RendererConfiguration;
import com.google.android.exoplayer2.analytics.PlayerId;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.util.MediaClock;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

public final class ForwardingRenderer implements Renderer {
    /**
     * Built by the factory over the same renderer, so it reports that renderer's name, track type
     * and adaptation support.
     */
    public final RendererCapabilitiesWrapper capabilities;
    /**
     * Receives the lifecycle calls; its state, stream and clock are what ExoPlayer sees through
     * this object.
     */
    public final Renderer renderer;

    public ForwardingRenderer(Renderer renderer, RendererCapabilitiesWrapper rendererCapabilitiesWrapper) {
        this.capabilities = rendererCapabilitiesWrapper;
        this.renderer = renderer;
    }

    @Override
    public final RendererCapabilities getCapabilities() {
        // Returns the wrapper rather than the inner renderer's capabilities; this is what lets the
        // factory's flag hide formats from track selection.
        return this.capabilities;
    }

    @Override
    public final String getName() {
        return this.renderer.getName();
    }

    @Override
    public final void resetPosition(long j) throws ExoPlaybackException {
        this.renderer.resetPosition(j);
    }

    @Override
    public final void release() {
        this.renderer.release();
    }

    @Override
    public final long getReadingPositionUs() {
        return this.renderer.getReadingPositionUs();
    }

    @Override
    public final MediaClock getMediaClock() {
        // The wrapped renderer's media clock is passed through, so a wrapped audio renderer can
        // still act as the playback clock.
        return this.renderer.getMediaClock();
    }

    @Override
    public final int getState() {
        return this.renderer.getState();
    }

    @Override
    public final void handleMessage(int i, Object obj) throws ExoPlaybackException {
        this.renderer.handleMessage(i, obj);
    }

    @Override
    public final boolean hasReadStreamToEnd() {
        return this.renderer.hasReadStreamToEnd();
    }

    @Override
    public final boolean isCurrentStreamFinal() {
        return this.renderer.isCurrentStreamFinal();
    }

    @Override
    public final boolean isEnded() {
        return this.renderer.isEnded();
    }

    @Override
    public final boolean isReady() {
        return this.renderer.isReady();
    }

    @Override
    public final void maybeThrowStreamError() throws IOException {
        this.renderer.maybeThrowStreamError();
    }

    @Override
    public final void render(long j, long j2) throws ExoPlaybackException {
        this.renderer.render(j, j2);
    }

    @Override
    public final void reset() {
        this.renderer.reset();
    }

    @Override
    public final void setCurrentStreamFinal() {
        this.renderer.setCurrentStreamFinal();
    }

    @Override
    public final void init(int i, PlayerId playerId) {
        // The parameter null checks here and in enable and replaceStream fail before anything is
        // delegated.
        Intrinsics.checkNotNullParameter(playerId, "p1");
        this.renderer.init(i, playerId);
    }

    @Override
    public final void setPlaybackSpeed(float f, float f2) {
    }

    @Override
    public final void disable() {
        this.renderer.disable();
    }

    @Override
    public final void enable(RendererConfiguration rendererConfiguration, Format[] formatArr, SampleStream sampleStream, long j, boolean z, boolean z2, long j2, long j3) throws ExoPlaybackException {
        Intrinsics.checkNotNullParameter(rendererConfiguration, "p0");
        Intrinsics.checkNotNullParameter(sampleStream, "p2");
        this.renderer.enable(rendererConfiguration, formatArr, sampleStream, j, z, z2, j2, j3);
    }

    @Override
    public final SampleStream getStream() {
        return this.renderer.getStream();
    }

    @Override
    public final int getTrackType() {
        // Reports the inner renderer's type, so ExoPlayer treats the slot as the same kind of
        // renderer as before wrapping.
        return this.renderer.getTrackType();
    }

    @Override
    public final void replaceStream(Format[] formatArr, SampleStream sampleStream, long j, long j2) throws ExoPlaybackException {
        Intrinsics.checkNotNullParameter(sampleStream, "p1");
        this.renderer.replaceStream(formatArr, sampleStream, j, j2);
    }

    @Override
    public final void start() throws ExoPlaybackException {
        this.renderer.start();
    }

    @Override
    public final void stop() {
        this.renderer.stop();
    }
}
