/*
 * Maps 36 lowercase file extensions to MIME types in a LinkedHashMap that keeps the table order,
 * and collects the distinct types into knownTypes. resolveMimeType reads both: an extension is
 * looked up in the map, and without one, the declared type passes only if it is a known type.
 */
package app.pairing;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

public final class MimeTypes {
    public static final LinkedHashMap byExtension;
    public static final Set<String> knownTypes;

    static {
        kotlin.Pair[] feature_pairs = {new kotlin.Pair("mp4", "video/mp4"), new kotlin.Pair("m4v", "video/mp4"), new kotlin.Pair("mkv", "video/x-matroska"), new kotlin.Pair("mov", "video/quicktime"), new kotlin.Pair("avi", "video/x-msvideo"), new kotlin.Pair("webm", "video/webm"), new kotlin.Pair("wmv", "video/x-ms-wmv"), new kotlin.Pair("mpg", "video/mpeg"), new kotlin.Pair("mpeg", "video/mpeg"), new kotlin.Pair("ts", "video/mp2t"), new kotlin.Pair("m2ts", "video/mp2t"), new kotlin.Pair("mts", "video/mp2t"), new kotlin.Pair("flv", "video/x-flv"), new kotlin.Pair("3gp", "video/3gpp"), new kotlin.Pair("mp3", "audio/mpeg"), new kotlin.Pair("mp2", "audio/mpeg"), new kotlin.Pair("m4a", "audio/mp4"), new kotlin.Pair("aac", "audio/aac"), new kotlin.Pair("wav", "audio/wav"), new kotlin.Pair("flac", "audio/flac"), new kotlin.Pair("ogg", "audio/ogg"), new kotlin.Pair("opus", "audio/ogg"), new kotlin.Pair("wma", "audio/x-ms-wma"), new kotlin.Pair("amr", "audio/amr"), new kotlin.Pair("ac3", "audio/ac3"), new kotlin.Pair("eac3", "audio/eac3"), new kotlin.Pair("jpg", "image/jpeg"), new kotlin.Pair("jpeg", "image/jpeg"), new kotlin.Pair("png", "image/png"), new kotlin.Pair("gif", "image/gif"), new kotlin.Pair("webp", "image/webp"), new kotlin.Pair("bmp", "image/bmp"), new kotlin.Pair("tif", "image/tiff"), new kotlin.Pair("tiff", "image/tiff"), new kotlin.Pair("heic", "image/heic"), new kotlin.Pair("avif", "image/avif")};
        LinkedHashMap map = new LinkedHashMap(kotlin.collections.MapsKt.mapCapacity(36));
        // The bound must equal the array length, or pairs past the bound are silently left out.
        for (int i2 = 0; i2 < 36; i2++) {
            kotlin.Pair feature_pair = feature_pairs[i2];
            map.put(feature_pair.getFirst(), feature_pair.getSecond());
        }
        byExtension = map;
        // Duplicates collapse: mp4 and m4v both give one "video/mp4" entry.
        knownTypes = kotlin.collections.CollectionsKt.toSet(byExtension.values());
    }

    // The file name's extension decides; the declared type is only used when there is no extension.
    public static String resolveMimeType(String fileName, String declaredMime) {
        // No dot gives "". "Clip.MKV" gives "mkv", then "video/x-matroska". "a.zip" returns null
        // whatever type was declared.
        String ext = kotlin.text.StringsKt.substringAfterLast(fileName, '.', "");
        Locale ROOT = Locale.ROOT;
        String lower = ext.toLowerCase(ROOT);
        if (lower.length() > 0) {
            return (String) byExtension.get(lower);
        }
        // "photo" with "image/png" returns "image/png"; with "application/pdf" or null it returns
        // null.
        if (declaredMime == null || !knownTypes.contains(declaredMime)) {
            return null;
        }
        return declaredMime;
    }
}
