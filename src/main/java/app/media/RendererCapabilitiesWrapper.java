/*
 * RendererCapabilities for a renderer wrapped by ExtensionRenderersFactory. Name, track type and
 * adaptation support come from the capabilities captured at construction. supportsFormat checks
 * the factory's enableExtensions flag on every call before deferring to the renderer.
 */
package app.media;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.RendererCapabilities;

import kotlin.jvm.internal.Intrinsics;

public final class RendererCapabilitiesWrapper implements RendererCapabilities {
    public final Renderer renderer;
    public final ExtensionRenderersFactory factory;
    public final RendererCapabilities rendererCapabilities;

    public RendererCapabilitiesWrapper(Renderer renderer, ExtensionRenderersFactory extensionRenderersFactory) {
        this.renderer = renderer;
        this.factory = extensionRenderersFactory;
        // Captured once here, whereas supportsFormat asks the renderer for its capabilities afresh
        // on each call.
        this.rendererCapabilities = renderer.getCapabilities();
    }

    @Override
    public final String getName() {
        return this.rendererCapabilities.getName();
    }

    @Override
    public final int getTrackType() {
        return this.rendererCapabilities.getTrackType();
    }

    @Override
    public final int supportsFormat(Format format) throws ExoPlaybackException {
        Intrinsics.checkNotNullParameter(format, "format");
        // While the flag is set, the wrapped renderer reports no support for any format.
        if (this.factory.enableExtensions) {
            // create(0, 0, 0) packs a format support of 0, the unsupported-type result, with no
            // adaptive and no tunneling support, so track selection will not assign formats to
            // this renderer.
            return RendererCapabilities.create(0, 0, 0);
        }
        return this.renderer.getCapabilities().supportsFormat(format);
    }

    @Override
    public final int supportsMixedMimeTypeAdaptation() throws ExoPlaybackException {
        return this.rendererCapabilities.supportsMixedMimeTypeAdaptation();
    }
}
