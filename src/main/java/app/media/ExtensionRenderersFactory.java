/*
 * Builds ExoPlayer's renderer list itself, in this order: platform video, optional extension video
 * decoders, platform audio, optional extension audio decoders ending with FFmpeg, then text and
 * metadata. After building the list, it records where the FFmpeg renderer and all audio renderers
 * sit. It then wraps every other audio renderer in a ForwardingRenderer whose
 * RendererCapabilitiesWrapper reads enableExtensions on each format query, so flipping that public
 * flag changes their reported support without rebuilding the list. ffmpegRendererIndex and
 * audioRendererIndices stay at -1 and empty until createRenderers has run.
 */
package app.media;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import com.google.android.exoplayer2.ext.ffmpeg.FfmpegAudioRenderer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

public final class ExtensionRenderersFactory extends DefaultRenderersFactory {
    // DefaultRenderersFactory keeps these private, so this factory holds its own copies.
    private final Context context;
    /**
     * Mode 0 skips all extension renderers, mode 2 puts them ahead of the platform MediaCodec
     * renderer of the same kind, and any other value puts them after it; the constructor sets 1.
     */
    private int extensionRendererMode;
    /**
     * Passed to both MediaCodec renderers; the constructor turns it on.
     */
    private boolean enableDecoderFallback;
    private final MediaCodecSelector mediaCodecSelector = MediaCodecSelector.DEFAULT;
    /**
     * Read live by each RendererCapabilitiesWrapper this factory creates; true makes the wrapped
     * audio renderers claim no format support.
     */
    public boolean enableExtensions;
    /**
     * Position of the FFmpeg renderer in the array last returned by createRenderers, or -1 when
     * none was found.
     */
    public int ffmpegRendererIndex = -1;
    /**
     * Positions of the renderers whose track type is audio in the last built array, in ascending
     * order.
     */
    public List<Integer> audioRendererIndices = (List) EmptyList.INSTANCE;

    public ExtensionRenderersFactory(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.enableDecoderFallback = true;
        this.extensionRendererMode = 1;
    }

    @Override
    public final Renderer[] createRenderers(Handler handler, VideoRendererEventListener listener, AudioRendererEventListener listener2, TextOutput listener3, MetadataOutput listener4) {
        Class cls;
        Class cls2;
        ArrayList arrayList = new ArrayList();
        Context context = this.context;
        int i = this.extensionRendererMode;
        boolean z = this.enableDecoderFallback;
        // The 5000 ms and 50 arguments are the allowed joining time and the dropped-frame count
        // that triggers a listener report.
        arrayList.add(new MediaCodecVideoRenderer(context, this.mediaCodecSelector, 5000L, z, handler, listener, 50));
        if (i != 0) {
            // Insertion point for extension video renderers: after the MediaCodec renderer, or
            // before it in mode 2, where the index drops from 1 to 0.
            int size = arrayList.size();
            if (i == 2) {
                size--;
            }
            // Extension classes are looked up by name, so a missing library is skipped silently,
            // while one that exists but fails to construct aborts with a RuntimeException.
            try {
                cls2 = Class.forName("com.google.android.exoplayer2.ext.vp9.LibvpxVideoRenderer");
                arrayList.add(size, (Renderer) cls2.getConstructor(new Class[]{Long.TYPE, Handler.class, VideoRendererEventListener.class, Integer.TYPE}).newInstance(new Object[]{Long.valueOf(5000), handler, listener, Integer.valueOf(50)}));
                // Advancing the insertion point keeps VP9 ahead of AV1; AV1 does not advance it
                // because no video renderer is inserted after it.
                size++;
                Log.i("DefaultRenderersFactory", "Loaded LibvpxVideoRenderer.");
            } catch (ClassNotFoundException unused) {
            } catch (Exception e) {
                throw new RuntimeException("Error instantiating VP9 extension", e);
            }
            try {
                cls = Class.forName("com.google.android.exoplayer2.ext.av1.Libgav1VideoRenderer");
                arrayList.add(size, (Renderer) cls.getConstructor(new Class[]{Long.TYPE, Handler.class, VideoRendererEventListener.class, Integer.TYPE}).newInstance(new Object[]{Long.valueOf(5000), handler, listener, Integer.valueOf(50)}));
                Log.i("DefaultRenderersFactory", "Loaded Libgav1VideoRenderer.");
            } catch (ClassNotFoundException unused2) {
            } catch (Exception e2) {
                throw new RuntimeException("Error instantiating AV1 extension", e2);
            }
        }
        // getCapabilities checks, in order, the vendor surround setting, TV on API 29+, the sticky
        // HDMI plug intent, then falls back to the default.
        AudioCapabilities audioCapabilities = AudioCapabilities.getCapabilities(this.context);
        // Float output and offload are both disabled for this sink; build() adds the default
        // audio processor chain.
        DefaultAudioSink defaultAudioSink = new DefaultAudioSink.Builder().setAudioCapabilities(audioCapabilities).setEnableFloatOutput(false).setOffloadMode(0).build();
        Context context2 = this.context;
        int i2 = this.extensionRendererMode;
        boolean z2 = this.enableDecoderFallback;
        // This sink is shared with the Opus, FLAC and FFmpeg renderers built below.
        arrayList.add(new MediaCodecAudioRenderer(context2, this.mediaCodecSelector, z2, handler, listener2, defaultAudioSink));
        // In mode 0 FFmpeg is never added, so ffmpegRendererIndex ends at -1 and every audio
        // renderer gets wrapped.
        if (i2 != 0) {
            // Same insertion rule as for video, counted over the whole list so far; in mode 1 with
            // only the two MediaCodec renderers present, audio extensions start at index 2.
            int size2 = arrayList.size();
            if (i2 == 2) {
                size2--;
            }
            try {
                arrayList.add(size2, ((Renderer) Class.forName("com.google.android.exoplayer2.decoder.midi.MidiRenderer").getConstructor(new Class[0]).newInstance(new Object[0])));
                size2++;
                Log.i("DefaultRenderersFactory", "Loaded MidiRenderer.");
            } catch (ClassNotFoundException unused3) {
            } catch (Exception e3) {
                throw new RuntimeException("Error instantiating MIDI extension", e3);
            }
            try {
                cls2 = Class.forName("com.google.android.exoplayer2.ext.opus.LibopusAudioRenderer");
                arrayList.add(size2, (Renderer) cls2.getConstructor(new Class[]{Handler.class, AudioRendererEventListener.class, AudioSink.class}).newInstance(new Object[]{handler, listener2, defaultAudioSink}));
                size2++;
                Log.i("DefaultRenderersFactory", "Loaded LibopusAudioRenderer.");
            } catch (ClassNotFoundException unused4) {
            } catch (Exception e4) {
                throw new RuntimeException("Error instantiating Opus extension", e4);
            }
            try {
                cls2 = Class.forName("com.google.android.exoplayer2.ext.flac.LibflacAudioRenderer");
                arrayList.add(size2, (Renderer) cls2.getConstructor(new Class[]{Handler.class, AudioRendererEventListener.class, AudioSink.class}).newInstance(new Object[]{handler, listener2, defaultAudioSink}));
                size2++;
                Log.i("DefaultRenderersFactory", "Loaded LibflacAudioRenderer.");
            } catch (ClassNotFoundException unused5) {
            } catch (Exception e5) {
                throw new RuntimeException("Error instantiating FLAC extension", e5);
            }
            // FFmpeg is referenced directly rather than by name, so there is no not-found branch:
            // any failure to build it ends createRenderers with a RuntimeException.
            try {
                arrayList.add(size2, ((Renderer) FfmpegAudioRenderer.class.getConstructor(new Class[]{Handler.class, AudioRendererEventListener.class, AudioSink.class}).newInstance(new Object[]{handler, listener2, defaultAudioSink})));
                Log.i("DefaultRenderersFactory", "Loaded FfmpegAudioRenderer.");
            } catch (Exception e6) {
                throw new RuntimeException("Error instantiating FFmpeg extension", e6);
            }
        }
        // The text and metadata renderers always come last, after video and audio.
        arrayList.add(new TextRenderer(listener3, handler.getLooper()));
        arrayList.add(new MetadataRenderer(listener4, handler.getLooper()));
        Renderer[] renderers = (Renderer[]) arrayList.toArray(new Renderer[0]);
        Intrinsics.checkNotNullExpressionValue(renderers, "super.createRenderers(ev\u2026, metadataRendererOutput)");

        // Linear scan for the first FfmpegAudioRenderer; running off the end stores -1.
        int length = renderers.length;
        int ffmpegIndex = 0;
        while (true) {
            if (ffmpegIndex >= length) {
                ffmpegIndex = -1;
                break;
            }
            if (renderers[ffmpegIndex] instanceof FfmpegAudioRenderer) {
                break;
            }
            ffmpegIndex++;
        }
        this.ffmpegRendererIndex = ffmpegIndex;

        // Collect the indices of all audio renderers (track type 1).
        IntProgression indices = new IntRange(0, renderers.length - 1);
        ArrayList audioIndices = new ArrayList();
        Iterator iterator = indices.iterator();
        while (iterator.hasNext()) {
            Object item = ((IntIterator) iterator).next();
            if (renderers[((Number) item).intValue()].getTrackType() == 1) {
                audioIndices.add(item);
            }
        }
        // Example: with no optional extensions the array is video, audio, FFmpeg, text, metadata,
        // so ffmpegRendererIndex is 2 and this list is [1, 2].
        this.audioRendererIndices = audioIndices;

        // Every audio renderer except FFmpeg gets wrapped so it can be switched off.
        ArrayList wrappedIndices = new ArrayList();
        // In that example, excluding FFmpeg leaves [1], so only the MediaCodec audio renderer is
        // wrapped.
        for (Object item : audioIndices) {
            if (((Number) item).intValue() != this.ffmpegRendererIndex) {
                wrappedIndices.add(item);
            }
        }
        for (Number number : (ArrayList<Number>) wrappedIndices) {
            int index = number.intValue();
            Renderer renderer = renderers[index];
            Intrinsics.checkNotNullExpressionValue(renderer, "renderers[index]");
            // The wrapper captures the original renderer's capabilities at construction. The
            // ForwardingRenderer then replaces the array slot in place, so the stored indices stay
            // valid.
            RendererCapabilitiesWrapper rendererCapabilitiesWrapper = new RendererCapabilitiesWrapper(renderer, this);
            renderers[index] = new ForwardingRenderer(renderer, rendererCapabilitiesWrapper);
        }
        return renderers;
    }
}
