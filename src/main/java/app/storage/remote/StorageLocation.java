package app.storage.remote;

public final class StorageLocation {
    public final StorageConfig config;
    public final String path;

    /**
     * A path within one config. Both arguments must be non-null.
     */
    public StorageLocation(StorageConfig storageConfig, String path) {
        u4.Intrinsics.e(storageConfig, "config");
        u4.Intrinsics.e(path, "path");
        this.config = storageConfig;
        this.path = path;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StorageLocation)) {
            return false;
        }
        StorageLocation storageLocation = (StorageLocation) other;
        // Two locations are equal only if both the config and the path are equal.
        if (!u4.Intrinsics.a(this.config, storageLocation.config) || !u4.Intrinsics.a(this.path, storageLocation.path)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.path.hashCode() + (this.config.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "StorageLocation(config=" + this.config + ", path=" + this.path + ")";
    }
}
