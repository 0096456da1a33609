/*
 * Runs off a storage-setup dialog as a no-argument Kotlin function, and its steps must run in this
 * order. It first proves the config works by opening a client, checking that "/" is a directory
 * and listing it, then closing the client. It then chooses a display name and aborts if the
 * activity is gone or the dialog was closed. The config is encrypted into the secure store's file
 * for this id, and the display name is saved in preferences under the same id. The result is the
 * boolean from the preferences commit, and any failure is thrown on unchanged to the caller.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.util.AtomicFile;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import app.storage.remote.NetBios;
import app.storage.remote.RemoteAccess;
import app.storage.remote.StorageConfig;
import app.transfer.SecureStore;
import app.storage.remote.RemoteStorageWire;
import com.selvivia.src.RemoteStorageDockerActivity;
import selvivia.common.AppHelpers;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ConfigSaveTask extends Lambda implements Function0 {
    public final StorageConfig config;
    public final String name;
    public final RemoteStorageDockerActivity activity;
    public final AlertDialog dialog;
    public final String id;
    public final String type;

    public ConfigSaveTask(StorageConfig storageConfig, String name, RemoteStorageDockerActivity remoteStorageDockerActivity, AlertDialog alertDialog, String id, String type) {
        super(0);
        this.config = storageConfig;
        this.name = name;
        this.activity = remoteStorageDockerActivity;
        this.dialog = alertDialog;
        this.id = id;
        this.type = type;
    }

    @Override
    public final Object invoke() {
        try {
            RemoteAccess client = AppHelpers.createStorageClient(this.config);
            try {
                // stat("/") must report a directory, or the check fails with
                // IllegalArgumentException; listFiles then checks that the root can actually be
                // read.
                if (!client.stat("/").directory) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                client.listFiles("/");
            } catch (Throwable error) {
                try {
                    throw error;
                } finally {
                    kotlin.io.CloseableKt.closeFinally(client, error);
                }
            }
            // On success the client is closed with no pending error before anything is written.
            kotlin.io.CloseableKt.closeFinally(client, null);
            String displayName = this.name;
            String storageType = this.type;
            StorageConfig storageConfig = this.config;
            // An empty name falls back in steps: for "smb" the NetBios name of the host is tried,
            // and the host itself is used if that also comes back empty. Every other type uses the
            // host directly.
            if (displayName.length() == 0) {
                if (Intrinsics.areEqual(storageType, "smb")) {
                    NetBios netBios = NetBios.INSTANCE;
                    String host = storageConfig.host;
                    netBios.getClass();
                    Intrinsics.checkNotNullParameter(host, "host");
                    displayName = NetBios.resolveName(netBios, host);
                    if (displayName.length() == 0) {
                        displayName = storageConfig.host;
                    }
                } else {
                    displayName = storageConfig.host;
                }
            }
            // This check comes after the slow connection test, so a dialog closed or an activity
            // destroyed meanwhile throws "Cancelled" before anything is stored.
            if (((BaseStorageActivity) this.activity).destroyed || !this.dialog.isShowing()) {
                throw new IOException("Cancelled");
            }
            SecureStore secureStore = this.activity.getRepository();
            String storeId = this.id;
            StorageConfig savedConfig = this.config;
            // Locking the store means two saves through it cannot interleave their key-store reads
            // and file writes.
            synchronized (secureStore) {
                Intrinsics.checkNotNullParameter(storeId, "id");
                Intrinsics.checkNotNullParameter(savedConfig, "config");
                // Random AES key, wrapped with the key store's RSA public key.
                byte[] key = new byte[32];
                new SecureRandom().nextBytes(key);
                try {
                    Cipher instance = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    // Mode 1 is Cipher.ENCRYPT_MODE: the fresh 32-byte AES key is wrapped with the
                    // public key of the store's certificate, so only the matching private key can
                    // unwrap it.
                    instance.init(1, secureStore.loadKeyStore().getCertificate(secureStore.keyAlias).getPublicKey());
                    byte[] doFinal = instance.doFinal(key);
                    byte[] nonce = new byte[12];
                    new SecureRandom().nextBytes(nonce);
                    Cipher instance2 = Cipher.getInstance("AES/GCM/NoPadding");
                    instance2.init(1, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
                    byte[] bytes = storeId.getBytes(kotlin.text.Charsets.UTF_8);
                    Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
                    // The id is bound as associated data, so a record copied under another id
                    // fails the GCM tag check on decryption.
                    instance2.updateAAD(bytes);
                    String jSONObject = RemoteStorageWire.encode(savedConfig).toString();
                    Intrinsics.checkNotNullExpressionValue(jSONObject, "RemoteStorageWire.encode(config).toString()");
                    byte[] bytes2 = jSONObject.getBytes(kotlin.text.Charsets.UTF_8);
                    Intrinsics.checkNotNullExpressionValue(bytes2, "this as java.lang.String).getBytes(charset)");
                    byte[] doFinal2 = instance2.doFinal(bytes2);
                    AtomicFile fileFor = secureStore.fileFor(storeId);
                    FileOutputStream startWrite = fileFor.startWrite();
                    try {
                        DataOutputStream dataOutputStream = new DataOutputStream(startWrite);
                        // The file layout is a version int 1, the wrapped key length, the wrapped
                        // key, the 12-byte nonce, then the ciphertext with its 128-bit tag
                        // appended.
                        dataOutputStream.writeInt(1);
                        dataOutputStream.writeInt(doFinal.length);
                        dataOutputStream.write(doFinal);
                        dataOutputStream.write(nonce);
                        dataOutputStream.write(doFinal2);
                        dataOutputStream.flush();
                        fileFor.finishWrite(startWrite);
                        Arrays.fill(key, 0, 32, (byte) 0);
                    } catch (Exception writeError) {
                        // failWrite discards the partial write, so the previous file content stays
                        // in place; the error then reaches the outer handler, which zeroes the
                        // key.
                        fileFor.failWrite(startWrite);
                        throw writeError;
                    }
                } catch (Throwable cipherError) {
                    Arrays.fill(key, 0, 32, (byte) 0);
                    throw cipherError;
                }
            }
            // commit writes synchronously, which suits this background call, and its boolean
            // becomes the result.
            return this.activity.getPreferences().edit().putString(this.id, displayName).commit();
        } catch (Throwable thrown) {
            // Function0.invoke cannot declare checked exceptions, so IOException and the cipher
            // exceptions pass through here unchanged rather than wrapped.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
