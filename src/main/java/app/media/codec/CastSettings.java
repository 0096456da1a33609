/*
 * Reads four casting options (mirror codec, bitrate, height and frame rate) from the private
 * "casting" SharedPreferences file and checks each stored value against a fixed list of allowed
 * values. Any value not in its list, such as one written by an older build or by hand, is replaced
 * by a default: "h264", "auto", 1080 and 30. Every getter gets the preferences object through
 * getPreferences, so all four share one file and key names.
 */
package app.media.codec;

public final class CastSettings {

    /**
     * Heights in pixels that a stored mirrorHeight may hold; anything else, for example 480, makes
     * getMirrorHeight return 1080.
     */
    public static final java.util.List<java.lang.Integer> allowedHeights = kotlin.collections.CollectionsKt.listOf(new java.lang.Integer[] { 720, 1080 });

    public static final java.util.List<java.lang.Integer> allowedFps = kotlin.collections.CollectionsKt.listOf(new java.lang.Integer[] { 30, 60 });

    /**
     * Bitrate is kept as a named level rather than a number, so only these four strings pass
     * getMirrorBitrate.
     */
    public static final java.util.List<java.lang.String> allowedBitrates = kotlin.collections.CollectionsKt.listOf(new java.lang.String[] { "auto", "high", "medium", "low" });

    public static final java.util.List<java.lang.String> allowedCodecs = kotlin.collections.CollectionsKt.listOf(new java.lang.String[] { "h264", "auto" });

    public static final java.lang.String getMirrorCodec(android.content.Context context) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        // getString returns "h264" only when the key is absent; a stored value outside
        // allowedCodecs, for example "vp8", becomes null here and "h264" below.
        java.lang.String value = app.media.codec.CastSettings.getPreferences(context).getString("mirrorCodec", "h264");
        java.lang.String primitive;
        if (app.media.codec.CastSettings.allowedCodecs.contains(value)) {
            primitive = value;
        } else {
            primitive = null;
        }
        java.lang.String stringResult = primitive;
        java.lang.CharSequence mirrorCodec = stringResult;

        // The null case covers both a value not in the list and a stored null, so the method never
        // returns null.
        if (stringResult == null) {
            mirrorCodec = "h264";
        }
        return (java.lang.String) mirrorCodec;
    }

    public static final java.lang.String getMirrorBitrate(android.content.Context context) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        // Same check as getMirrorCodec: a stored "ultra" is not in allowedBitrates, so the result
        // is "auto".
        java.lang.String value = app.media.codec.CastSettings.getPreferences(context).getString("mirrorBitrate", "auto");
        java.lang.String primitive;
        if (app.media.codec.CastSettings.allowedBitrates.contains(value)) {
            primitive = value;
        } else {
            primitive = null;
        }
        java.lang.String stringResult = primitive;
        java.lang.CharSequence mirrorBitrate = stringResult;

        if (stringResult == null) {
            mirrorBitrate = "auto";
        }
        return (java.lang.String) mirrorBitrate;
    }

    public static final int getMirrorHeight(android.content.Context context) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        // getInt throws ClassCastException if "mirrorHeight" was stored as a different type, so
        // this method does not protect against that case.
        java.lang.Integer value = app.media.codec.CastSettings.getPreferences(context).getInt("mirrorHeight", 1080);
        java.lang.Integer checkedValue;
        // The boxed value is matched with equals, so 720 or 1080 match whatever Integer instance
        // getInt produced.
        if (app.media.codec.CastSettings.allowedHeights.contains(value)) {
            checkedValue = value;
        } else {
            checkedValue = null;
        }
        java.lang.Integer integerResult = checkedValue;
        java.lang.Integer mirrorHeight = integerResult;

        if (integerResult == null) {
            mirrorHeight = 1080;
        }
        return mirrorHeight.intValue();
    }

    public static final int getMirrorFps(android.content.Context context) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        // A stored 45 is not in allowedFps, so it falls back to 30; only 30 and 60 are returned.
        java.lang.Integer value = app.media.codec.CastSettings.getPreferences(context).getInt("mirrorFps", 30);
        java.lang.Integer checkedValue;
        if (app.media.codec.CastSettings.allowedFps.contains(value)) {
            checkedValue = value;
        } else {
            checkedValue = null;
        }
        java.lang.Integer integerResult = checkedValue;
        java.lang.Integer mirrorFps = integerResult;

        if (integerResult == null) {
            mirrorFps = 30;
        }
        return mirrorFps.intValue();
    }

    public static final android.content.SharedPreferences getPreferences(android.content.Context context) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        // MODE_PRIVATE keeps the "casting" file readable only by this app.
        android.content.SharedPreferences prefs = context.getSharedPreferences("casting", android.content.Context.MODE_PRIVATE);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(prefs, "context.getSharedPrefere\u2026g\", Context.MODE_PRIVATE)");
        return prefs;
    }
}
