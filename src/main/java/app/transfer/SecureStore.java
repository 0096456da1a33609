/*
 * Reads per-id configuration entries that are stored encrypted in a no-backup directory. Each
 * entry file carries an AES key wrapped with an RSA key pair held in the Android keystore.
 * readEntry unwraps that key with the private key, decrypts the AES-GCM body and decodes the JSON
 * into a StorageConfig. fileFor maps an id to its file, loadKeyStore creates the key pair on first
 * use, and reads are serialized on the object's monitor.
 */
package app.transfer;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.AtomicFile;

import app.storage.remote.RemoteStorageWire;

import kotlin.text.Charsets;

import app.locale.BaseLocaleActivity;

import app.storage.remote.StorageConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class SecureStore
{
  public final Context context;

  public final File storageDir;

  public final String keyAlias;

  public final synchronized StorageConfig readEntry(String id)
  {
    try
    {
      Intrinsics.checkNotNullParameter(id, "id");
      // Expected layout: int version 1, int wrapped-key length 256, 256 bytes of RSA-wrapped key,
      // a 12-byte IV, then ciphertext ending in a 16-byte GCM tag.
      byte[] blob = fileFor(id).readFully();
      int len = blob.length;
      // The fixed header takes 4 + 4 + 256 + 12 = 276 bytes, so the 300-byte minimum leaves at
      // least 24 bytes for ciphertext and tag; files over 16384 bytes are rejected.
      if (!(300 <= len && len < 16385))
      {
        throw new IllegalArgumentException("Failed requirement.".toString());
      }
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
      if (in.readInt() != 1)
      {
        throw new IllegalArgumentException("Failed requirement.".toString());
      }
      int wrappedLength = in.readInt();
      if (wrappedLength != 256)
      {
        throw new IllegalArgumentException("Failed requirement.".toString());
      }
      byte[] wrapped = new byte[wrappedLength];
      in.readFully(wrapped);
      byte[] iv = new byte[12];
      in.readFully(iv);
      Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      // Mode 2 is DECRYPT_MODE. If the alias is missing, loading the keystore creates a new pair,
      // and unwrapping then fails for blobs written under an earlier pair.
      rsa.init(2, loadKeyStore().getKey(this.keyAlias, null));
      byte[] secretAES = rsa.doFinal(wrapped);
      try
      {
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(2, new SecretKeySpec(secretAES, "AES"), new GCMParameterSpec(128, iv));
        Charset charset = Charsets.UTF_8;
        byte[] bytes = id.getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
        // Binding the id as associated data makes a blob copied under another id fail
        // authentication in doFinal.
        aes.updateAAD(bytes);
        // available() on the in-memory stream gives the remaining byte count and is used only to
        // size the buffer.
        int wantSz = Math.max(8192, in.available());
        ByteArrayOutputStream out = new ByteArrayOutputStream(wantSz);
        byte[] tmp = new byte[8192];
        for (;;)
        {
          int read = in.read(tmp);
          if (read < 0)
          {
            break;
          }
          out.write(tmp, 0, read);
        }
        byte[] enc = out.toByteArray();
        Intrinsics.checkNotNullExpressionValue(enc, "buffer.toByteArray()");
        // doFinal verifies the 128-bit tag, so any altered byte throws instead of returning
        // plaintext.
        byte[] plain = aes.doFinal(enc);
        Intrinsics.checkNotNullExpressionValue(plain, "aes.doFinal(input.readBytes())");
        String json = new String(plain, charset);
        return RemoteStorageWire.decode(new JSONObject(json));
      } finally
      {
        Intrinsics.checkNotNullExpressionValue(secretAES, "key");
        // The unwrapped key is zeroed whether decryption succeeds or fails.
        Arrays.fill(secretAES, 0, secretAES.length, (byte) 0);
      }
    } catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  public final AtomicFile fileFor(String id)
  {
    // Ids may only be 1 to 64 letters, digits, underscores or hyphens, so an id holds no separator
    // or dot and always names a file directly inside storageDir.
    Pattern pattern = Pattern.compile("[A-Za-z0-9_-]{1,64}");
    Intrinsics.checkNotNullExpressionValue(pattern, "compile(pattern)");
    Intrinsics.checkNotNullParameter(id, "input");
    if (!pattern.matcher(id).matches())
    {
      throw new IllegalArgumentException("Failed requirement.".toString());
    }
    File dir = this.storageDir;
    // The directory is created on first use; if creation fails, an IllegalStateException is
    // thrown.
    if (!dir.isDirectory() && !dir.mkdirs())
    {
      throw new IllegalStateException("Check failed.".toString());
    }
    return new AtomicFile(new File(dir, id + ".bin"));
  }

  public final KeyStore loadKeyStore() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException
  {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    // A null load parameter is what the Android keystore takes.
    keyStore.load(null);
    String alias = this.keyAlias;
    if (!keyStore.containsAlias(alias))
    {
      Calendar expiryTime = Calendar.getInstance();
      // Field 1 is Calendar.YEAR, so the generated certificate is valid for 30 years from now.
      expiryTime.add(1, 30);
      KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
      KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(this.context).setAlias(alias).setSubject(new X500Principal("CN=RemoteStorage")).setSerialNumber(BigInteger.ONE).setStartDate(new Date()).setEndDate(expiryTime.getTime()).setKeySize(2048).build();
      kpg.initialize(spec);
      kpg.generateKeyPair();
    }
    return keyStore;
  }

  public SecureStore(BaseLocaleActivity activity)
  {
    Intrinsics.checkNotNullParameter(activity, "context");
    // Keeps the application context rather than the activity, so the store does not hold on to the
    // activity.
    Context applicationContext = activity.getApplicationContext();
    this.context = applicationContext;
    // The no-backup files directory is excluded from automatic backup.
    this.storageDir = new File(applicationContext.getNoBackupFilesDir(), "remote-storage");
    this.keyAlias = "selvivia.storage.v1";
  }

  /**
   * Rethrows checked exceptions unchecked, so readEntry and its callers need not declare them.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
  {
    throw (T) t;
  }
}
