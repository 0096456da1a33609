/*
 * Orders MediaCodecInfo entries by the Boolean from CodecSelector.isSoftwareCodec using the
 * selector passed in, so entries giving false sort before those giving true;
 * DefaultCodecComparator does the same with CodecSelector.INSTANCE.
 */
package app.media.codec;

import android.media.MediaCodecInfo;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class PreferredCodecComparator<T>  implements Comparator {
    public final CodecSelector codecChecker;

    @Override
    public int compare(Object a, Object b) {
        MediaCodecInfo it = (MediaCodecInfo)a;
        Boolean aa = CodecSelector.isSoftwareCodec(this.codecChecker, it);
        it = (MediaCodecInfo)b;
        return ComparisonsKt.compareValues(aa, CodecSelector.isSoftwareCodec(this.codecChecker, it));
    }

    public PreferredCodecComparator(CodecSelector codecChecker) {
        super();
        this.codecChecker = codecChecker;
    }
}
