/*
 * Presents several child timelines as one. The children are held by the ErrorCallback subclass
 * this object is cast to. A global window or period index is a child's first-window or
 * first-period offset plus the child's own local index. Each query finds the owning child from
 * those offset arrays, delegates to it and shifts the answer back. Navigation asks the current
 * child first, then steps through the children, in shuffle order or in sequence, skipping empty
 * ones, and handles repeat-all wrapping across the whole sequence. Period uids are pairs of the
 * child's uid and the child's period uid.
 */
package app.async;

import android.util.Pair;

import app.audio.ShuffleOrder;
import app.playback.PlaybackConstants;

// Joins child timelines; window and period indices are offset by each child's first indices.
public abstract class ConcatenatedTimeline extends ProbeServer {
    public static final int INITIAL_INDEX;
    public final boolean isShuffled = false;
    public final ShuffleOrder shuffleOrder;
    /**
     * Counts children, not windows: it is the shuffle order's length, and the methods use it to
     * bound child indices, so the last child in sequence is windowCount - 1.
     */
    public final int windowCount;

    static {
        INITIAL_INDEX = 0;
    }

    public ConcatenatedTimeline(ShuffleOrder shuffleOrder) {
        this.shuffleOrder = shuffleOrder;
        this.windowCount = shuffleOrder.getLength();
    }

    @Override
    public final int getFirstWindowIndex(boolean enabled) {
        if (this.windowCount == 0) {
            return -1;
        }
        boolean useShuffle = this.isShuffled;
        if (useShuffle) {
            enabled = false;
        }
        int firstWindowIndex = enabled ? this.shuffleOrder.getFirstIndex() : 0;
        // The subclass must be an ErrorCallback, which supplies the per-child arrays; any other
        // subclass throws ClassCastException here and in the queries below.
        ErrorCallback errorCallback = (ErrorCallback) this;
        // Empty children own no windows, so the search moves on, giving -1 if every child is
        // empty. Example: children 0 and 1 are empty and child 2 starts at offset 0 with first
        // local window 0, giving 0 + 0 = 0.
        while (errorCallback.timelines[firstWindowIndex].isEmpty()) {
            firstWindowIndex = getNextIndex(firstWindowIndex, enabled);
            if (firstWindowIndex == -1) {
                return -1;
            }
        }
        return errorCallback.firstWindowIndices[firstWindowIndex] + errorCallback.timelines[firstWindowIndex].getFirstWindowIndex(enabled);
    }

    @Override
    public final int getIndexOfPeriod(Object uid) {
        // Only Pair uids, as built by getUidOfPeriod and getPeriod, can match. Example: first maps
        // to child 1, firstPeriodIndices[1] is 4 and the child finds second at 2, so the result is
        // 6.
        if (!(uid instanceof Pair)) {
            return -1;
        }
        Pair pair = (Pair) uid;
        Object first = pair.first;
        Object second = pair.second;
        ErrorCallback concat = (ErrorCallback) this;
        Integer childIndexValue = concat.childIndexByUid.get(first);
        int intValue = childIndexValue != null ? childIndexValue : -1;
        if (intValue == -1) {
            return -1;
        }
        int indexOfPeriod = concat.timelines[intValue].getIndexOfPeriod(second);
        if (indexOfPeriod == -1) {
            return -1;
        }
        return concat.firstPeriodIndices[intValue] + indexOfPeriod;
    }

    @Override
    public final int getLastWindowIndex(boolean enabled) {
        if (this.windowCount == 0) {
            return -1;
        }
        boolean useShuffle = this.isShuffled;
        if (useShuffle) {
            enabled = false;
        }
        int lastWindowIndex = enabled ? this.shuffleOrder.getLastIndex() : this.windowCount - 1;
        ErrorCallback errorCallback = (ErrorCallback) this;
        while (errorCallback.timelines[lastWindowIndex].isEmpty()) {
            // Walks backward: to the shuffle order's previous child, or to the preceding index,
            // ending with -1 before child 0.
            lastWindowIndex = enabled ? this.shuffleOrder.getPreviousIndex(lastWindowIndex) : lastWindowIndex > 0 ? lastWindowIndex - 1 : -1;
            if (lastWindowIndex == -1) {
                return -1;
            }
        }
        return errorCallback.firstWindowIndices[lastWindowIndex] + errorCallback.timelines[lastWindowIndex].getLastWindowIndex(enabled);
    }

    @Override
    public final int getNextWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
        if (this.isShuffled) {
            if (repeatMode == 1) {
                repeatMode = 2;
            }
            shuffleModeEnabled = false;
        }
        ErrorCallback concat = (ErrorCallback) this;
        // Names aside, this is a child index picked from the first-window offsets, and windowIndex
        // - i is the local window inside that child.
        int periodIndexFromWindowIndex = PlaybackConstants.binarySearchFloor(concat.firstWindowIndices, windowIndex + 1, false, false);
        int i = concat.firstWindowIndices[periodIndexFromWindowIndex];
        // Repeat mode 2 reaches the child as 0, so the child stops at its own last window instead
        // of wrapping; wrapping over the whole sequence is done below.
        int i2 = concat.timelines[periodIndexFromWindowIndex].getNextWindowIndex(windowIndex - i, repeatMode == 2 ? 0 : repeatMode, shuffleModeEnabled);
        if (i2 != -1) {
            return i + i2;
        }
        // The child had no next window, so the method moves on to the first window of the next
        // non-empty child in the same order.
        int nextIndex = getNextIndex(periodIndexFromWindowIndex, shuffleModeEnabled);
        while (nextIndex != -1 && concat.timelines[nextIndex].isEmpty()) {
            nextIndex = getNextIndex(nextIndex, shuffleModeEnabled);
        }
        if (nextIndex != -1) {
            return concat.firstWindowIndices[nextIndex] + concat.timelines[nextIndex].getFirstWindowIndex(shuffleModeEnabled);
        }
        // Past the last child, repeat mode 2 wraps to the overall first window, and any other mode
        // ends with -1.
        if (repeatMode == 2) {
            return getFirstWindowIndex(shuffleModeEnabled);
        }
        return -1;
    }

    @Override
    public final Object getUidOfPeriod(int periodIndex) {
        ErrorCallback concat = (ErrorCallback) this;
        int childIndex = PlaybackConstants.binarySearchFloor(concat.firstPeriodIndices, periodIndex + 1, false, false);
        // The child is found from the first-period offsets. Pairing with the child uid lets
        // getIndexOfPeriod and getPeriodByUid route the uid back.
        return Pair.create(concat.uids[childIndex], concat.timelines[childIndex].getUidOfPeriod(periodIndex - concat.firstPeriodIndices[childIndex]));
    }

    @Override
    public final Period getPeriod(int periodIndex, Period period, boolean setIds) {
        ErrorCallback concat = (ErrorCallback) this;
        int childIndex = PlaybackConstants.binarySearchFloor(concat.firstPeriodIndices, periodIndex + 1, false, false);
        int i = concat.firstWindowIndices[childIndex];
        int i2 = concat.firstPeriodIndices[childIndex];
        concat.timelines[childIndex].getPeriod(periodIndex - i2, period, setIds);
        period.windowIndex += i;
        if (setIds) {
            Object o = concat.uids[childIndex];
            Object obj = period.uid;
            // Throws NullPointerException if the child left uid null, rather than building a pair
            // that holds null.
            obj.getClass();
            period.uid = Pair.create(o, obj);
        }
        return period;
    }

    @Override
    public final Period getPeriodByUid(Object uid, Period period) {
        // No type check here: uid must be a Pair whose first part is a known child uid, or the
        // cast or the index -1 throws.
        Pair pair = (Pair) uid;
        Object first = pair.first;
        Object second = pair.second;
        ErrorCallback concat = (ErrorCallback) this;
        Integer childIndexValue = concat.childIndexByUid.get(first);
        int intValue = childIndexValue != null ? childIndexValue : -1;
        int i = concat.firstWindowIndices[intValue];
        concat.timelines[intValue].getPeriodByUid(second, period);
        period.windowIndex += i;
        // The child overwrote uid with its own period uid, so the full pair is restored.
        period.uid = uid;
        return period;
    }

    @Override
    public final int getPreviousWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
        if (this.isShuffled) {
            if (repeatMode == 1) {
                repeatMode = 2;
            }
            shuffleModeEnabled = false;
        }
        ErrorCallback concat = (ErrorCallback) this;
        int periodIndexFromWindowIndex = PlaybackConstants.binarySearchFloor(concat.firstWindowIndices, windowIndex + 1, false, false);
        int i = concat.firstWindowIndices[periodIndexFromWindowIndex];
        int i2 = concat.timelines[periodIndexFromWindowIndex].getPreviousWindowIndex(windowIndex - i, repeatMode == 2 ? 0 : repeatMode, shuffleModeEnabled);
        if (i2 != -1) {
            return i + i2;
        }
        // Mirrors getNextWindowIndex: earlier non-empty children are tried and entered at their
        // last window.
        int nextIndex = shuffleModeEnabled ? this.shuffleOrder.getPreviousIndex(periodIndexFromWindowIndex) : periodIndexFromWindowIndex > 0 ? periodIndexFromWindowIndex - 1 : -1;
        while (nextIndex != -1 && concat.timelines[nextIndex].isEmpty()) {
            nextIndex = shuffleModeEnabled ? this.shuffleOrder.getPreviousIndex(nextIndex) : nextIndex > 0 ? nextIndex - 1 : -1;
        }
        if (nextIndex != -1) {
            return concat.firstWindowIndices[nextIndex] + concat.timelines[nextIndex].getLastWindowIndex(shuffleModeEnabled);
        }
        if (repeatMode == 2) {
            return getLastWindowIndex(shuffleModeEnabled);
        }
        return -1;
    }

    @Override
    public final Window2 getWindow(int windowIndex, Window2 window, long maxUs) {
        ErrorCallback concat = (ErrorCallback) this;
        int childIndex = PlaybackConstants.binarySearchFloor(concat.firstWindowIndices, windowIndex + 1, false, false);
        int i = concat.firstWindowIndices[childIndex];
        int i2 = concat.firstPeriodIndices[childIndex];
        concat.timelines[childIndex].getWindow(windowIndex - i, window, maxUs);
        Object o = concat.uids[childIndex];
        // A child reporting the single-window uid is identified by its own uid alone; otherwise
        // the uid pairs the child uid with the child's window uid.
        if (!Window2.SINGLE_WINDOW_UID.equals(window.uid)) {
            o = Pair.create(o, window.uid);
        }
        window.uid = o;
        // Example: firstPeriodIndices[childIndex] is 4 and the child's window spans periods 0 to
        // 1, so it now spans 4 to 5.
        window.firstPeriodIndex += i2;
        window.lastPeriodIndex += i2;
        return window;
    }

    /**
     * Gives the child after index: from the shuffle order when shuffle is set, else index + 1, or
     * -1 past the end; with windowCount 3, index 2 gives -1.
     */
    public final int getNextIndex(int index, boolean shuffle) {
        if (shuffle) {
            return this.shuffleOrder.getNextIndex(index);
        }
        if (index < this.windowCount - 1) {
            return index + 1;
        }
        return -1;
    }
}
