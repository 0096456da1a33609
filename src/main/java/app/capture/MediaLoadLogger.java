package app.capture;

import app.sequence.n_2;

import android.net.Uri;
import android.util.Log;

import b5.m_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import k4.k_2;

import o1.x_2;

import app.audio.LoadEventInfo;
import app.audio.MediaLoadData;
import app.audio.MediaSource;
import app.audio.MediaSourceEventListener;

import u4.Intrinsics;

/**
 * Logs each media load event as one line under TAG and counts failed attempts per request id.
 */
public final class MediaLoadLogger implements MediaSourceEventListener {
    public static final String TAG = "RpMediaLoad";
    /**
     * An entry is created on the first error that is not canceled and is removed on completion, on
     * cancellation, or on an error with wasCanceled.
     */
    public final LinkedHashMap<Long, Integer> attempts = new LinkedHashMap<>();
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
        // Finished requests drop their counter so the map holds only requests that are still being
        // retried.
        this.attempts.remove(Long.valueOf(loadEventInfo.a));
    }

    @Override
    public final void onLoadCanceled(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Intrinsics.checkNotNullParameter(loadEventInfo, "loadEventInfo");
        Intrinsics.checkNotNullParameter(mediaLoadData, "mediaLoadData");
        logEvent("cancel", loadEventInfo, mediaLoadData, null, false);
        this.attempts.remove(Long.valueOf(loadEventInfo.a));
    }

    @Override
    public final void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        Intrinsics.checkNotNullParameter(loadEventInfo, "loadEventInfo");
        Intrinsics.checkNotNullParameter(mediaLoadData, "mediaLoadData");
        Intrinsics.checkNotNullParameter(error, "error");
        logEvent("error", loadEventInfo, mediaLoadData, error, wasCanceled);
        LinkedHashMap<Long, Integer> linkedHashMap = this.attempts;
        Long longValue = Long.valueOf(loadEventInfo.a);
        // A canceled error ends the request, so its counter is removed rather than raised.
        if (wasCanceled) {
            linkedHashMap.remove(longValue);
            return;
        }
        // The count rises only after logging, so the first failure logs attempt=1 and the retry
        // that follows starts with attempt=2.
        Integer num = linkedHashMap.get(longValue);
        linkedHashMap.put(longValue, Integer.valueOf((num != null ? num.intValue() : 0) + 1));
    }

    @Override
    public final void Z(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
    }

    @Override
    public final void a0(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
    }

    public final void logEvent(String event, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        String str;
        String kindName;
        // Any code not listed, including 0, logs as "other".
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
        a5.f causeSequence = error == null ? a5.c_2.a : new a5.e_2<>(new a5.i_2(error), CauseLookup.instance);
        a5.d_2 httpErrors = new a5.d_2<>(causeSequence);
        a5.d_2$a iterator = new a5.d_2$a(httpErrors);
        x_2 httpError = (x_2) (!iterator.hasNext() ? null : iterator.next());
        Iterable headerEntries = loadEventInfo.responseHeaders.entrySet();
        ArrayList matchingHeaders = new ArrayList<>();
        for (Object element : headerEntries) {
            Map.Entry entry = (Map.Entry) element;
            // Only these headers are kept, with names matched case-insensitively, so others such
            // as Set-Cookie never reach the log.
            boolean z = b.a_2.o0(new String[]{"content-type", "content-length", "content-range", "cache-control", "age", "etag", "last-modified"}).contains(((String) entry.getKey()).toLowerCase(Locale.ROOT));
            if (z) {
                matchingHeaders.add(element);
            }
        }
        // Line breaks in header values become spaces so each event stays on a single log line.
        String joinedHeaders = b5.i_2.f1(b5.i_2.f1(k_2.h1(matchingHeaders, ";", null, null, HeaderEntryFormatter.instance, 30), '\n', ' '), '\r', ' ');
        StringBuilder append = new StringBuilder().append("session=").append(this.session).append(" request=").append(loadEventInfo.a).append(" event=").append(event).append(" kind=").append(kind).append(" attempt=");
        Integer num = this.attempts.get(Long.valueOf(loadEventInfo.a));
        // Failures so far plus one: with no recorded failures this logs attempt=1.
        StringBuilder sbAppend = append.append((num != null ? num.intValue() : 0) + 1).append(" url=");
        Uri uri = loadEventInfo.dataSpec.uri;
        Intrinsics.checkNotNullExpressionValue(uri, "info.dataSpec.uri");
        StringBuilder sbAppend2 = sbAppend.append(redactUri(uri)).append(" resolved=");
        Uri resolvedUri = loadEventInfo.uri;
        Intrinsics.checkNotNullExpressionValue(resolvedUri, "info.uri");
        StringBuilder sbAppend3 = sbAppend2.append(redactUri(resolvedUri)).append(" offset=").append(loadEventInfo.dataSpec.f).append(" length=").append(loadEventInfo.dataSpec.g).append(" elapsedMs=").append(loadEventInfo.e).append(" bytes=").append(loadEventInfo.f).append(" mediaStartMs=").append(mediaLoadData.f).append(" mediaEndMs=").append(mediaLoadData.g).append(" headers=[").append(joinedHeaders).append(']');
        if (error != null) {
            a5.e_2 causeChain = new a5.e_2<>(new a5.i_2(error), CauseChainLookup.instance);
            // httpStatus reads "unknown" when no cause carries a status, and causes joins simple
            // class names with "->", starting at the error itself.
            str = new StringBuilder().append(" httpStatus=").append(httpError != null ? (Object) Integer.valueOf(httpError.g) : "unknown").append(" canceled=").append(wasCanceled).append(" causes=").append(a5.l_2.M((Object) causeChain instanceof a5.b_2 ? ((a5.b_2) (Object) causeChain).take() : new n_2<>(causeChain), "->", ExceptionSimpleName.instance, 30)).toString();
        } else {
            str = "";
        }
        String value = sbAppend3.append(str).toString();
        // Events with an error log at warning level and all others at info.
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
            // Only the text after the last '@' is kept, so "u@h:80" becomes "h:80"; an authority
            // without '@' stays whole.
            strSubstringAfterLast = m_2.E1(encodedAuthority, '@', encodedAuthority);
        } else {
            strSubstringAfterLast = null;
        }
        // Scheme, host and path remain, so requests stay identifiable without their query values.
        String redacted = builderBuildUpon.encodedAuthority(strSubstringAfterLast).clearQuery().fragment(null).build().toString();
        Intrinsics.checkNotNullExpressionValue(redacted, "uri.buildUpon()\n        \u2026(null).build().toString()");
        return b5.i_2.f1(b5.i_2.f1(redacted, '\n', ' '), '\r', ' ');
    }
}
