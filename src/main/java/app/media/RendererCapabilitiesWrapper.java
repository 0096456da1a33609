package app.media;

import app.async.Format;
import app.async.Renderer;
import app.async.RendererCapabilities;
import app.async.RendererException;
import app.util.HashUtils;

import kotlin.jvm.internal.Intrinsics;

/**
 * Reports the wrapped renderer's capabilities, but supportsFormat can be switched off through the
 * factory.
 */
public final class RendererCapabilitiesWrapper implements RendererCapabilities {
    public final Renderer renderer;
    public final ExtensionRenderersFactory factory;
    public final RendererCapabilities rendererCapabilities;

    public RendererCapabilitiesWrapper(Renderer renderer, ExtensionRenderersFactory extensionRenderersFactory) {
        this.renderer = renderer;
        this.factory = extensionRenderersFactory;
        // Name, track type and adaptation come from this snapshot. supportsFormat asks the
        // renderer again on each call.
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
    public final int supportsFormat(Format format) throws RendererException {
        Intrinsics.checkNotNullParameter(format, "format");
        // While the flag is set, the wrapped renderer reports no support for any format.
        if (this.factory.enableExtensions) {
            return HashUtils.create(0, 0, 0);
        }
        return this.renderer.getCapabilities().supportsFormat(format);
    }

    @Override
    public final int supportsMixedMimeTypeAdaptation() {
        return this.rendererCapabilities.supportsMixedMimeTypeAdaptation();
    }
}
