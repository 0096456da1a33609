package app.pairing;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Maps lower-case file extensions to MIME types for video, audio and images. knownTypes holds the
 * distinct types.
 */
public final class MimeTypes {
    public static final LinkedHashMap byExtension;
    public static final Set<String> knownTypes;

    static {
        j4.a_2[] feature_pairs = {new j4.a_2("mp4", "video/mp4"), new j4.a_2("m4v", "video/mp4"), new j4.a_2("mkv", "video/x-matroska"), new j4.a_2("mov", "video/quicktime"), new j4.a_2("avi", "video/x-msvideo"), new j4.a_2("webm", "video/webm"), new j4.a_2("wmv", "video/x-ms-wmv"), new j4.a_2("mpg", "video/mpeg"), new j4.a_2("mpeg", "video/mpeg"), new j4.a_2("ts", "video/mp2t"), new j4.a_2("m2ts", "video/mp2t"), new j4.a_2("mts", "video/mp2t"), new j4.a_2("flv", "video/x-flv"), new j4.a_2("3gp", "video/3gpp"), new j4.a_2("mp3", "audio/mpeg"), new j4.a_2("mp2", "audio/mpeg"), new j4.a_2("m4a", "audio/mp4"), new j4.a_2("aac", "audio/aac"), new j4.a_2("wav", "audio/wav"), new j4.a_2("flac", "audio/flac"), new j4.a_2("ogg", "audio/ogg"), new j4.a_2("opus", "audio/ogg"), new j4.a_2("wma", "audio/x-ms-wma"), new j4.a_2("amr", "audio/amr"), new j4.a_2("ac3", "audio/ac3"), new j4.a_2("eac3", "audio/eac3"), new j4.a_2("jpg", "image/jpeg"), new j4.a_2("jpeg", "image/jpeg"), new j4.a_2("png", "image/png"), new j4.a_2("gif", "image/gif"), new j4.a_2("webp", "image/webp"), new j4.a_2("bmp", "image/bmp"), new j4.a_2("tif", "image/tiff"), new j4.a_2("tiff", "image/tiff"), new j4.a_2("heic", "image/heic"), new j4.a_2("avif", "image/avif")};
        // Both 36s must equal the length of feature_pairs; adding a pair means updating them.
        LinkedHashMap map = new LinkedHashMap(b.a_2.r0(36));
        for (int i2 = 0; i2 < 36; i2++) {
            j4.a_2 feature_pair = feature_pairs[i2];
            // Several extensions share a type, e.g. mp4 and m4v both map to video/mp4. A repeated
            // extension would overwrite the earlier entry.
            map.put(feature_pair.b, feature_pair.e);
        }
        byExtension = map;
        knownTypes = k4.k_2.q1(byExtension.values());
    }

    // The file name's extension decides; the declared type is only used when there is no extension.
    public static String resolveMimeType(String fileName, String declaredMime) {
        String ext = b5.m_2.E1(fileName, '.', "");
        Locale ROOT = Locale.ROOT;
        String lower = ext.toLowerCase(ROOT);
        // Any non-empty extension decides alone. An unlisted one returns null even when the
        // declared type is known, so "notes.txt" with "image/png" gives null.
        if (lower.length() > 0) {
            return (String) byExtension.get(lower);
        }
        // A declared type is accepted only if it is one of the listed values.
        if (declaredMime == null || !knownTypes.contains(declaredMime)) {
            return null;
        }
        return declaredMime;
    }
}
