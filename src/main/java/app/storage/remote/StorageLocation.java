/*
 * Pairs a storage config with a path inside it, and compares two locations by both. The factory of
 * turns a caller's path into such a pair, which is how a share-less SMB config reaches a concrete
 * share.
 */
package app.storage.remote;

import kotlin.jvm.internal.Intrinsics;
import selvivia.common.AppHelpers;

public final class StorageLocation {
    public final StorageConfig config;
    public final String path;

    public StorageLocation(StorageConfig storageConfig, String path) {
        Intrinsics.checkNotNullParameter(storageConfig, "config");
        Intrinsics.checkNotNullParameter(path, "path");
        this.config = storageConfig;
        this.path = path;
    }

    /**
     * The location of path within config. An SMB config without a share takes its share from the
     * first segment of the path, and the rest of the path lies inside that share; every other
     * config keeps the normalised path as it is.
     */
    public static StorageLocation of(StorageConfig config, String path) {
        String normalized = AppHelpers.normalizePath(path);
        if (!"smb".equals(config.protocol) || config.share.length() > 0) {
            return new StorageLocation(config, normalized);
        }
        // normalized must start with / here; the first segment, up to the next slash, becomes the
        // share. Example: /docs/a/b gives share docs and path /a/b, and /docs gives share docs and
        // path /.
        String rest = normalized.substring(1);
        int separator = rest.indexOf('/');
        String share = separator < 0 ? rest : rest.substring(0, separator);
        // The root / leaves no share name and is refused; the SMB client answers / itself before
        // it calls here.
        if (share.length() == 0) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        // Each call builds a new config with the share filled in, so all the constructor checks
        // run again on the share taken from the path, including its 256-char limit.
        StorageConfig shareConfig = new StorageConfig(config.protocol, config.host, config.port, config.username, config.password, config.root, share, config.domain, config.requireEncryption, config.requireSigning, config.hostKeyHash);
        return new StorageLocation(shareConfig, separator < 0 ? "/" : rest.substring(separator));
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
        if (!Intrinsics.areEqual(this.config, storageLocation.config) || !Intrinsics.areEqual(this.path, storageLocation.path)) {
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
