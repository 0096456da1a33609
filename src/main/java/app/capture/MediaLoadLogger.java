/*
 * Logs one line per ExoPlayer media load event under the RpMediaLoad tag, labelled with a session
 * string given at construction. The start, complete, cancel and error callbacks all pass through
 * logEvent. logEvent reads the data type, the first HTTP status in the error's cause chain, a
 * fixed set of response headers and redacted URIs. The attempts map is the only shared state: a
 * non-canceled error raises a task's count after logging, completion and cancellation remove it
 * after logging, and each line reports that count plus one as the attempt. Lines with an error are
 * logged at warning level, the rest at info.
 */
package app.capture;

import app.sequence.GeneratorSequence;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.upstream.HttpDataSource.InvalidResponseCodeException;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

public final class MediaLoadLogger implements MediaSourceEventListener {
    public static final String TAG = "RpMediaLoad";
    /**
     * Keyed by loadTaskId; the value counts that task's errors that were not canceled, and a task
     * with no entry has had none.
     */
    public final LinkedHashMap<Long, Integer> attempts = new LinkedHashMap<>();
    /**
     * Printed first on every line so lines from one playback can be grouped.
     */
    public final String session;

    public MediaLoadLogger(String session) {
        Intrinsics.checkNotNullParameter(session, "session");
        this.session = session;
    }

    @Override
    public final void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Intrinsics.checkNotNullParameter(loadEventInfo, "loadEventInfo");
        Intrinsics.checkNotNullParameter(mediaLoadData, "mediaLoadData");
        logEvent("start", loadEventInfo, mediaLoadData, null, false);
    }

    @Override
    public final void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Intrinsics.checkNotNullParameter(loadEventInfo, "loadEventInfo");
        Intrinsics.checkNotNullParameter(mediaLoadData, "mediaLoadData");
        logEvent("complete", loadEventInfo, mediaLoadData, null, false);
        // Removed after logging so the completion line still shows the final attempt number.
        this.attempts.remove(Long.valueOf(loadEventInfo.loadTaskId));
    }

    @Override
    public final void onLoadCanceled(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Intrinsics.checkNotNullParameter(loadEventInfo, "loadEventInfo");
        Intrinsics.checkNotNullParameter(mediaLoadData, "mediaLoadData");
        logEvent("cancel", loadEventInfo, mediaLoadData, null, false);
        this.attempts.remove(Long.valueOf(loadEventInfo.loadTaskId));
    }

    @Override
    public final void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        Intrinsics.checkNotNullParameter(loadEventInfo, "loadEventInfo");
        Intrinsics.checkNotNullParameter(mediaLoadData, "mediaLoadData");
        Intrinsics.checkNotNullParameter(error, "error");
        // Logged before the count changes, so the first error line reads attempt=1.
        logEvent("error", loadEventInfo, mediaLoadData, error, wasCanceled);
        LinkedHashMap<Long, Integer> linkedHashMap = this.attempts;
        Long longValue = Long.valueOf(loadEventInfo.loadTaskId);
        // A canceled error ends the task, so its count is dropped instead of raised.
        if (wasCanceled) {
            linkedHashMap.remove(longValue);
            return;
        }
        Integer num = linkedHashMap.get(longValue);
        // A missing count starts at 0: the first error stores 1, the second stores 2, and a later
        // event for the same task then reports attempt=3.
        linkedHashMap.put(longValue, Integer.valueOf((num != null ? num.intValue() : 0) + 1));
    }

    @Override
    public final void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
    }

    @Override
    public final void onDownstreamFormatChanged(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
    }

    public final void logEvent(String event, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        String str;
        String kindName;
        // Data types 1 to 4 get names; any other value, including 0, logs as other.
        int i = mediaLoadData.dataType;
        switch (i) {
            case 1:
                kindName = "segment";
                break;
            case 2:
                kindName = "initialization";
                break;
            case 3:
                kindName = "drm";
                break;
            case 4:
                kindName = "playlist";
                break;
            default:
                kindName = "other";
                break;
        }
        String kind = kindName;
        // First cause in the error's chain that carries an HTTP status.
        Sequence causeSequence = error == null ? SequencesKt.emptySequence() : new GeneratorSequence<Throwable>(() -> error, CauseLookup.instance);
        Sequence httpErrors = SequencesKt.filter(causeSequence, HttpErrorFilter.instance);
        // The first InvalidResponseCodeException in the chain, or null when there is no error or
        // no such cause, which later prints as unknown.
        InvalidResponseCodeException httpError = (InvalidResponseCodeException) SequencesKt.firstOrNull(httpErrors);
        Iterable headerEntries = loadEventInfo.responseHeaders.entrySet();
        ArrayList matchingHeaders = new ArrayList<>();
        for (Object element : headerEntries) {
            Map.Entry entry = (Map.Entry) element;
            // Only these seven headers are kept, matched case-insensitively by lower-casing the
            // name in Locale.ROOT; all others, cookies and authorization included, never reach the
            // log.
            boolean z = SetsKt.setOf(new String[]{"content-type", "content-length", "content-range", "cache-control", "age", "etag", "last-modified"}).contains(((String) entry.getKey()).toLowerCase(Locale.ROOT));
            if (z) {
                matchingHeaders.add(element);
            }
        }
        // The kept headers are joined with ";" as key=values, and CR and LF become spaces so a
        // header value cannot split the log line, e.g. content-type=video/mp4;content-length=1024.
        String joinedHeaders = StringsKt.replace(StringsKt.replace(CollectionsKt.joinToString(matchingHeaders, ";", "", "", -1, "...", HeaderEntryFormatter.instance), '\n', ' ', false), '\r', ' ', false);
        StringBuilder append = new StringBuilder().append("session=").append(this.session).append(" request=").append(loadEventInfo.loadTaskId).append(" event=").append(event).append(" kind=").append(kind).append(" attempt=");
        Integer num = this.attempts.get(Long.valueOf(loadEventInfo.loadTaskId));
        // With no recorded errors for this task the attempt is 1.
        StringBuilder sbAppend = append.append((num != null ? num.intValue() : 0) + 1).append(" url=");
        Uri uri = loadEventInfo.dataSpec.uri;
        Intrinsics.checkNotNullExpressionValue(uri, "info.dataSpec.uri");
        // url is the requested DataSpec URI and resolved is the URI the data was read from; both
        // go through redactUri.
        StringBuilder sbAppend2 = sbAppend.append(redactUri(uri)).append(" resolved=");
        Uri resolvedUri = loadEventInfo.uri;
        Intrinsics.checkNotNullExpressionValue(resolvedUri, "info.uri");
        StringBuilder sbAppend3 = sbAppend2.append(redactUri(resolvedUri)).append(" offset=").append(loadEventInfo.dataSpec.position).append(" length=").append(loadEventInfo.dataSpec.length).append(" elapsedMs=").append(loadEventInfo.loadDurationMs).append(" bytes=").append(loadEventInfo.bytesLoaded).append(" mediaStartMs=").append(mediaLoadData.mediaStartTimeMs).append(" mediaEndMs=").append(mediaLoadData.mediaEndTimeMs).append(" headers=[").append(joinedHeaders).append(']');
        if (error != null) {
            Sequence causeChain = new GeneratorSequence<Throwable>(() -> error, CauseChainLookup.instance);
            // httpStatus reads "unknown" when no cause carries a status, and causes joins simple
            // class names with "->", starting at the error itself. The whole chain is joined: the
            // take(n) before the join had lost its count.
            str = new StringBuilder().append(" httpStatus=").append(httpError != null ? (Object) Integer.valueOf(httpError.responseCode) : "unknown").append(" canceled=").append(wasCanceled).append(" causes=").append(SequencesKt.joinToString(causeChain, "->", "", "", -1, "...", ExceptionSimpleName.instance)).toString();
        } else {
            str = "";
        }
        String value = sbAppend3.append(str).toString();
        if (error != null) {
            Log.w(TAG, value);
        } else {
            Log.i(TAG, value);
        }
    }

    // Drops user info, query and fragment, and flattens line breaks.
    public static String redactUri(Uri uri) {
        String strSubstringAfterLast;
        Uri.Builder builderBuildUpon = uri.buildUpon();
        String encodedAuthority = uri.getEncodedAuthority();
        if (encodedAuthority != null) {
            // Keeps the text after the last @, so user:pw@host becomes host; an authority without
            // @ is kept whole, and a null authority stays null.
            strSubstringAfterLast = StringsKt.substringAfterLast(encodedAuthority, '@', encodedAuthority);
        } else {
            strSubstringAfterLast = null;
        }
        String redacted = builderBuildUpon.encodedAuthority(strSubstringAfterLast).clearQuery().fragment(null).build().toString();
        Intrinsics.checkNotNullExpressionValue(redacted, "uri.buildUpon()\n        \u2026(null).build().toString()");
        // Line breaks become spaces so the URI cannot break the log line.
        return StringsKt.replace(StringsKt.replace(redacted, '\n', ' ', false), '\r', ' ', false);
    }
}
