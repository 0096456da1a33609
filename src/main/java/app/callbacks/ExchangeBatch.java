/*
 * Value type for one batch of exchanged files: a generated id, its direction, the file list, the
 * peer name and a count. equals, hashCode and toString all use the same five fields. The
 * constructor fills defaults from a bit mask, so the no-argument form yields a fresh empty batch.
 */
package app.callbacks;

import util.HashUtils;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class ExchangeBatch {
    public final String exchangeId;
    public final boolean incoming;
    public final List<ExchangeFile> files;
    public String peer;
    /**
     * peer and count are mutable, so changing them after a batch is placed in a hash-based
     * collection changes its hash.
     */
    public int count;

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ExchangeBatch)) return false;
        ExchangeBatch batchOther = (ExchangeBatch) other;
        String id = batchOther.exchangeId;
        if (!Intrinsics.areEqual(this.exchangeId, id)) return false;
        if (this.incoming != batchOther.incoming) return false;
        if (!Intrinsics.areEqual(this.files, batchOther.files)) return false;
        if (!Intrinsics.areEqual(this.peer, batchOther.peer)) return false;
        return this.count == batchOther.count;
    }

    @Override
    public final int hashCode() {
        int result = this.exchangeId.hashCode() * 31;
        result = (result + (this.incoming ? 1 : 0)) * 31;
        result = (result + this.files.hashCode()) * 31;
        // The peer is folded in through HashUtils.hashStep with the running result and multiplier
        // 31; count is then added without a further multiply.
        result = HashUtils.hashStep(this.peer, result, 31);
        result = result + this.count;
        return result;
    }

    @Override
    public final String toString() {
        return "ExchangeBatch(id=" + this.exchangeId + ", incoming=" + this.incoming + ", files=" + this.files + ", peer=" + this.peer + ", count=" + this.count + ")";
    }

    public ExchangeBatch(boolean incoming, ArrayList files, String peer, int downloadedCount, int startIndex) {
        // Each bit of startIndex swaps in a default: 1 a random UUID id, 2 incoming false, 4 a new
        // empty list, 8 an empty peer, 16 a count equal to the list size. Without bit 1 the id is
        // null and the check below rejects it.
        String id = (startIndex & 1) != 0 ? UUID.randomUUID().toString() : null;
        boolean incoming_ = (startIndex & 2) != 0 ? false : incoming;
        ArrayList files_ = (startIndex & 4) != 0 ? new ArrayList() : files;
        String peer_ = (startIndex & 8) != 0 ? "" : peer;
        // Bit 16 counts the already-defaulted list, so with bit 4 also set the count is 0.
        int count_ = (startIndex & 16) != 0 ? files_.size() : downloadedCount;
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(files_, "files");
        Intrinsics.checkNotNullParameter(peer_, "peer");
        this.exchangeId = id;
        this.incoming = incoming_;
        this.files = files_;
        this.peer = peer_;
        this.count = count_;
    }

    public ExchangeBatch() {
        // 31 sets all five bits, giving a new random id, outgoing direction, no files, an empty
        // peer and count 0.
        this(false, null, null, 0, 31);
    }

}
