/*
 * Turns media dates into display labels and reads them from MediaStore. formatCapturedDate takes
 * text with an optional "media-date:" prefix whose date part is yyyy-MM-dd, yyyy:MM:dd or
 * yyyyMMdd. It checks that this is a real calendar date and returns a localized string resource,
 * or an empty string when no date can be made. queryDateTaken produces the yyyy-MM-dd form that
 * the dashed pattern accepts, after resolveMediaUri has turned a document-provider URI into a
 * MediaStore row URI.
 */
package app.capture;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.selvivia.src.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.Result;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;
import kotlin.text.StringsKt;

public final class MediaDates {
    public static final MediaDates instance = new MediaDates();

    public static String formatCapturedDate(Context context, String details) {
        Intrinsics.checkNotNullParameter(details, "details");
        // The prefix only chooses the string resource at the end: media_dated when it is present,
        // captured_on otherwise.
        boolean startsWith = StringsKt.startsWith(details, "media-date:", false);
        String withoutPrefix = StringsKt.removePrefix(details, "media-date:");
        // Keeps only the text before the first middle-dot separator, or all of it when there is
        // none, so "media-date:2021-03-04" followed by the separator and more text leaves
        // "2021-03-04".
        String substringBefore = StringsKt.substringBefore(withoutPrefix, "  \u00b7  ", withoutPrefix);
        Locale locale = context.getResources().getConfiguration().locale;
        Intrinsics.checkNotNullExpressionValue(locale, "context.resources.configuration.locale");
        // Both patterns must match the whole trimmed text and allow a trailing time part after T
        // or whitespace, so "2021:03:04 10:15:00" and "20210304T101500" both give year 2021, month
        // 03, day 04.
        MatchResult match = DatePatterns.dashedDatePattern.matchEntire(StringsKt.trim(substringBefore).toString());
        if (match == null) {
            match = DatePatterns.compactDatePattern.matchEntire(StringsKt.trim(substringBefore).toString());
        }
        GregorianCalendar calendar = null;
        if (match != null) {
            int year = Integer.parseInt(match.getGroupValues().get(1));
            // A year of 0 gives no date, so an all-zero value such as 0000:00:00 yields an empty
            // result.
            if (year != 0) {
                Object parsed;
                try {
                    // UTC with Locale.ROOT keeps the day fixed, and the formatters below reuse
                    // this calendar's zone, so the printed day equals the parsed day on any
                    // device; clear() zeroes the time fields, leaving midnight.
                    GregorianCalendar utcCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.ROOT);
                    parsed = utcCalendar;
                    utcCalendar.clear();
                    utcCalendar.setLenient(false);
                    // Calendar months are zero-based, hence the minus one: "03" becomes 2, which
                    // is March.
                    utcCalendar.set(year, Integer.parseInt(match.getGroupValues().get(2)) - 1,
                            Integer.parseInt(match.getGroupValues().get(3)));
                    // A non-lenient calendar rejects impossible dates only when the time is computed.
                    utcCalendar.getTimeInMillis();
                } catch (Throwable th) {
                    // An impossible date such as 2021-02-30, or month 00 or 13, throws while the
                    // time is computed, leaves calendar null and so produces an empty label.
                    parsed = new Result.Failure(th);
                }
                if (!(parsed instanceof Result.Failure)) {
                    calendar = (GregorianCalendar) parsed;
                }
            }
        }
        String formattedDate;
        if (calendar != null) {
            // Chinese and English get fixed patterns, and English always formats with
            // Locale.ENGLISH, so 2021-03-04 prints as March 4, 2021.
            if (Intrinsics.areEqual(locale.getLanguage(), "zh") || Intrinsics.areEqual(locale.getLanguage(), "en")) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Intrinsics.areEqual(locale.getLanguage(), "zh") ? "yyyy'\u5e74'M'\u6708'd'\u65e5'" : "MMMM d, yyyy", Intrinsics.areEqual(locale.getLanguage(), "zh") ? locale : Locale.ENGLISH);
                simpleDateFormat.setTimeZone(calendar.getTimeZone());
                formattedDate = simpleDateFormat.format(calendar.getTime());
                Intrinsics.checkNotNullExpressionValue(formattedDate, "SimpleDateFormat(pattern\u2026e }.format(calendar.time)");
            } else {
                // All other languages use the locale's long date style, since 1 is
                // DateFormat.LONG.
                DateFormat df = DateFormat.getDateInstance(1, locale);
                df.setTimeZone(calendar.getTimeZone());
                formattedDate = df.format(calendar.getTime());
                Intrinsics.checkNotNullExpressionValue(formattedDate, "getDateInstance(java.tex\u2026e }.format(calendar.time)");
            }
        } else {
            formattedDate = "";
        }
        if (StringsKt.isBlank(formattedDate)) {
            return "";
        }
        // The formatted date fills the resource's format argument.
        String string = context.getString(startsWith ? R.string.media_dated : R.string.captured_on, formattedDate);
        Intrinsics.checkNotNullExpressionValue(string, "context.getString(if (me\u2026ring.captured_on }, date)");
        return string;
    }

    public static String queryDateTaken(Activity activity, Uri uri, String mime) {
        Intrinsics.checkNotNullParameter(mime, "mime");
        // Only image and video MIME types with a content: URI are looked up; anything else returns
        // empty without touching the ContentResolver.
        if (!StringsKt.startsWith(mime, "image/", false) && !StringsKt.startsWith(mime, "video/", false)) {
            return "";
        }
        if (!Intrinsics.areEqual(uri.getScheme(), "content")) {
            return "";
        }
        Uri queryUri = resolveMediaUri(activity, uri);
        if (queryUri == null) {
            return "";
        }
        String date = null;
        try {
            // Projects only the datetaken column, with no selection or sort order, and reads just
            // the first row.
            Cursor cursor = activity.getContentResolver().query(queryUri, new String[]{"datetaken"}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        long taken = cursor.getLong(0);
                        // datetaken is in epoch milliseconds, and zero or negative values count as
                        // unknown; this SimpleDateFormat uses the device's default time zone, so
                        // one moment can print as a different day on devices in other zones.
                        if (taken > 0) {
                            date = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(taken));
                        } else {
                            date = "";
                        }
                    } else {
                        date = "";
                    }
                } catch (Throwable th) {
                    try {
                        throw th;
                    } catch (Throwable th2) {
                        // Closes the cursor, keeping the failure that ended the read.
                        CloseableKt.closeFinally(cursor, th);
                        throw th2;
                    }
                }
                CloseableKt.closeFinally(cursor, null);
            }
        } catch (Exception e2) {
            // Query failures, such as a SecurityException for a URI without read permission,
            // become an empty date.
            return "";
        }
        // date stays null only when the query returned no cursor.
        return date != null ? date : "";
    }

    public static Uri resolveMediaUri(Context context, Uri uri) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (Intrinsics.areEqual(uri.getAuthority(), "media")) {
            return uri;
        }
        Uri uri2 = null;
        // From API 29 the platform maps the URI directly; any exception there is swallowed and the
        // manual parse below is tried.
        if (Build.VERSION.SDK_INT >= 29) {
            Object mediaUriResult;
            try {
                mediaUriResult = MediaStore.getMediaUri(context, uri);
            } catch (Throwable th) {
                mediaUriResult = new Result.Failure(th);
            }
            Uri mediaUri = (Uri) (mediaUriResult instanceof Result.Failure ? null : mediaUriResult);
            if (mediaUri != null) {
                return mediaUri;
            }
        }
        // Only media-documents provider URIs that really are document URIs are parsed further;
        // everything else gives null.
        if (!Intrinsics.areEqual(uri.getAuthority(), "com.android.providers.media.documents") || !DocumentsContract.isDocumentUri(context, uri)) {
            return uri2;
        }
        Object partsResult;
        try {
            String documentId = DocumentsContract.getDocumentId(uri);
            Intrinsics.checkNotNullExpressionValue(documentId, "getDocumentId(uri)");
            partsResult = StringsKt.split(documentId, new String[]{":"}, false, 0);
        } catch (Throwable th2) {
            partsResult = new Result.Failure(th2);
        }
        // Document ids look like "image:<id>" or "video:<id>".
        List<String> parts = (List) (partsResult instanceof Result.Failure ? null : partsResult);
        if (parts == null) {
            return uri2;
        }
        // Anything other than exactly two parts, a non-numeric id or a negative id gives null;
        // "image:42:x" has three parts and fails here.
        if (parts.size() != 2) {
            return uri2;
        }
        Long idValue = StringsKt.toLongOrNull(parts.get(1));
        if (idValue == null) {
            return uri2;
        }
        Long it2 = idValue.longValue() >= 0 ? idValue : null;
        if (it2 == null) {
            return uri2;
        }
        long id = it2.longValue();
        String str = parts.get(0);
        // The type picks the collection, so image:42 becomes the external images URI with /42
        // appended; any type besides image and video, such as audio, gives null.
        if (Intrinsics.areEqual(str, "image")) {
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        }
        if (!Intrinsics.areEqual(str, "video")) {
            return uri2;
        }
        return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
    }
}
