/*
 * Orders MediaCodecInfo entries by comparing the CodecSelector.isSoftwareCodec results from the
 * shared INSTANCE, so entries giving false sort before those giving true, and a null result sorts
 * before either.
 */
package app.media.codec;

import android.media.MediaCodecInfo;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class DefaultCodecComparator<T> implements Comparator {
    @Override
    public int compare(Object a, Object b) {
            MediaCodecInfo it = (MediaCodecInfo)a;
            CodecSelector selector = CodecSelector.INSTANCE;
            Boolean first = CodecSelector.isSoftwareCodec(selector, it);
            it = (MediaCodecInfo)b;
        return ComparisonsKt.compareValues(first, CodecSelector.isSoftwareCodec(selector, it));
    }
}
