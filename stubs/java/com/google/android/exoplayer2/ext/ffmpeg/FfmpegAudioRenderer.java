/*
 * STAND-IN for ExoPlayer's FFmpeg extension (com.google.android.exoplayer2:extension-ffmpeg), which is
 * not served by any repository: it must be built locally with the NDK. Only the members the app calls
 * are here: the (Handler, AudioRendererEventListener, AudioSink) constructor, and the Renderer it is.
 * As FfmpegLibrary is never available, it reports every format as unsupported (as the real renderer
 * does without its native library), so it is never selected.
 */
package com.google.android.exoplayer2.ext.ffmpeg;

import android.os.Handler;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.AudioSink;

/** Decodes audio with FFmpeg: in this stand-in, an audio renderer that supports no format. */
public final class FfmpegAudioRenderer extends BaseRenderer {

    public FfmpegAudioRenderer(Handler eventHandler, AudioRendererEventListener eventListener, AudioSink audioSink) {
        super(C.TRACK_TYPE_AUDIO);
    }

    @Override
    public String getName() {
        return "FfmpegAudioRenderer";
    }

    @Override
    public int supportsFormat(Format format) {
        return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {}

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isEnded() {
        return true;
    }
}
