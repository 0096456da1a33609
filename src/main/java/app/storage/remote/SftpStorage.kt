/*
 * Opens an SFTP connection during construction and serves listing, stat and offset reads from it.
 * Every remote path is resolved under config.root. The session is built first and accepts the
 * server only if its key matches a pinned SHA-256 fingerprint. The sftp channel is then opened on
 * that session. If either step fails, the session is disconnected before the exception is
 * rethrown, and close tears down the channel before the session.
 */
package app.storage.remote

import android.util.Base64
import selvivia.common.AppHelpers
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.HostKey
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.JSch
import com.jcraft.jsch.UserInfo
import java.io.InputStream
import java.security.MessageDigest

class SftpStorage(private val config: StorageConfig) : RemoteAccess {
    private val session = JSch().run {
        setHostKeyRepository(object : HostKeyRepository {
            override fun check(host: String, key: ByteArray): Int {
                // An empty pin yields NOT_INCLUDED, which under StrictHostKeyChecking set to yes
                // is rejected rather than learned.
                val pinned = config.hostKeyHash.ifEmpty { return HostKeyRepository.NOT_INCLUDED }
                // Compare the server key's SHA-256 fingerprint with the pinned one
                val actual = "SHA256:" + Base64.encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(key),
                    Base64.NO_PADDING or Base64.NO_WRAP
                )
                // Trailing '=' is trimmed from the pin so that padded and unpadded Base64 forms
                // both match the unpadded value computed above, and isEqual does not stop at the
                // first differing byte.
                return if (MessageDigest.isEqual(
                        actual.toByteArray(Charsets.UTF_8),
                        pinned.trimEnd('=').toByteArray(Charsets.UTF_8)
                    )
                ) HostKeyRepository.OK else HostKeyRepository.CHANGED
            }

            // Throwing here means no server key is ever recorded, so only the pin decides whether
            // a host is accepted.
            override fun add(key: HostKey, ui: UserInfo?) {
                error("Pinned host key required")
            }

            override fun remove(host: String, type: String?) = Unit
            override fun remove(host: String, type: String?, key: ByteArray?) = Unit
            override fun getKnownHostsRepositoryID() = "remote-storage-pin"
            override fun getHostKey(): Array<HostKey> = emptyArray()
            override fun getHostKey(host: String?, type: String?): Array<HostKey> = emptyArray()
        })
        getSession(config.username, config.host, config.port).apply {
            try {
                setPassword(config.password)
                setConfig("StrictHostKeyChecking", "yes")
                setConfig("cipher.c2s", "aes256-ctr,aes192-ctr,aes128-ctr")
                setConfig("cipher.s2c", "aes256-ctr,aes192-ctr,aes128-ctr")
                setConfig("mac.c2s", "hmac-sha2-512,hmac-sha2-256")
                setConfig("mac.s2c", "hmac-sha2-512,hmac-sha2-256")
                setConfig("PreferredAuthentications", "password,keyboard-interactive")
                timeout = 15_000
                connect(10_000)
            } catch (exception: Exception) {
                // Releases a half-opened session before the exception leaves the constructor.
                disconnect()
                throw exception
            }
        }
    }
    /**
     * Initialized after session because property initializers run in declaration order.
     */
    private val channel: ChannelSftp? = try {
        (session.openChannel("sftp") as ChannelSftp).apply {
            connect(10_000)
        }
    } catch (exception: Exception) {
        session.disconnect()
        throw exception
    }

    /**
     * Returned paths stay relative to config.root, and the . and .. entries that ls returns are
     * dropped.
     */
    override fun listFiles(path: String) = channel!!.ls(AppHelpers.joinPath(config.root, path))
        .map { it as ChannelSftp.LsEntry }
        .filterNot { it.filename == "." || it.filename == ".." }
        .mapTo(ArrayList()) {
            // mTime is in seconds, and multiplying by a Long gives milliseconds without Int
            // overflow, so 2000000000 becomes 2000000000000.
            StorageEntry(
                AppHelpers.joinPath(path, it.filename),
                it.filename,
                it.attrs.isDir,
                it.attrs.size,
                it.attrs.mTime * 1000L,
                "",
                32
            )
        }

    /**
     * The name is the text after the last slash, or the whole path when there is none, so a/b.txt
     * and b.txt both give b.txt.
     */
    override fun stat(path: String) = channel!!.stat(AppHelpers.joinPath(config.root, path)).let {
        StorageEntry(
            AppHelpers.normalizePath(path),
            path.substringAfterLast('/', path),
            it.isDir,
            it.size,
            it.mTime * 1000L,
            "",
            32
        )
    }

    override fun openRead(offset: Long, path: String): InputStream {
        require(offset >= 0)
        // The third argument makes the transfer skip offset bytes so reading starts there, and
        // null means no progress monitor.
        return channel!!.get(AppHelpers.joinPath(config.root, path), null, offset)
    }

    override fun close() {
        channel?.disconnect()
        session.disconnect()
    }
}
