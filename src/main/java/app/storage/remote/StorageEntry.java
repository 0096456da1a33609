/*
 * Value object for one file or directory returned by a remote listing or stat, with equals,
 * hashCode and toString over all six fields. The constructor's mask argument picks defaults: bit
 * 16 sets modifiedMs to 0 and bit 32 sets version to an empty string, ignoring the values passed
 * in.
 */
package app.storage.remote;

import kotlin.jvm.internal.Intrinsics;
import util.HashUtils;

public final class StorageEntry {
    public final String path;
    public final String name;
    public final boolean directory;
    public final long size;
    public final long modifiedMs;
    public final String version;

    /**
     * Example: mask 48 sets both bits, giving modifiedMs 0 and an empty version, while mask 32
     * keeps modifiedMs. The bits are applied before the null checks, so a null version is accepted
     * only when bit 32 is set.
     */
    public StorageEntry(String path, String name, boolean directory, long size, long modifiedMs, String version, int mask) {
        long modified;
        String entryVersion;
        if ((mask & 16) != 0) {
            modified = 0;
        } else {
            modified = modifiedMs;
        }
        if ((mask & 32) != 0) {
            entryVersion = "";
        } else {
            entryVersion = version;
        }
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(entryVersion, "version");
        this.path = path;
        this.name = name;
        this.directory = directory;
        this.size = size;
        this.modifiedMs = modified;
        this.version = entryVersion;
    }

    @Override
    public final int hashCode() {
        // Folds each long into an int by xoring its high and low halves and mixes the fields with
        // the factor 31; entries that are equal by equals below get equal hashes.
        return this.version.hashCode() + ((((HashUtils.hashStep(this.name, this.path.hashCode() * 31, 31) + (this.directory ? 1 : 0)) * 31 + ((int) (this.size ^ (this.size >>> 32)))) * 31) + ((int) (this.modifiedMs ^ (this.modifiedMs >>> 32)))) * 31;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StorageEntry)) {
            return false;
        }
        StorageEntry storageEntry = (StorageEntry) other;
        if (!Intrinsics.areEqual(this.path, storageEntry.path) || !Intrinsics.areEqual(this.name, storageEntry.name) || this.directory != storageEntry.directory || this.size != storageEntry.size || this.modifiedMs != storageEntry.modifiedMs || !Intrinsics.areEqual(this.version, storageEntry.version)) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return "StorageEntry(path=" + this.path + ", name=" + this.name + ", directory=" + this.directory + ", size=" + this.size + ", modifiedMs=" + this.modifiedMs + ", version=" + this.version + ")";
    }
}
